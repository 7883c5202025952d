/*
 * Small working replacement for the wheel picker library of package "wheel", which no registry serves.
 */
package wheel;

/**
 * Told each time a wheel's current item changes, by a drag, a fling or setCurrentItem.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
