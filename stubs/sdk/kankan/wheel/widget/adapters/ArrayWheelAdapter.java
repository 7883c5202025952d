/*
 * Small working replacement for the kankan android-wheel library (kankan.wheel.widget), which no
 * registry serves.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

import java.util.Arrays;

/**
 * Items of a wheel, read live from the array (a caller may refill the array it gave).
 */
public class ArrayWheelAdapter<T> extends wheel.ArrayWheelAdapter<T> {

    public ArrayWheelAdapter(Context context, T[] items) {
        // context goes unused here; the library's adapter uses it for item views.
        super(Arrays.asList(items));
    }
}
