/*
 * Lets the owner edit the car's free-text description and submit it through the shared car item.
 * onCreate registers as an observer of the car item and prepares an empty change record, and
 * setupViews preloads the current description. Save compares the edited text with the stored one,
 * fills in the car number and owner phone, shows a blocking progress dialog and asks the car item
 * to update. The observer callbacks then dismiss the dialog and either close the screen on success
 * or show the error.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.model.item.gson.Gson_MyCarOrderBadge;
import com.bravario.car.util.Utils;

public class ActivityMyCarDesc extends Activity 
		 implements View.OnClickListener, AppConstants, Item_MyCar.Item_MyCarObserver {
	
	private BravarioApplication mApp;
	private AppModel mModel;
	private Item_MyCar mItem_MyCar;
	
	/**
	 * Change record sent on save; only description, car number and owner phone are filled.
	 */
	private Gson_MyCar mGson_MyCarChanged;
	private EditText mEditDesc;
	protected ProgressDialog mDialogProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		mItem_MyCar = (Item_MyCar) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
		mItem_MyCar.attach(this);
		// Created once per activity, so a retry after a failed save reuses the same record with
		// fresh values.
		mGson_MyCarChanged = new Gson_MyCar();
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
		mItem_MyCar.detach(this);
	}
	
	private void setupViews(Bundle savedInstanceState) {
    	setContentView(R.layout.activity_mycar_desc);
    	
    	findViewById(R.id.title_back).setOnClickListener(this);
    	findViewById(R.id.view_save).setOnClickListener(this);
		
		TextView textView = (TextView) findViewById(R.id.title_text);
		textView.setText(R.string.mycar_desc_title);

		mEditDesc = (EditText) findViewById(R.id.edit_desc);
		// Only a non-empty stored description is copied in; otherwise the edit field keeps the
		// layout's default.
		if (mItem_MyCar.mGson_MyCar != null 
				&& mItem_MyCar.mGson_MyCar.description != null
				&& mItem_MyCar.mGson_MyCar.description.length() > 0)
			mEditDesc.setText(mItem_MyCar.mGson_MyCar.description);
	}
    
    /**
     * Creates one dialog on first use and reuses it; it is not cancelable, so the user stays on
     * the screen until a callback dismisses it.
     */
    protected void popupProgress(String msg) {
    	if (mDialogProgress == null) {
    		mDialogProgress = new ProgressDialog(this);
    		mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		mDialogProgress.setCancelable(false);
    		
    	}
    	mDialogProgress.setMessage(msg);
        mDialogProgress.show();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.view_save:
			mGson_MyCarChanged.description = mEditDesc.getText().toString();
			// Unchanged text only shows a toast and sends no request.
			if (mGson_MyCarChanged.description.equals(mItem_MyCar.mGson_MyCar.description)) {
				Toast.makeText(this, R.string.msg_mycar_basic_not_changed, Toast.LENGTH_SHORT).show();
				break;
			}
			// Identifying fields are filled just before sending so the update targets the current
			// car and owner.
			mGson_MyCarChanged.car_no = mItem_MyCar.getMyCarNo();
			
			Item_User user = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
			mGson_MyCarChanged.owner_phone = user.getUserPhone();
			
			popupProgress(getString(R.string.msg_submitting_info));
			mItem_MyCar.updateMyCar(mGson_MyCarChanged);
			break;
			
		}
	}

	
	/****************************** 以下为item view need to implement against items ************************/
	@Override
	public void onMyCarTimeListOK() {
		
	}

	@Override
	public void onMyCarTimeListFailed(String reason) {
		
	}
	
	@Override
	public void onMyCarOrderBadgeOK(Gson_MyCarOrderBadge gson) {
		
	}

	@Override
	public void onMyCarOrderBadgeFailed(String reason) {
		
	}
	
	@Override
	public void onMyCarUpdateOK(boolean isAdd) {
		Utils.Log.d("ActivityMyCarDesc onMyCarUpdateOK...");
		// On success the dialog closes, a toast confirms and the screen finishes.
		mDialogProgress.dismiss();
		Toast.makeText(this, R.string.msg_submit_info_ok, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onMyCarUpdateFailed(String reason) {
		Utils.Log.d("ActivityMyCarDesc onMyCarUpdateFailed...");
		mDialogProgress.dismiss();
		// On failure the screen stays open with the edited text, so the user can press save again.
		Utils.ErrHandler.toastErrMsg(this, reason);
	}

	@Override
	public void onCoverUpdated() {
        
	}

	@Override
	public void onItemError(IItem item, ErrorNO err) {
		Utils.Log.d("ActivityMyCarDesc onItemError err:"+err);
		// Only errors from the car item are shown; the null check covers errors that arrive before
		// any save has created the dialog.
		if (item instanceof Item_MyCar) {
			Utils.ErrHandler.toastErrMsg(this, err);
			if (mDialogProgress != null)
				mDialogProgress.dismiss();
		}
	}

}
