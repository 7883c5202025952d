/*
 * Small working replacement for the kankan android-wheel library (kankan.wheel.widget), which no
 * registry serves.
 */
package kankan.wheel.widget;

/**
 * Told each time a wheel's current item changes, by a drag, a fling or setCurrentItem.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
