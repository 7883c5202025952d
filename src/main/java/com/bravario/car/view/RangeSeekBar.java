/*
 * mTextMarks holds the labels, and mLeft and mRight index into it with mLeft never above mRight.
 * Every change goes through setLeftSelection or setRightSelection, which clamp the index, report
 * it with the mark's x from markX, and redraw. Touches snap to the nearest mark and move the
 * cursor chosen when the press began.
 */
package com.bravario.car.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar of text marks with a left and a right cursor, each resting on a mark. Dragging a cursor
 * moves it to the nearest mark, never past the other one, and tells the listener.
 */
public class RangeSeekBar extends View {

	public interface OnCursorChangeListener {
		void onLeftCursorChanged(int location, String textMark, int left);

		void onRightCursorChanged(int location, String textMark, int right);
	}

	private CharSequence[] mTextMarks = new CharSequence[0];
	private int mLeft;
	private int mRight;
	/**
	 * Chosen on ACTION_DOWN and kept for the rest of the gesture, so a drag stays on one cursor.
	 */
	private boolean mDraggingLeft;
	private OnCursorChangeListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RangeSeekBar(Context context) {
		super(context);
	}

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCursorChangeListener(OnCursorChangeListener listener) {
		mListener = listener;
	}

	/** Sets the marks; the cursors go to the first and the last one. */
	public void setTextMarks(CharSequence... marks) {
		mTextMarks = marks;
		// Left goes first, so the right cursor is then clamped against index 0. With no marks,
		// mRight ends at -1 and the listener is not called.
		setLeftSelection(0);
		setRightSelection(marks.length - 1);
	}

	public void setLeftSelection(int index) {
		// Kept within 0 to mRight, so with mRight at 3, asking for 5 gives 3.
		mLeft = Math.max(0, Math.min(index, mRight));
		notifyLeft();
		invalidate();
	}

	public void setRightSelection(int index) {
		mRight = Math.min(mTextMarks.length - 1, Math.max(index, mLeft));
		notifyRight();
		invalidate();
	}

	private void notifyLeft() {
		if (mListener != null && mTextMarks.length > 0) {
			// The x is in view pixels. Before layout, width and height are 0, so every mark
			// reports 0.
			mListener.onLeftCursorChanged(mLeft, mTextMarks[mLeft].toString(), (int) markX(mLeft));
		}
	}

	private void notifyRight() {
		if (mListener != null && mTextMarks.length > 0) {
			mListener.onRightCursorChanged(mRight, mTextMarks[mRight].toString(), (int) markX(mRight));
		}
	}

	private float markX(int index) {
		// A quarter of the height is left at each end for the cursor circles. Width 400, height 40
		// and 11 marks give a pad of 10, a step of 38 and mark 3 at 124.
		float pad = getHeight() / 4f;
		if (mTextMarks.length < 2) {
			return pad;
		}
		return pad + (getWidth() - 2 * pad) * index / (mTextMarks.length - 1);
	}

	private int nearestMark(float x) {
		int nearest = 0;
		for (int i = 1; i < mTextMarks.length; i++) {
			// Strict less-than keeps the lower index on a tie, so a point halfway between two
			// marks picks the left one.
			if (Math.abs(markX(i) - x) < Math.abs(markX(nearest) - x)) {
				nearest = i;
			}
		}
		return nearest;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTextMarks.length == 0) {
			return;
		}
		float y = getHeight() / 3f;
		float radius = getHeight() / 6f;
		mPaint.setStrokeWidth(radius / 2);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawLine(markX(0), y, markX(mTextMarks.length - 1), y, mPaint);
		mPaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
		canvas.drawLine(markX(mLeft), y, markX(mRight), y, mPaint);
		canvas.drawCircle(markX(mLeft), y, radius, mPaint);
		canvas.drawCircle(markX(mRight), y, radius, mPaint);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(getHeight() / 4f);
		for (int i = 0; i < mTextMarks.length; i++) {
			canvas.drawText(mTextMarks[i].toString(), markX(i), getHeight() * 0.9f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mTextMarks.length == 0) {
			return false;
		}
		int mark = nearestMark(event.getX());
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Equal distances pick the left cursor.
			mDraggingLeft = Math.abs(event.getX() - markX(mLeft)) <= Math.abs(event.getX() - markX(mRight));
		}
		// When both cursors share a mark, the finger's direction decides which one moves, so they
		// can separate again.
		if (mLeft == mRight && mark != mLeft) {
			mDraggingLeft = mark < mLeft;
		}
		// A cursor never passes the other, and nothing is reported when the nearest mark is the
		// one it already holds.
		if (mDraggingLeft && mark != mLeft && mark <= mRight) {
			setLeftSelection(mark);
		} else if (!mDraggingLeft && mark != mRight && mark >= mLeft) {
			setRightSelection(mark);
		}
		return true;
	}
}
