/*
 * Small working replacement for the kankan android-wheel library (kankan.wheel.widget), which no
 * registry serves.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * The same wheel as wheel.WheelView, under this library's names.
 */
public class WheelView extends wheel.WheelView {

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only an ArrayWheelAdapter fits here; the library's setViewAdapter takes any
     * WheelViewAdapter.
     */
    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        setAdapter(adapter);
    }

    public void addChangingListener(final OnWheelChangedListener listener) {
        super.addChangingListener(new wheel.OnWheelChangedListener() {
            @Override
            public void onChanged(wheel.WheelView wheel, int oldValue, int newValue) {
                listener.onChanged(WheelView.this, oldValue, newValue);
            }
        });
    }
}
