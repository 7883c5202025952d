/*
 * Collects free-text feedback and submits it through the Item_Others item held by the
 * application's AppModel. onCreate fetches that item and registers this activity as its observer,
 * and onDestroy unregisters it. Pressing send checks the text, shows the progress bar and calls
 * sendFeedback. The result arrives later through onFeedbackSent, onFeedbackFailed or onItemError,
 * and each of these hides the progress bar again.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_Others;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.util.Utils;

public class ActivityFeedback extends Activity implements View.OnClickListener,
															AppConstants,
															Item_Others.Item_OthersObserver{
	
	/**
	 * global
	 */
	private BravarioApplication mApp;
	private AppModel mModel;
	
	/**
	 * data
	 */
	private Item_Others mItem_Others;
	
	
	/**
	 * views
	 */
	private EditText mEditFeedback;
	private View mProgressBar;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (BravarioApplication)getApplicationContext();
		mModel = mApp.getModel();
		// The cast relies on the model returning an Item_Others for ITEM_OTHERS; attaching here is
		// paired with the detach in onDestroy, so callbacks stop once the activity is gone.
		mItem_Others = (Item_Others)mModel.getOrNewItem(IItem.ItemType.ITEM_OTHERS);
		mItem_Others.attach(this);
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
		mItem_Others.detach(this);
		
	}
	
	private void setupViews(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_feedback);
		
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.view_send).setOnClickListener(this);
		((TextView)findViewById(R.id.title_text)).setText(R.string.bar_feedback_title);
		
		mEditFeedback = (EditText)findViewById(R.id.edit_feedback);
		mProgressBar = findViewById(R.id.progress_bar);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_back:
			finish();
			break;
		case R.id.view_send:
			String feedback = mEditFeedback.getText().toString();
			// Length is counted after trimming, so surrounding spaces do not count: "  hello world
			// " trims to 11 characters and is rejected, while 12 non-blank characters pass.
			if(feedback.trim().length() < 12){
				Toast.makeText(this, R.string.msg_feedback_not_enough, Toast.LENGTH_SHORT).show();
			}else{
				mProgressBar.setVisibility(View.VISIBLE);
				// Phone stays empty unless the user is logged on now or was logged on before, so
				// feedback is still sent without a known user, with an empty phone.
				String phone = "";
				Item_User user = (Item_User)mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
				if(user.isLoggedOn() || user.wasLoggedOn()){
					phone = user.getUserPhone();
				}
				mItem_Others.sendFeedback(phone, feedback);
			}
			break;
		default:
			break;
			
		}
		
	}

	/**
	 * Only the feedback callbacks matter here; the OTA and coupon notifications of the same
	 * observer interface are ignored.
	 */
	@Override
	public void onOTAUpgradable(boolean byUser) {
		//empty method
	}

	@Override
	public void onOTANoUpgradable(boolean byUser) {
		//empty method
	}

	@Override
	public void onCouponListGot(int cursor) {
		//empty method
	}

	@Override
	public void onCouponAddedOK() {
		//empty method
	}

	@Override
	public void onCouponAddedFailed(String reason) {
		//empty method
	}

	@Override
	public void onFeedbackSent() {
		Utils.Log.d("ActivityFeedback onFeedbackSent");
		mProgressBar.setVisibility(View.GONE);
		Toast.makeText(this, R.string.msg_feedback_been_sent, Toast.LENGTH_SHORT).show();
		// The screen closes only on success; on failure it stays open with the typed text intact,
		// so the user can send again.
		finish();
	}

	@Override
	public void onFeedbackFailed(String reason) {
		Utils.Log.d("ActivityFeedback onFeedbackFailed");
		mProgressBar.setVisibility(View.GONE);
		Utils.ErrHandler.toastErrMsg(this, reason);
	}
	
	@Override
	public void onItemError(IItem item, AppConstants.ErrorNO err) {
		Utils.Log.d("ActivityFeedback onItemError err:" + err);
		// Errors from other item types that reach this observer are only logged, and the progress
		// bar is left as it is.
		if(item instanceof Item_Others){
			Utils.ErrHandler.toastErrMsg(this, err);
			mProgressBar.setVisibility(View.GONE);
		}
		
	}


}
