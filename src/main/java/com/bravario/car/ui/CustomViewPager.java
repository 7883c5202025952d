/*
 * ViewPager whose swiping can be switched off: while disabled, it neither intercepts nor handles
 * touches, so they still reach its child views but pages cannot be dragged. Page changes made in
 * code are not affected.
 */
package com.bravario.car.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    
    /**
     * False by default, so the pager swipes like a plain ViewPager until setScrollDisabled(true)
     * is called.
     */
    private boolean mScrollDisabled;

    public CustomViewPager(Context context) {
        super(context);
    }

    //Required to inflate from xml.
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setScrollDisabled(boolean disabled) {
        mScrollDisabled = disabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mScrollDisabled ? false : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScrollDisabled ? false : super.onTouchEvent(ev);
    }
}
