/*
 * Small working replacement for TouchImageView (com.example.touch), which no registry serves.
 */
package com.example.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An ImageView that two fingers zoom (from its scale type's fit up to the max zoom) and one finger
 * drags while zoomed. While zoomed it keeps its parent (a pager) from taking the touches, and a
 * drag or pinch is no click.
 */
public class TouchImageView extends ImageView {
    private float mMaxZoom = 3f;
    private float mZoom = 1f;
    /** The scale type the image shows in while not zoomed. */
    private ScaleType mBaseScaleType;
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final int mTouchSlop;
    private float mLastX, mLastY;
    private boolean mMoved;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBaseScaleType = getScaleType();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    public boolean isZoomed() {
        return mZoom > 1f;
    }

    public void resetZoom() {
        mZoom = 1f;
        super.setScaleType(mBaseScaleType);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != ScaleType.MATRIX) {
            mBaseScaleType = scaleType;
            mZoom = 1f;
        }
        super.setScaleType(scaleType);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        float zoom = Math.max(1f, Math.min(mMaxZoom, mZoom * factor));
        if (zoom == 1f) {
            resetZoom();
            return;
        }
        if (mZoom == 1f) {
            // Start from where the base scale type draws the image.
            float dw = drawable.getIntrinsicWidth();
            float dh = drawable.getIntrinsicHeight();
            float scale = mBaseScaleType == ScaleType.CENTER_CROP
                    ? Math.max(getWidth() / dw, getHeight() / dh)
                    : Math.min(getWidth() / dw, getHeight() / dh);
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
            super.setScaleType(ScaleType.MATRIX);
        }
        mMatrix.postScale(zoom / mZoom, zoom / mZoom, focusX, focusY);
        mZoom = zoom;
        keepInView();
    }

    /** Centres the image where it is smaller than the view, else lets it leave no gap at an edge. */
    private void keepInView() {
        Drawable drawable = getDrawable();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        mMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float shift(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastX = event.getX();
            mLastY = event.getY();
            mMoved = false;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            mMoved = true;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            mLastX = event.getX(remaining);
            mLastY = event.getY(remaining);
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = event.getX() - mLastX;
            float dy = event.getY() - mLastY;
            if (isZoomed() && !mScaleDetector.isInProgress()
                    && (mMoved || Math.abs(dx) + Math.abs(dy) > mTouchSlop)) {
                mMoved = true;
                mMatrix.postTranslate(dx, dy);
                keepInView();
                mLastX = event.getX();
                mLastY = event.getY();
            }
            break;
        }
        getParent().requestDisallowInterceptTouchEvent(isZoomed() || event.getPointerCount() > 1);

        if (mMoved && event.getActionMasked() == MotionEvent.ACTION_UP) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        } else {
            super.onTouchEvent(event);
        }
        return true;
    }
}
