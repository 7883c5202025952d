/*
 * Small working replacement for XListView (me.maxwin.view), which no registry serves.
 */
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a header row and a footer row. Pulling the list down at its top opens the
 * header; released past its full height it shows "Refreshing..." and calls onRefresh until
 * stopRefresh. The footer, shown while pull-load is enabled, calls onLoadMore when clicked and
 * shows "Loading..." until stopLoadMore. The header counts as list position 0.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final String HINT_PULL = "Pull down to refresh";
    private static final String HINT_RELEASE = "Release to refresh";
    private static final String HINT_REFRESHING = "Refreshing...";
    private static final String FOOTER_NORMAL = "Load more";
    private static final String FOOTER_LOADING = "Loading...";

    /** Its height is how far the header is open. */
    private final LinearLayout mHeaderContent;
    private final TextView mHeaderHint;
    private final TextView mHeaderTime;
    private final TextView mFooter;
    /** Header height at which a release starts a refresh. */
    private final int mRefreshHeight;
    private IXListViewListener mListener;
    private boolean mPullRefreshEnable = true;
    private boolean mPullLoadEnable;
    private boolean mRefreshing;
    private boolean mLoading;
    private float mLastY = -1;
    /** Header height while being pulled, kept in fractions of a pixel. */
    private float mPullHeight;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRefreshHeight = (int) (60 * density);
        int padding = (int) (12 * density);

        mHeaderContent = new LinearLayout(context);
        mHeaderContent.setOrientation(LinearLayout.VERTICAL);
        mHeaderContent.setGravity(Gravity.CENTER);
        mHeaderHint = new TextView(context);
        mHeaderHint.setText(HINT_PULL);
        mHeaderContent.addView(mHeaderHint);
        mHeaderTime = new TextView(context);
        mHeaderTime.setTextSize(12);
        mHeaderContent.addView(mHeaderTime);
        LinearLayout header = new LinearLayout(context);
        header.addView(mHeaderContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);

        mFooter = new TextView(context);
        mFooter.setGravity(Gravity.CENTER);
        mFooter.setPadding(padding, padding, padding, padding);
        mFooter.setText(FOOTER_NORMAL);
        mFooter.setVisibility(View.GONE);
        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        LinearLayout footer = new LinearLayout(context);
        footer.addView(mFooter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
        mFooter.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setRefreshTime(String time) {
        mHeaderTime.setText(time);
    }

    public void stopRefresh() {
        if (mRefreshing) {
            mRefreshing = false;
            // The header closes at once here; the library scrolls it shut over a short animation.
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (mLoading) {
            mLoading = false;
            mFooter.setText(FOOTER_NORMAL);
        }
    }

    private void startLoadMore() {
        if (mPullLoadEnable && !mLoading) {
            mLoading = true;
            mFooter.setText(FOOTER_LOADING);
            if (mListener != null) {
                mListener.onLoadMore();
            }
        }
    }

    private int getHeaderHeight() {
        return mHeaderContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        if (!mRefreshing) {
            mHeaderHint.setText(height >= mRefreshHeight ? HINT_RELEASE : HINT_PULL);
        }
        mHeaderContent.getLayoutParams().height = height;
        mHeaderContent.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLastY < 0) {
            mLastY = event.getRawY();
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastY = event.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            float dy = event.getRawY() - mLastY;
            mLastY = event.getRawY();
            // Only a pull down at the top is tracked here; in the library a pull up at the list's
            // end also raises the footer and can start onLoadMore.
            if (mPullRefreshEnable && !mRefreshing && getFirstVisiblePosition() == 0
                    && (mPullHeight > 0 || dy > 0)) {
                mPullHeight = Math.max(0, mPullHeight + dy / 1.8f);
                setHeaderHeight((int) mPullHeight);
                setSelection(0);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mLastY = -1;
            mPullHeight = 0;
            if (!mRefreshing && getHeaderHeight() >= mRefreshHeight) {
                mRefreshing = true;
                mHeaderHint.setText(HINT_REFRESHING);
                setHeaderHeight(mRefreshHeight);
                if (mListener != null) {
                    mListener.onRefresh();
                }
            } else if (!mRefreshing) {
                setHeaderHeight(0);
            }
            break;
        }
        return super.onTouchEvent(event);
    }
}
