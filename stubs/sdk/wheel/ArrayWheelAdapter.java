/*
 * Small working replacement for the wheel picker library of package "wheel", which no registry serves.
 */
package wheel;

import java.util.List;

/**
 * Items of a wheel, read live from the list (a caller may refill the list it gave).
 */
public class ArrayWheelAdapter<T> {
    private final List<T> mItems;
    /** Width of the wheel in characters, or -1 to size it by its widest item. */
    private final int mLength;

    public ArrayWheelAdapter(List<T> items) {
        this(items, -1);
    }

    public ArrayWheelAdapter(List<T> items, int length) {
        mItems = items;
        mLength = length;
    }

    public int getItemsCount() {
        return mItems.size();
    }

    public String getItem(int index) {
        return String.valueOf(mItems.get(index));
    }

    public int getMaximumLength() {
        return mLength;
    }
}
