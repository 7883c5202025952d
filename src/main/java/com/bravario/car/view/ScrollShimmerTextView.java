/*
 * A shimmer text view that keeps every touch event to itself, stopping its parent from
 * intercepting, and forwards each event to an optional callback.
 */
package com.bravario.car.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.romainpiel.shimmer.ShimmerTextView;

public class ScrollShimmerTextView extends ShimmerTextView
{

	private OnScollTxtTouch mScollTxtTouch;

	public ScrollShimmerTextView(Context context)
	{
		super(context);
	}

	public ScrollShimmerTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollShimmerTextView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Asks the parent not to intercept this gesture, such as a scroll drag; returning true
		// claims the whole gesture.
		getParent().requestDisallowInterceptTouchEvent(true);
		if (null != mScollTxtTouch)
			mScollTxtTouch.onTxtTouch(event);
		return true;
	}

	public void setOnScollTxtTouch(OnScollTxtTouch scollTxtTouch)
	{
		this.mScollTxtTouch = scollTxtTouch;

	}

	public interface OnScollTxtTouch
	{
		public void onTxtTouch(MotionEvent event);
	}
}
