/*
 * Shows comments the user still has to write, split into two pages with a tab bar over a
 * ViewPager. setupViews builds a TabsAdapter, adds one FragmentPendingComment tab per tab-bar
 * child with an index argument, selects the first tab and shows the content panel straight away.
 * TabsAdapter keeps the tab highlight and the pager page in step in both directions: a tab click
 * calls setCurrentTab, which moves the pager, and a swipe reports onPageSelected, which calls
 * setCurrentTab. The rent-car and find-car clicks close this screen and open the main screen on a
 * given page.
 */
package com.bravario.car.ui;

import android.content.Context;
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
import com.bravario.car.model.item.Item_CommentListPendingToOthers;
import com.bravario.car.util.Utils;

import java.util.ArrayList;

public class ActivityCommentToOthers extends FragmentActivity implements View.OnClickListener, AppConstants {
	
	private static final int ASTATUS_LOADING = 0;
    private static final int ASTATUS_CONTENT = 1;
    private static final int ASTATUS_ERROR = 2;
	
	private BravarioApplication mApp;
    private AppModel mModel;
    private Item_CommentListPendingToOthers mItem_CommentListPending;
    
    /**
     * -1 matches no state, so the first switchTo call always applies the visibilities.
     */
    private int mCurrentStatus = -1;
    
    private TabsAdapter mTabsAdapter;
    private ViewPager mPager;
    private ViewGroup mTabBar;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApp = (BravarioApplication) this.getApplicationContext();
		mModel = mApp.getModel();
		mItem_CommentListPending = (Item_CommentListPendingToOthers) mModel.getOrNewItem(IItem.ItemType.ITEM_COMMENTLISTPENDINGTOOTHERS);
		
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
	
	private void switchTo(int status) {
		if (mCurrentStatus != status) {
			mCurrentStatus = status;
			switch (mCurrentStatus) {
				case ASTATUS_LOADING:
					findViewById(R.id.bar_content).setVisibility(View.INVISIBLE);
					findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
					findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
					break;
				case ASTATUS_CONTENT:
					findViewById(R.id.bar_content).setVisibility(View.VISIBLE);
					findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
					findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
					break;
				case ASTATUS_ERROR:
					findViewById(R.id.bar_content).setVisibility(View.INVISIBLE);
					findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
					findViewById(R.id.bar_network_err).setVisibility(View.VISIBLE);
					break;
				default:
					//ignored
					break;
			}
		}
	}
	
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_comment_to_others);
		
		findViewById(R.id.title_back).setOnClickListener(this);
		
		((TextView)findViewById(R.id.title_text)).setText(R.string.comment_to_others);
		
		findViewById(R.id.button_refresh).setOnClickListener(this);
		
	    mTabBar = (ViewGroup) findViewById(R.id.bar_tab);
	    mPager = (ViewPager) findViewById(R.id.pager);
	    mTabsAdapter = new TabsAdapter(this, mPager);

	    // one tab each for comments to owners and to renters
	    for (int k=0; k<2; ++k) {
	    	Bundle bundle = new Bundle();
	    	// Each fragment receives its index under "which".
	    	bundle.putInt("which", k);
	    	mTabsAdapter.addTab("tab-"+k, FragmentPendingComment.class, bundle, mTabBar.getChildAt(k));
	    }
	    
	    mTabsAdapter.setCurrentTab(0);
	    // The content state is set immediately, and this activity starts no request of its own.
	    switchTo(ASTATUS_CONTENT);
	}
	
	/**
	 * Invoked by the default {@link View.OnClickListener}
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.view_rent_car:
			// finish() only marks this activity to close, so the launch on the next line still
			// runs, and this screen leaves the back stack.
			finish();
			MainActivity.launchMeAndSnapToPage_MyCar(ActivityCommentToOthers.this);
			break;
		case R.id.view_find_car:
			finish();
			MainActivity.launchMeAndSnapToPage_FindCar(ActivityCommentToOthers.this);
			break;
		default:
			//Ignored
			break;
		}
	}
	
	public static class TabsAdapter extends FragmentPagerAdapter
			implements ViewPager.OnPageChangeListener, View.OnClickListener
	{
		
		private final Context mContext;
		private final ViewPager mViewPager;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		/**
		 * -1 means no tab is selected yet, so the first setCurrentTab call has no previous tab to
		 * deselect.
		 */
		private int mCurrentTab = -1;
		
		static final class TabInfo {
			private final String tag;
			private final Class<?> cls;
			private final Bundle args;
			private final View tab;
			
			TabInfo(String tag, Class<?> _class, Bundle args, View tab) {
				this.tag = tag;
				this.cls = _class;
				this.args = args;
				this.tab = tab;
			}
		}
		
		public TabsAdapter(FragmentActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mViewPager = pager;
			mViewPager.setAdapter(this);
			// Registering as the page-change listener is what lets swipes update the tab highlight
			// through onPageSelected.
			mViewPager.setOnPageChangeListener(this);
		}
		
		public void addTab(String tag, Class<?> _class, Bundle args, View tab) {
			TabInfo info = new TabInfo(tag, _class, args, tab);
			mTabs.add(info);
			// All tab views share this adapter as their click listener. onClick maps their view
			// ids to indices, so the tab views need those ids.
			tab.setOnClickListener(this);
			
			// Notifying after each add lets the pager see the new page count.
			notifyDataSetChanged();
		}
		
		public void setCurrentTab(int position) {
			// Selecting the tab that is already current does nothing. This ends the cycle between
			// a tab click, setCurrentItem and onPageSelected.
			if (mCurrentTab != position) {
				if (mCurrentTab != -1) {
					TabInfo prev = mTabs.get(mCurrentTab);
					prev.tab.setSelected(false);
				}
				
				// position must be one of the added tabs, or the list lookup throws.
				TabInfo info = mTabs.get(position);
				info.tab.setSelected(true);
				
				mViewPager.setCurrentItem(position);
				
				mCurrentTab = position;
			}
		}
		
		@Override
		public int getCount() {
			return mTabs.size();
		}
		
		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// FragmentPagerAdapter calls getItem only when it holds no fragment for a position, so
			// each call builds a fresh instance from the stored class and arguments.
			return Fragment.instantiate(mContext, info.cls.getName(), info.args);
		}
		
		/**
		 * default {@link View.OnClickListener}
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab_to_owner:
				setCurrentTab(0);
				break;
			case R.id.tab_to_renter:
				setCurrentTab(1);
				break;
			default:
				//Ignored
				break;
			}
		}
		
		/**
		 * implemented by the {@link ViewPager.OnPageChangeListener}
		 */
		@Override
		public void onPageScrolled(int posittion, float posOffset, int posOffsetPixel) {
			//Ignored
		}
		
		/**
		 * implemented by the {@link ViewPager.OnPageChangeListener}
		 */
		@Override
		public void onPageSelected(int positon) {
			Utils.Log.d("ActivityCommentToOthers TabAdapter onPageSelected pos:"+positon);
			// A swipe reaches here, so the highlighted tab follows the visible page.
			setCurrentTab(positon);
		}

		/**
		 * implemented by the {@link ViewPager.OnPageChangeListener}
		 */
		@Override
		public void onPageScrollStateChanged(int state) {
			//Ignored
		}
		
	}

}
