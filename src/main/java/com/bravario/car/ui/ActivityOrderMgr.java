/*
 * Order management screen with five tabs (pending, ongoing, comment, done, cancel), each a
 * FragmentOrderMgr page in a ViewPager created with its category string and index. TabsAdapter
 * ties the tab bar's child views to the pager pages, so tapping a tab or swiping keeps the
 * selected tab view and the current page in step. The category passed at launch picks the opening
 * tab. Badges on the first three tabs show counts from the car item's cached order badge.
 */
package com.bravario.car.ui;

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

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.Item_MyCarList;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_MyCarOrderBadge;
import com.bravario.car.util.Utils;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;

public class ActivityOrderMgr extends FragmentActivity
	implements View.OnClickListener, AppConstants {
	
	/**
	 * These strings are what the launch helpers pass as "which_mgr", what setupViews compares to
	 * pick the opening tab, and what each fragment gets as "arg".
	 */
	public static final String ORDERMGR_PENDING = "pending";
	public static final String ORDERMGR_ONGOING = "ongoing";
	public static final String ORDERMGR_COMMENT = "comment";
	public static final String ORDERMGR_DONE = "done";
	public static final String ORDERMGR_CANCEL = "cancel";
	/**
	 * Only the first three tabs carry badges; mBadgeViews has this length, so showBager needs an
	 * index below it.
	 */
	public static final int BADGE_MAX = 3;
	

	private BravarioApplication mApp;
	private AppModel mModel;
	private Item_User mItem_User;
	private Item_MyCar mItem_MyCar;
	private Item_MyCarList mItem_MyCarList;
	
	/**
	 * Stays null when launched with no bundle; then no category matches and tab 0 opens.
	 */
	private String mLaunchedMgr;
	
	private ViewGroup mTabBar;
	private ViewPager mPager;
	private TabsAdapter mTabsAdapter;
	
	private BadgeView[] mBadgeViews;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		mItem_User = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		mItem_MyCar = (Item_MyCar) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
		mItem_MyCarList = (Item_MyCarList) mModel
				.getOrNewItem(IItem.ItemType.ITEM_MYCARLIST);

		Bundle bundle = getIntent().getBundleExtra("bundle_extra_activity");
		if (bundle != null) {
			mLaunchedMgr = bundle.getString("which_mgr");
		}
		
		setupViews(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_order_mgr_tabs);
		findViewById(R.id.title_back).setOnClickListener(this);
		((TextView) findViewById(R.id.title_text))
				.setText(R.string.mycar_mgr_order);
		
		mTabBar = (ViewGroup) findViewById(R.id.bar_tab);
		mPager = (ViewPager) findViewById(R.id.pager);
		mTabsAdapter = new TabsAdapter(this, mPager);
		// The order must match the order of the children in the tab bar and the fixed indexes in
		// TabsAdapter.onClick.
		String CATEGORIES[] = {
				ORDERMGR_PENDING, 
				ORDERMGR_ONGOING,
				ORDERMGR_COMMENT,
				ORDERMGR_DONE,
				ORDERMGR_CANCEL
				};
		int current = 0;
		for (int i = 0; i < CATEGORIES.length; i++) {
			Bundle bundle = new Bundle();
			bundle.putString("arg", CATEGORIES[i]);
			bundle.putInt("which", i);
			// Tab i is bound to the tab bar's i-th child view.
			mTabsAdapter.addTab(CATEGORIES[i], FragmentOrderMgr.class, bundle,
					mTabBar.getChildAt(i));
			if (CATEGORIES[i].equals(mLaunchedMgr)) {
				current = i;
			}
		}
		// Called after all tabs are added, because setCurrentTab indexes into the adapter's tab
		// list.
		mTabsAdapter.setCurrentTab(current);
		
		mBadgeViews = new BadgeView[BADGE_MAX];
		// Counts are read once, from the value the car item already holds; if it is null, no badge
		// views are created.
		Gson_MyCarOrderBadge orderBadge = mItem_MyCar.getMyCarOrderBadge();
		if (orderBadge != null) {
			showBager(0, orderBadge.order_pending);
			showBager(1, orderBadge.order_ongoing);
			showBager(2, orderBadge.order_commenting);
		}
	}

	/**
	 * Creates the badge on the tab's first child the first time it is needed. A count above zero
	 * shows it as text, and zero or less hides it; for example, order_pending 0 keeps the pending
	 * badge hidden.
	 */
	public void showBager(int which, int count) {
		if (mBadgeViews[which] == null) {
			View target = ((ViewGroup)mTabBar.getChildAt(which)).getChildAt(0);
			mBadgeViews[which] = new BadgeView(ActivityOrderMgr.this, target);
		}
		if (count > 0) {
			mBadgeViews[which].setText(String.valueOf(count));
			mBadgeViews[which].show();
		} else {
			mBadgeViews[which].hide();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back: {
			finish();
			break;
		}
		}
	}

	/**
	 * Pager adapter and click listener in one. Each TabInfo pairs a fragment class and its
	 * arguments with the tab view to highlight, and mCurrentTab tracks which one is highlighted.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener, View.OnClickListener {
		private final Context mContext;
		private final ViewPager mViewPager;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		/**
		 * -1 means no tab has been selected yet, so there is nothing to deselect.
		 */
		private int mCurrentTab = -1;

		static final class TabInfo {
			private final String tag;
			private final Class<?> cls;
			private final Bundle args;
			private final View tab;

			TabInfo(String _tag, Class<?> _class, Bundle _bundle, View _tab) {
				tag = _tag;
				cls = _class;
				args = _bundle;
				tab = _tab;
			}
		}

		public TabsAdapter(FragmentActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mViewPager = pager;
			mViewPager.setAdapter(this);
			// The adapter installs itself on the pager in the constructor, so callers only create
			// it.
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(String tag, Class<?> clss, Bundle args, View tab) {
			TabInfo info = new TabInfo(tag, clss, args, tab);
			mTabs.add(info);
			tab.setOnClickListener(this);
			// Notifies the pager that the page count grew.
			notifyDataSetChanged();
		}

		/**
		 * Deselects the previous tab view, selects the new one and moves the pager. The same index
		 * returns at once, which ends the round trip when onPageSelected reports a page already
		 * current.
		 */
		public void setCurrentTab(int index) {
			if (mCurrentTab != index) {
				if (mCurrentTab != -1) {
					TabInfo info = mTabs.get(mCurrentTab);
					info.tab.setSelected(false);
				}
				TabInfo info = mTabs.get(index);
				info.tab.setSelected(true);

				mViewPager.setCurrentItem(index);
				mCurrentTab = index;
			}
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Builds a new fragment of the stored class with that tab's argument bundle.
			TabInfo info = mTabs.get(position);
			return Fragment.instantiate(mContext, info.cls.getName(),
					info.args);
		}

		@Override
		public void onClick(View v) {
			// Tab view ids map to fixed indexes that follow the CATEGORIES order in setupViews.
			switch(v.getId()) {
			case R.id.tab_pending: {
				setCurrentTab(0);
				break;
			}
			case R.id.tab_ongoing: {
				setCurrentTab(1);
				break;
			}
			case R.id.tab_comment: {
				setCurrentTab(2);
				break;
			}
			case R.id.tab_done: {
				setCurrentTab(3);
				break;
			}
			case R.id.tab_cancel: {
				setCurrentTab(4);
				break;
			}
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			Utils.Log.d("ActivityOrderMgr TabAdapter onPageSelected pos:" + position);
			// A swipe updates the highlighted tab view to match the page.
			setCurrentTab(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Does nothing when the context is null; otherwise opens the screen on the given category.
	 */
	public static void launchMe(Context context, String which) {
		if (context != null) {
			Intent intent = new Intent();
			intent.setClass(context, ActivityOrderMgr.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("which_mgr", which);
			
			intent.putExtra("bundle_extra_activity", bundle);
			context.startActivity(intent);
		}
	}

	/**
	 * Each helper opens the screen on one category constant.
	 */
	public static void launchPending(Context context) {
		launchMe(context, ORDERMGR_PENDING);
	}
	
	public static void launchOngoing(Context context) {
		launchMe(context, ORDERMGR_ONGOING);
	}
	
	public static void launchComment(Context context) {
		launchMe(context, ORDERMGR_COMMENT);
	}
	
	public static void launchDone(Context context) {
		launchMe(context, ORDERMGR_DONE);
	}
	
	public static void launchCanceled(Context context) {
		launchMe(context, ORDERMGR_CANCEL);
	}
}
