/*
 * Shows the user's balance breakdown and lets the user reload it, open the cash-out screen or open
 * the history screen. On creation the activity attaches itself as a listener to the shared user
 * action, shows the loading layout and requests fresh user info under the tag
 * "UserAction_updateUserInfo". The result comes back through onSuccess or onFailure. Those methods
 * end any pull-to-refresh, switch to the content or error layout and, on success, copy the user's
 * figures into the text views. The first load, the refresh button and the pull gesture all send
 * the same tag, so one callback path handles all three.
 */
package com.bravario.car.ui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.BravarioApplication;
import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.UserBean;
import com.bravario.car.ui.BActivity;
import com.bravario.car.util.LogUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class ActivityBalance extends BActivity implements View.OnClickListener, AppConstants, ActionListener {

	private static final String TAG = "ActivityBalance";
	private PtrClassicFrameLayout mPtrFrame;
	/** 当前页面的状态(各种视图layout，对应不同的状态) */
	private int mCurrentStatus = -1;
	private BravarioApplication mApp;
	private AppModel mModel;
	private UserAction mUserAction;
	private TextView mTextBalanceTotal;
    private TextView mTextBalanceFreezed;
    private TextView mTextBalanceAvailable;
    private TextView mTextBalanceCashed;	//已提现金额

	/** 页面各种状态 */
	private static final int ASTATUS_LOADING = 0;
	private static final int ASTATUS_CONTENT = 1;
	private static final int ASTATUS_ERROR = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (BravarioApplication) getApplicationContext();
        mModel = mApp.getModel();
        mUserAction = (UserAction) mModel.getAction(AppModel.ActionType.UserAction);
        // The listener is attached before the first request below, so it is in place when the
        // result is reported; onDestroy detaches it again.
        mUserAction.attach(this);
		
		//setupViews
		setupViews(savedInstanceState);
		// mCurrentStatus starts at -1, which differs from all three states, so this first call
		// applies the loading layout.
		switchTo(ASTATUS_LOADING);
		mUserAction.updateUserInfo("UserAction_updateUserInfo");
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    mUserAction.detach(this);
	}
	
	/**
	 * 切换为不同视图layout
	 * @param status
	 */
	private void switchTo(int status) {
		// A call with the current state does nothing. After a change, exactly one of the list, the
		// loading bar and the error bar is visible; a value outside the three constants is stored
		// but changes no view.
		if(mCurrentStatus != status) {
			mCurrentStatus = status;
			switch(mCurrentStatus) {
			case ASTATUS_LOADING:
				findViewById(R.id.ptr_layout).setVisibility(View.INVISIBLE);
				findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
				findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
				break;
			case ASTATUS_CONTENT:
				findViewById(R.id.ptr_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
				break;
			case ASTATUS_ERROR:
				findViewById(R.id.ptr_layout).setVisibility(View.INVISIBLE);
				findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar_network_err).setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_balance);
		findViewById(R.id.lyt_back).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_title)).setText(R.string.bar_my_balance_title);
		findViewById(R.id.button_refresh).setOnClickListener(this);
		
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_layout);
		// Keys the pull header's last-update time to this activity.
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				LogUtil.d(TAG, "mPullRefreshScrollView onRefresh");
				// The pull gesture reuses the tag of the first load, so its reply goes through
				// onSuccess or onFailure, which call refreshComplete to retract the header.
				mUserAction.updateUserInfo("UserAction_updateUserInfo");
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Pulling starts a refresh only when the content cannot scroll further up.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		
		mTextBalanceTotal = (TextView) findViewById(R.id.text_balance_total);
		mTextBalanceFreezed = (TextView) findViewById(R.id.text_balance_freezed);
		mTextBalanceAvailable = (TextView) findViewById(R.id.text_balance_available);
		mTextBalanceCashed = (TextView) findViewById(R.id.text_cash);
		
		findViewById(R.id.lyt_cash).setOnClickListener(this);
		findViewById(R.id.lyt_history).setOnClickListener(this);
	}
	
	/** 根据用户信息，刷新页面 */
	private void updateAccordingToUser() {
		// When no user is available, nothing below runs and the views keep their previous text.
		UserBean mUser = mUserAction.getUser();;
		
		if(mUser != null) {
		    // The total is computed here as available plus frozen; for example, 250.5 available
		    // and 49.5 frozen show 300.00.
		    double total = mUser.getBalance_available() + mUser.getBalance_freezed();
		    mTextBalanceTotal.setText(String.format("%.2f", total));
		    
		    String tmp = String.format("%.2f", mUser.getBalance_freezed());
		    // Each amount is formatted to two decimals first and then substituted as a string into
		    // the resource text.
		    mTextBalanceFreezed.setText(String.format(getString(R.string.balance_freezed), tmp));
		    
		    tmp = String.format("%.2f", mUser.getBalance_available());
		    mTextBalanceAvailable.setText(String.format(getString(R.string.balance_available), tmp));
		    
		    // The %d conversion formats the cash-out total as a whole number.
		    tmp = String.format("提现（累计提现%d元）", mUser.getPay_total());
		    mTextBalanceCashed.setText(tmp);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.lyt_back:
			finish();
			break;
		case R.id.button_refresh:
			// Shows the loading layout before re-requesting; the reply is handled by the same
			// onSuccess and onFailure path.
			switchTo(ASTATUS_LOADING);
			mUserAction.updateUserInfo("UserAction_updateUserInfo");
			break;
		case R.id.lyt_cash:
			// The cash screen opens only when at least 100 is available; for example, 99.99 shows
			// the toast and stays here, while 100 opens the cash screen.
			if(mUserAction.getUser().getBalance_available() < 100) {
				Toast.makeText(ActivityBalance.this, R.string.msg_balance_cash_unenough_100, Toast.LENGTH_LONG).show();;
			} else {
				Intent intent = new Intent();
				intent.setClass(ActivityBalance.this, ActivityBalanceCash.class);
				startActivity(intent);
			}
			break;
		case R.id.lyt_history:	
			Intent intent = new Intent();
			intent.setClass(ActivityBalance.this, ActivityBalanceHistory.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onSuccess(String operation) {
		if ("UserAction_updateUserInfo".equals(operation)) {
			// refreshComplete is called on both outcomes, so a pulled header is retracted whether
			// the load worked or not.
			mPtrFrame.refreshComplete();
			switchTo(ASTATUS_CONTENT);
			updateAccordingToUser();
		}
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		if ("UserAction_updateUserInfo".equals(operation)) {
		    mPtrFrame.refreshComplete();
			// Failures reported for other operations of the shared user action are ignored here.
			switchTo(ASTATUS_ERROR);
		}
	}
}
