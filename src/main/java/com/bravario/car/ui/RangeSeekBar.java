/*
 * Draws a track with two round thumbs over whole-number steps and turns touches into new values.
 * stepX maps a value to an x position, nearestStep maps a touch back to a step, and onTouchEvent
 * keeps one chosen thumb for the whole gesture; setters and touches both update mMin and mMax.
 */
package com.bravario.car.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A bar with a minimum and a maximum thumb over the whole steps from min to max. Dragging a thumb
 * moves it to the nearest step, never past the other one; the listener hears of each change while
 * dragging (setNotifyWhileDragging) or when the thumb is let go. A text indicator, when set, shows
 * the label of the step under the dragged thumb.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private final int mAbsoluteMin;
	private final int mAbsoluteMax;
	private int mMin;
	private int mMax;
	private boolean mDraggingMin;
	private boolean mDirectionPending;
	private boolean mNotifyWhileDragging;
	private OnRangeSeekBarChangeListener<T> mListener;
	private TextView mIndicator;
	private String[] mLabels;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		mAbsoluteMin = mMin = absoluteMinValue.intValue();
		mAbsoluteMax = mMax = absoluteMaxValue.intValue();
		setMinimumHeight((int) (32 * context.getResources().getDisplayMetrics().density));
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		mListener = listener;
	}

	public void setNotifyWhileDragging(boolean flag) {
		mNotifyWhileDragging = flag;
	}

	/** The indicator shows labels[value - min] for the thumb being dragged. */
	public void setTextIndicator(TextView indicator, String[] labels) {
		mIndicator = indicator;
		// labels needs one entry per step, mAbsoluteMax - mAbsoluteMin + 1 in all, e.g. 11 for 0
		// to 10, or the lookup in onTouchEvent overruns.
		mLabels = labels;
	}

	@SuppressWarnings("unchecked")
	public T getSelectedMinValue() {
		return (T) Integer.valueOf(mMin);
	}

	@SuppressWarnings("unchecked")
	public T getSelectedMaxValue() {
		return (T) Integer.valueOf(mMax);
	}

	public void setSelectedMinValue(T value) {
		// Clamps into mAbsoluteMin..mMax so the thumbs never cross: with bounds 0 to 10 and mMax
		// 6, asking for 8 gives 6 and asking for -2 gives 0.
		mMin = Math.max(mAbsoluteMin, Math.min(value.intValue(), mMax));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		mMax = Math.min(mAbsoluteMax, Math.max(value.intValue(), mMin));
		invalidate();
	}

	private float stepX(int value) {
		// Half the height is left at each end for the thumb. With width 300, height 30 and values
		// 0 to 10, value 5 lands at 15 + 270 * 5 / 10 = 150.
		float pad = getHeight() / 2f;
		if (mAbsoluteMax == mAbsoluteMin) {
			return pad;
		}
		return pad + (getWidth() - 2 * pad) * (value - mAbsoluteMin) / (mAbsoluteMax - mAbsoluteMin);
	}

	private int nearestStep(float x) {
		int nearest = mAbsoluteMin;
		// Checks every step, so the cost grows with the range; the strict < keeps the lower value
		// on a tie, e.g. x = 82.5 lies halfway between step 2 at 69 and step 3 at 96 and gives 2.
		for (int v = mAbsoluteMin + 1; v <= mAbsoluteMax; v++) {
			if (Math.abs(stepX(v) - x) < Math.abs(stepX(nearest) - x)) {
				nearest = v;
			}
		}
		return nearest;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() / 2f;
		float radius = getHeight() / 3f;
		mPaint.setStrokeWidth(radius / 2);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawLine(stepX(mAbsoluteMin), y, stepX(mAbsoluteMax), y, mPaint);
		mPaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
		canvas.drawLine(stepX(mMin), y, stepX(mMax), y, mPaint);
		canvas.drawCircle(stepX(mMin), y, radius, mPaint);
		canvas.drawCircle(stepX(mMax), y, radius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int step = nearestStep(event.getX());
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// On touch-down the nearer thumb is taken, and the minimum wins a tie; when both
			// thumbs share a step, that tie would leave a thumb that can never move right, so the
			// choice waits until the finger reaches another step.
			mDraggingMin = Math.abs(event.getX() - stepX(mMin)) <= Math.abs(event.getX() - stepX(mMax));
			mDirectionPending = mMin == mMax;
		}
		if (mDirectionPending && step != mMin) {
			mDraggingMin = step < mMin;
			mDirectionPending = false;
		}
		boolean changed = false;
		// A step past the other thumb is ignored, so the dragged thumb stays at its last value
		// instead of jumping onto the other one.
		if (mDraggingMin && step != mMin && step <= mMax) {
			mMin = step;
			changed = true;
		} else if (!mDraggingMin && step != mMax && step >= mMin) {
			mMax = step;
			changed = true;
		}
		if (mIndicator != null && mLabels != null) {
			mIndicator.setText(mLabels[(mDraggingMin ? mMin : mMax) - mAbsoluteMin]);
		}
		boolean up = event.getAction() == MotionEvent.ACTION_UP;
		// Release always notifies, even with no change, so the listener gets the final values
		// either way.
		if (mListener != null && ((changed && mNotifyWhileDragging) || up)) {
			mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
		}
		invalidate();
		return true;
	}
}
