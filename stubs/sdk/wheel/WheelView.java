/*
 * Small working replacement for the wheel picker library of package "wheel", which no registry serves.
 */
package wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel: its adapter's items in rows, the current one in the middle between two lines.
 * A drag or fling moves the rows; each row that passes the middle becomes the current item and
 * the changing listeners hear of it. On release the rows settle on the current item.
 */
public class WheelView extends View {
    /** Text size in pixels. */
    public int TEXT_SIZE;

    private ArrayWheelAdapter<?> mAdapter;
    private int mCurrentItem;
    private int mVisibleItems = 5;
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

    /** Pixels by which the rows are drawn below their place for the current item. */
    private int mOffset;
    private final Scroller mScroller;
    /** While true the scroller runs mOffset back to 0 with no change of item; else it flings. */
    private boolean mSliding;
    private int mLastScrollY;
    private float mLastTouchY;
    private VelocityTracker mVelocityTracker;
    private final int mMinFlingVelocity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TEXT_SIZE = (int) (20 * getResources().getDisplayMetrics().scaledDensity);
        mScroller = new Scroller(context);
        mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setAdapter(ArrayWheelAdapter<?> adapter) {
        mAdapter = adapter;
        mScroller.forceFinished(true);
        mOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Makes index the current item at once and tells the listeners; when animated the rows slide
     * there from where they were. An index outside the items is ignored.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (index < 0 || index >= getItemsCount() || index == mCurrentItem) {
            return;
        }
        int old = mCurrentItem;
        mScroller.forceFinished(true);
        mCurrentItem = index;
        if (animated) {
            mOffset += (index - old) * getItemHeight();
            slideToRest();
        } else {
            mOffset = 0;
        }
        notifyChangingListeners(old, index);
        invalidate();
    }

    private int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private int getItemHeight() {
        return TEXT_SIZE * 2;
    }

    private void notifyChangingListeners(int oldValue, int newValue) {
        for (int i = 0; i < mChangingListeners.size(); i++) {
            mChangingListeners.get(i).onChanged(this, oldValue, newValue);
        }
    }

    /** Moves the rows down by dy pixels (up when negative), stopping at the first and last item. */
    private void scrollRows(int dy) {
        int count = getItemsCount();
        int half = getItemHeight() / 2;
        int old = mCurrentItem;
        mOffset += dy;
        while (mOffset > half && mCurrentItem > 0) {
            mCurrentItem--;
            mOffset -= getItemHeight();
        }
        while (mOffset < -half && mCurrentItem < count - 1) {
            mCurrentItem++;
            mOffset += getItemHeight();
        }
        if ((mCurrentItem <= 0 && mOffset > 0) || (mCurrentItem >= count - 1 && mOffset < 0)) {
            mOffset = 0;
            mScroller.forceFinished(true);
        }
        if (mCurrentItem != old) {
            notifyChangingListeners(old, mCurrentItem);
        }
        invalidate();
    }

    private void slideToRest() {
        if (mOffset != 0) {
            mSliding = true;
            mScroller.startScroll(0, mOffset, 0, -mOffset, 300);
        }
    }

    @Override
    public void computeScroll() {
        if (!mScroller.computeScrollOffset()) {
            return;
        }
        int y = mScroller.getCurrY();
        if (mSliding) {
            mOffset = y;
        } else {
            scrollRows(y - mLastScrollY);
            mLastScrollY = y;
        }
        if (mScroller.isFinished()) {
            mSliding = false;
            slideToRest();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getItemsCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A grab ends a slide at its rest place; a fling stops where it is.
            if (mSliding) {
                mOffset = 0;
                mSliding = false;
            }
            mScroller.forceFinished(true);
            mLastTouchY = event.getY();
            getParent().requestDisallowInterceptTouchEvent(true);
            break;
        case MotionEvent.ACTION_MOVE:
            int dy = (int) (event.getY() - mLastTouchY);
            if (dy != 0) {
                scrollRows(dy);
                mLastTouchY += dy;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mVelocityTracker.computeCurrentVelocity(1000);
            int velocity = (int) mVelocityTracker.getYVelocity();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            if (Math.abs(velocity) > mMinFlingVelocity) {
                mSliding = false;
                mLastScrollY = 0;
                mScroller.fling(0, 0, 0, velocity, 0, 0, -getItemHeight() * getItemsCount(),
                        getItemHeight() * getItemsCount());
            } else {
                slideToRest();
            }
            invalidate();
            break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mPaint.setTextSize(TEXT_SIZE);
        float width = 0;
        if (mAdapter != null) {
            width = Math.max(0, mAdapter.getMaximumLength()) * mPaint.measureText("0");
            for (int i = 0; i < mAdapter.getItemsCount(); i++) {
                width = Math.max(width, mPaint.measureText(mAdapter.getItem(i)));
            }
        }
        setMeasuredDimension(resolveSize((int) width + getItemHeight(), widthMeasureSpec),
                resolveSize(getItemHeight() * mVisibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        float reach = centerY + itemHeight;

        mPaint.setColor(0xFFCCCCCC);
        mPaint.setStrokeWidth(2);
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, mPaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, mPaint);

        mPaint.setTextSize(TEXT_SIZE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        float baseline = -(metrics.ascent + metrics.descent) / 2f;
        for (int i = 0; i < getItemsCount(); i++) {
            float y = centerY + (i - mCurrentItem) * itemHeight + mOffset;
            float distance = Math.abs(y - centerY);
            if (distance >= reach) {
                continue;
            }
            int alpha = (int) (255 * (1 - distance / reach));
            mPaint.setColor(distance < itemHeight / 2f ? 0xFF333333 : 0x999999 | (alpha << 24));
            canvas.drawText(mAdapter.getItem(i), getWidth() / 2f, y + baseline, mPaint);
        }
    }
}
