/*
 * Shows the user's balance figures, using three mutually exclusive views for loading, content and
 * network error. onCreate attaches to the user item, shows the loading view and requests fresh
 * user info. The pull-to-refresh gesture and the refresh button both repeat that request.
 * onUserInfoUpdated ends the pull animation and either fills in the figures or shows the error
 * view. Tapping the cash entry opens the cash-out screen only when at least 100 is available; the
 * history entry always opens the history screen.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_User;
import com.bravario.car.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

public class ActivityBalance  extends Activity implements View.OnClickListener, AppConstants, Item_User.Item_UserObserver {

    /**
     * View states used by switchTo; exactly one of the three views is visible in each.
     */
    private static final int ASTATUS_LOADING = 0;
    private static final int ASTATUS_CONTENT = 1;
    private static final int ASTATUS_ERROR = 2;

	private Item_User mItem_User;
	private BravarioApplication mApp;
	private AppModel mModel;

    private PullToRefreshScrollView mPullRefreshScrollView;

    /**
     * Starts at -1, outside all states, so the first switchTo call always updates the views.
     */
    private int mCurrentStatus = -1;

	private TextView mTextBalanceTotal;
	private TextView mTextBalanceFreezed;
	private TextView mTextBalanceAvailable;
	private TextView mTextBalanceCashed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mApp = (BravarioApplication) getApplicationContext();
        mModel = mApp.getModel();
        mItem_User = (Item_User)mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
        // Attached before the first request is sent, so its result callback reaches this activity.
        // It is detached in onDestroy.
        mItem_User.attach(this);
        // Must run before switchTo, because switchTo looks up views that exist only after
        // setContentView.
        setupViews(savedInstanceState);
        switchTo(ASTATUS_LOADING);
        mItem_User.updateUserInfo();
	}

	/**
	 * These lifecycle overrides only call the superclass.
	 */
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
		mItem_User.detach(this);
	}

    /**
     * Repeating the current state does nothing. INVISIBLE rather than GONE keeps the hidden views'
     * layout space.
     */
    private void switchTo(int status) {
        if (mCurrentStatus != status) {
            mCurrentStatus = status;
            switch (mCurrentStatus) {
            case ASTATUS_CONTENT:
                findViewById(R.id.bar_scroll).setVisibility(View.VISIBLE);
                findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
                break;
            case ASTATUS_LOADING:
                findViewById(R.id.bar_scroll).setVisibility(View.INVISIBLE);
                findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
                break;
            case ASTATUS_ERROR:
                findViewById(R.id.bar_scroll).setVisibility(View.INVISIBLE);
                findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                findViewById(R.id.bar_network_err).setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        }
    }

	/**
	 * The scroll view allows pulling from the top only, and each pull requests fresh user info,
	 * just as the refresh button does.
	 */
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_balance_pull);
        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.title_text)).setText(R.string.bar_my_balance_title);
        findViewById(R.id.button_refresh).setOnClickListener(this);
		
        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.bar_scroll);
        mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // The refresh listener does not change the view state; the result still arrives through
        // onUserInfoUpdated.
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                Utils.Log.d("ActivityBalance onRefresh");
                mItem_User.updateUserInfo();
            }
        });
        
		mTextBalanceTotal = (TextView) findViewById(R.id.text_balance_total);
		mTextBalanceFreezed = (TextView) findViewById(R.id.text_balance_freezed);
		mTextBalanceAvailable = (TextView) findViewById(R.id.text_balance_available);
		mTextBalanceCashed = (TextView) findViewById(R.id.text_cash);
		findViewById(R.id.text_cash).setOnClickListener(this);
		findViewById(R.id.text_history).setOnClickListener(this);
	}
	
	/**
	 * Does nothing when the user item has no user yet, which leaves the views as they were.
	 */
	private void updateAccordingToUser() {
		Gson_User user = mItem_User.getUser();
		if (user != null) {
			// The total is derived and not stored: 120.5 available plus 30 frozen is shown as
			// 150.50. Formatting uses the default locale.
			double total = user.balance_available + user.balance_freezed;
			mTextBalanceTotal.setText(String.format("%.2f", total));
			
			String freezed = String.format("%.2f", user.balance_freezed);
			mTextBalanceFreezed.setText(String.format(getString(R.string.balance_freezed), freezed));
			
			String available = String.format("%.2f", user.balance_available);
			mTextBalanceAvailable.setText(String.format(getString(R.string.balance_available), available));
			// The cumulative cash-out total is written with %d into a fixed label rather than a
			// string resource.
			mTextBalanceCashed.setText(String.format("提现（累计提现%d元）", user.pay_total));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.button_refresh:
		    switchTo(ASTATUS_LOADING);
		    mItem_User.updateUserInfo();
		    break;
		case R.id.text_cash:
		    // The threshold is inclusive: 99.99 available shows the toast, and 100.00 opens
		    // ActivityBalanceCash.
		    if (mItem_User.getUser().balance_available < 100) {
		        Toast.makeText(this, R.string.msg_balance_cash_unenough_100, Toast.LENGTH_LONG).show();
		    } else {
                Intent intent = new Intent();
                intent.setClass(this, ActivityBalanceCash.class);
                startActivity(intent);
		    }
			break;
		case R.id.text_history:
		    {
		        Intent intent = new Intent();
		        intent.setClass(this, ActivityBalanceHistory.class);
		        startActivity(intent);
		    }
			break;
		default:
			break;
		}
	}

	/**
	 * Any item error shows the error view; the item type is not checked.
	 */
	@Override
	public void onItemError(IItem item, ErrorNO err) {
	    switchTo(ASTATUS_ERROR);
	}
	
    @Override
    public void onUserLoggedOn() {
    }

    @Override
    public void onUserLoggedFailed(String reason) {
    }

    @Override
    public void onUserLoggedOff() {
    }

    @Override
    public void onUpdateOK() {
    }

    @Override
    public void onUpdateFailed() {
    }

    @Override
    public void onResetOK() {
    }

    @Override
    public void onResetFailed(String reason) {
    }

    @Override
    public void onVeriCodeGot(int valid_period) {
    }

    @Override
    public void onVeriCodePass() {
    }

    @Override
    public void onVeriCodeFailed() {
    }

    /**
     * Also fires after a pull or a button refresh.
     */
    @Override
    public void onUserInfoUpdated(boolean success) {
        Utils.Log.d("ActivityBalance onUserInfoUpdated success:"+success);
        // Ends the pull animation in both branches, so a failed refresh does not leave the header
        // spinning.
        mPullRefreshScrollView.onRefreshComplete();
        if (success) {
            switchTo(ASTATUS_CONTENT);
            updateAccordingToUser();
        } else {
            switchTo(ASTATUS_ERROR);
        }
    }
}
