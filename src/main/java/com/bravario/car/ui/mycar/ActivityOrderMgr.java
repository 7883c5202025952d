/*
 * Shows a user's car orders split into three pages: ongoing, done and cancelled. Each page is a
 * FragmentOrderMgr held in a ViewPager and driven by a row of tab views, and each tab can carry a
 * count badge. launchMe and its three wrappers put the chosen category into a nested bundle, and
 * onCreate reads it back so setupViews can open on the matching tab. Badge counts are read from
 * MyCarAction during setup, and showBager can update them later by position or by category string.
 * TabsAdapter keeps the selected tab and the pager page in step in both directions.
 */
package com.bravario.car.ui.mycar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravario.car.BravarioApplication;
import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.MyCarListAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.bean.MyCarOrderBadgeBean;
import com.bravario.car.ui.BActivity;
import com.bravario.car.util.Utils;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;

public class ActivityOrderMgr extends BActivity implements View.OnClickListener, AppConstants {
    public static final String ORDERMGR_ONGOING = "ongoing";
    public static final String ORDERMGR_DONE = "done";
    public static final String ORDERMGR_CANCEL = "cancel";
    /**
     * Sizes mBadgeViews and equals the number of categories, so valid badge positions are 0 to 2.
     */
    public static final int BADGE_MAX = 3;

    private BravarioApplication mApp;
    private AppModel mModel;
    private MyCarAction mMyCarAction;
    private UserAction mUserAction;
    private MyCarListAction mMyCarListAction;

    private BadgeView[] mBadgeViews;

    private TabsAdapter mTabsAdapter;
    private ViewPager mPager;
    private ViewGroup mTabBar;

    /**
     * Stays null when the intent has no "bundle_extra_activity" bundle; no category then matches
     * and setupViews opens on tab 0.
     */
    private String mLaunchedMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (BravarioApplication)getApplicationContext();
        mModel = mApp.getModel();

        mUserAction = (UserAction) mModel.getAction(AppModel.ActionType.UserAction);
        mMyCarAction = (MyCarAction) mModel.getAction(AppModel.ActionType.MyCarAction);
        mMyCarListAction = (MyCarListAction) mModel.getAction(AppModel.ActionType.MyCarListAction);

        Intent intent = getIntent();
        Bundle extras = intent.getBundleExtra("bundle_extra_activity");
        if (extras != null) {
            mLaunchedMgr = extras.getString("which_mgr");
        }
        setupViews(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_mgr);
        findViewById(R.id.lyt_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.txt_title)).setText(R.string.mycar_mgr_order);

        mTabBar = (ViewGroup) findViewById(R.id.bar_tab);
        mPager = (ViewPager)findViewById(R.id.pager);
        mTabsAdapter = new TabsAdapter(this, mPager);

        // This order fixes the positions that showBager and TabsAdapter.onClick rely on: ongoing
        // is 0, done is 1 and cancel is 2.
        String[] CATEGORIES = new String[] {ORDERMGR_ONGOING, ORDERMGR_DONE, ORDERMGR_CANCEL};
        int current = 0;
        for (int i=0; i<CATEGORIES.length; i++) {
            Bundle bundle = new Bundle();
            bundle.putString("arg", CATEGORIES[i]);
            // The i-th child of the tab bar becomes the tab view for page i, so the layout needs
            // at least three children in the same order as CATEGORIES.
            mTabsAdapter.addTab(CATEGORIES[i], FragmentOrderMgr.class, bundle, mTabBar.getChildAt(i));
            // For example, launchDone passes "done", which matches at i=1, so the screen opens on
            // the second page.
            if (CATEGORIES[i].equals(mLaunchedMgr))
                current = i;
        }
        // Must run after the loop, because setCurrentTab indexes mTabs and needs the tab already
        // added.
        mTabsAdapter.setCurrentTab(current);

        mBadgeViews = new BadgeView[BADGE_MAX];
        // When this is null, no badge is created here; showBager still creates badges later on
        // demand.
        MyCarOrderBadgeBean badgeBean = mMyCarAction.getMyCarOrderBadge();
        if (badgeBean != null) {
            showBager(0, badgeBean.order_ongoing);
            showBager(1, badgeBean.order_done);
            showBager(2, badgeBean.order_cancel);
        }
    }

    /**
     * pos must be 0 to 2, the range of mBadgeViews. A badge is created on first use and anchored
     * to the first child of that tab's view. A value of zero or less hides the badge, so a count
     * dropping to 0 clears it.
     */
    public void showBager(int pos, int value) {
        if (mBadgeViews[pos] == null) {
            View target = ((ViewGroup) mTabBar.getChildAt(pos)).getChildAt(0);
            mBadgeViews[pos] = new BadgeView(this, target);
        }
        if (value > 0) {
            mBadgeViews[pos].setText(String.valueOf(value));
            mBadgeViews[pos].show();
        } else {
            mBadgeViews[pos].hide();
        }
    }

    /**
     * Maps a category string to its tab position; any other string, including null, is ignored.
     */
    public void showBager(String tag, int value) {
        if (ORDERMGR_ONGOING.equals(tag)) {
            showBager(0, value);
        } else if (ORDERMGR_DONE.equals(tag)) {
            showBager(1, value);
        } else if (ORDERMGR_CANCEL.equals(tag)) {
            showBager(2, value);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lyt_back:
                finish();
                break;
        }
    }

    /**
     * Does nothing for a null context. The category goes inside a nested bundle under the same
     * keys that onCreate reads.
     */
    public static void launchMe(Context context, String which) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setClass(context, ActivityOrderMgr.class);
            Bundle extras = new Bundle();
            extras.putString("which_mgr", which);
            intent.putExtra("bundle_extra_activity", extras);
            context.startActivity(intent);
        }
    }

    public static void launchOngoing(Context context) {
        launchMe(context, ORDERMGR_ONGOING);
    }

    public static void launchDone(Context context) {
        launchMe(context, ORDERMGR_DONE);
    }

    public static void launchCanceled(Context context) {
        launchMe(context, ORDERMGR_CANCEL);
    }

    /**
     * Connects a ViewPager with a bar of tab views: clicking a tab selects its
     * page, and swiping to a page marks its tab as selected.
     */
    public static 
    class TabsAdapter extends FragmentPagerAdapter 
        implements ViewPager.OnPageChangeListener, View.OnClickListener {
        /**
         * Holds what each page needs: the fragment class and arguments used by getItem, and the
         * tab view that shows its selected state.
         */
        final static class TabInfo {
            private final String tag;
            private final Class<?> cls;
            private final Bundle args;
            private final View tab;

            TabInfo(String tag, Class<?> cls, Bundle args, View tab) {
                this.tag = tag;
                this.cls = cls;
                this.args = args;
                this.tab = tab;
            }
        }

        private final Context mContext;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        /**
         * -1 means no tab is selected yet, so the first setCurrentTab has no previous tab to
         * deselect.
         */
        private int mCurrentTab = -1;

        public TabsAdapter(FragmentActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mViewPager = pager;
            // Registers this adapter and listener on the pager as soon as it is built; each later
            // addTab calls notifyDataSetChanged so the pager sees the new page count.
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        public void addTab(String tag, Class<?> cls, Bundle args, View tab) {
            final TabInfo info = new TabInfo(tag, cls, args, tab);
            mTabs.add(info);
            // Every tab view shares this adapter as its click listener; onClick tells the tabs
            // apart by view id.
            info.tab.setOnClickListener(this);
            notifyDataSetChanged();
        }

        /**
         * Returns at once if position is already current, so repeated requests for the same page
         * do nothing. Otherwise it clears the old tab's selected state, marks the new tab and
         * moves the pager to that page.
         */
        public void setCurrentTab(int position) {
            if (mCurrentTab != position) {
                if (mCurrentTab != -1) {
                    TabInfo tab = mTabs.get(mCurrentTab);
                    tab.tab.setSelected(false);
                }
                TabInfo tab = mTabs.get(position);
                tab.tab.setSelected(true);
                mViewPager.setCurrentItem(position);
                mCurrentTab = position;
            }
        }

        @Override public int getCount() {
            return mTabs.size();
        }

        /**
         * Creates a fresh fragment from the stored class name and bundle; the bundle's "arg" tells
         * the FragmentOrderMgr which category to list.
         */
        @Override public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            return Fragment.instantiate(mContext, info.cls.getName(), info.args);
        }

        @Override
        public void onClick(View v) {
            // View ids are tied to fixed positions here, so the ids must follow the same order as
            // the tabs added in setupViews; clicks from any other view are ignored.
            switch(v.getId()) {
                case R.id.tab_ongoing:
                    setCurrentTab(0);
                    break;
                case R.id.tab_done:
                    setCurrentTab(1);
                    break;
                case R.id.tab_cancel:
                    setCurrentTab(2);
                    break;
                default:
                    return;
            }
        }

        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Sends swipes through setCurrentTab, so the tab highlight follows the visible page.
         */
        @Override public void onPageSelected(int position) {
            Utils.Log.d("ActivityOrderMgr TabAdapter onPageSelected pos:" + position);
            setCurrentTab(position);
        }

        @Override public void onPageScrollStateChanged(int state) {
        }
    }
}
