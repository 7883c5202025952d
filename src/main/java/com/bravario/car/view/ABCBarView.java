/*
 * Draws 26 letters in equal slices of the view's height. Touches map the finger's height to a
 * letter index, kept in mChoose for highlighting. The listener and the large TextView are told
 * only when that index changes, and lifting or cancelling clears both.
 */
package com.bravario.car.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letter bar beside the brand list: touching or dragging over a letter tells the listener,
 * and the letter shows large in the given TextView while the finger is down.
 */
public class ABCBarView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener mListener;
	private TextView mTextLarge;
	/**
	 * -1 means no letter is under the finger, so none is highlighted.
	 */
	private int mChoose = -1;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ABCBarView(Context context) {
		super(context);
	}

	public ABCBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	public void setTextLarge(TextView textLarge) {
		mTextLarge = textLarge;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Text size is 80% of the smaller of slice and width, so letters fit in tall and narrow
		// bars alike. The baseline sits a fifth of a slice above each slice's bottom.
		float cell = (float) getHeight() / LETTERS.length;
		mPaint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.rgb(0x33, 0x99, 0xFF) : Color.DKGRAY);
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 1) - cell * 0.2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The fraction of the height is scaled to 26. On a 520 px bar, y = 130 gives 6.5, cast to
		// 6, "G". The cast truncates toward zero, so a finger just above the top still gives 0.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			if (mTextLarge != null) {
				mTextLarge.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			// Only a change of letter reaches the listener, so moves over one letter do not repeat
			// the call.
			if (index != mChoose && index >= 0 && index < LETTERS.length) {
				mChoose = index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(LETTERS[index]);
				}
				if (mTextLarge != null) {
					mTextLarge.setText(LETTERS[index]);
					mTextLarge.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
		invalidate();
		// Returning true for every event, down included, keeps the moves and the final up coming
		// to this view.
		return true;
	}
}
