/*
 * Hosts the main content fragment and the navigation drawer fragment inside a DrawerLayout, and
 * passes drawer opening, closing and page switching between them. Both fragments sit in static
 * fields, so the static helpers setCurrentItem and closeDrawer can reach them once onCreate has
 * run. The "category" extra lets launchForLogin and launchForRegister open this screen and then
 * stack the login or register screen on top, once, at the first resume. Back closes an open drawer
 * first, and otherwise needs two presses within three seconds to exit.
 */
package com.bravario.car.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.ui.BActivity;
import com.bravario.car.ui.personal.ActivityLogin;
import com.bravario.car.ui.personal.ActivityRegister;
import com.bravario.car.util.SharedPreferencesUtil;

public class ActivityMain extends BActivity implements AppConstants, FragmentContent.FragmentMainListener {
	
	private DrawerLayout mDrawerLayout;

	private static NavigationDrawerFragment mNavigationDrawerFragment;
	
	private static FragmentContent mFragmentMain;

	/**
	 * Set by the first Back press and reset by MSG_EXIT_APP three seconds later; a second press
	 * while it is true exits.
	 */
	private boolean mReadyToExit = false;
	private static final int MSG_EXIT_APP = 1;
	private Handler mHandler;
	
	/**
	 * Values of the "category" extra; a missing extra falls back to LAUNCH_FOR_NULL, which opens
	 * no extra screen.
	 */
	private static final int LAUNCH_FOR_NULL = 1;
	private static final int LAUNCH_FOR_LOGIN = 2;
	private static final int LAUNCH_FOR_REGISTER = 3;
	
	private int launchCategory;
	
	/**
	 * Guards onResume so the login or register screen is launched once; without it, returning from
	 * that screen would resume this activity and launch the screen again.
	 */
	private boolean isOnResumed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews(savedInstanceState);
		
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_EXIT_APP:
					mReadyToExit = false;
					break;
				}
			}
		};
		
		launchCategory = getIntent().getIntExtra("category", LAUNCH_FOR_NULL);
		isOnResumed = false;
		
		// While the home-page mask layer is due to be shown, the drawer is locked closed; onIknow
		// unlocks it.
		if (SharedPreferencesUtil.GuideMaskLayer.isShowHomePageMaskLayer(this)) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.main_activity);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setFocusableInTouchMode(false);
		// Both fragments are looked up by id in the inflated layout, so main_activity must declare
		// them before setupViews wires the listener and the drawer.
		mFragmentMain = (FragmentContent) getSupportFragmentManager().findFragmentById(R.id.container);
		mFragmentMain.setFragmentMainListener(this);
		
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		JPushInterface.onResume(this);
		
		if (!isOnResumed) {
			switch (launchCategory) {
			case LAUNCH_FOR_NULL:
				break;
			case LAUNCH_FOR_LOGIN:
				startActivity(new Intent(this, ActivityLogin.class));
				break;
			case LAUNCH_FOR_REGISTER:
				startActivity(new Intent(this, ActivityRegister.class));
				break;
			}
			
			isOnResumed = true;
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mNavigationDrawerFragment.isDrawerOpen()) {
				mNavigationDrawerFragment.closeDrawer();
				return true;
			} else {
				if (!mReadyToExit) {
					mReadyToExit = true;
					Toast.makeText(ActivityMain.this,
							R.string.again_to_exit, 0).show();
					// The delayed message clears mReadyToExit after 3000 ms, so a Back press after
					// that counts as a first press again.
					Message msg = mHandler.obtainMessage(MSG_EXIT_APP);
					mHandler.sendMessageDelayed(msg, 3000);
					return true;
				} else {
					// The pending reset is removed so it cannot fire after the activity has
					// finished.
					mHandler.removeMessages(MSG_EXIT_APP);
					finish();
					exit();
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPersonalCenterClick() {
		mNavigationDrawerFragment.openDrawer();
	}

	public static void setCurrentItem(int index) {
		mFragmentMain.showFragment(index);
	}
	
	public static void closeDrawer() {
		mNavigationDrawerFragment.closeDrawer();
	}
	
	public static void launchForLogin(Context context) {
		Intent intent = new Intent(context, ActivityMain.class);
		intent.putExtra("category", LAUNCH_FOR_LOGIN);
		context.startActivity(intent);
	}
	
	public static void launchForRegister(Context context) {
		Intent intent = new Intent(context, ActivityMain.class);
		intent.putExtra("category", LAUNCH_FOR_REGISTER);
		context.startActivity(intent);
	}

	@Override
	public void onIknow() {
		// FragmentMainListener callback that undoes the drawer lock which onCreate may have set.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

}
