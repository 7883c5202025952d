/*
 * Lets the user edit the car's free-text how_get field and submit the change. onCreate takes the
 * shared MyCarAction from the application model and registers this activity as its listener, and
 * onDestroy removes it again. Saving copies the new text, the car number and the owner's phone
 * into a separate bean, shows a modal spinner and calls updateMyCar with an operation tag.
 * onSuccess and onFailure react only to that same tag: they dismiss the spinner, then either
 * finish with a confirmation or show the failure reason.
 */
package com.bravario.car.ui.mycar;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.BravarioApplication;
import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.ui.BActivity;

public class ActivityMyCarHowGet extends BActivity 
									  implements View.OnClickListener, AppConstants, ActionListener {
	
	private BravarioApplication mApp;
	private AppModel mModel;
	
	private MyCarAction mMyCarAction;
	/**
	 * Change set passed to updateMyCar; created once in onCreate and refilled on every save tap,
	 * so values from an earlier tap stay in it.
	 */
	private MyCarBean mMyCarChanged;

	//Controls
	protected ProgressDialog mDialogProgress;
	private EditText mEditHowGet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		mMyCarAction = (MyCarAction) mModel.getAction(AppModel.ActionType.MyCarAction);
		// Registration is what routes the update result to onSuccess/onFailure below; the detach
		// in onDestroy undoes it.
		mMyCarAction.attach(this);
		
		mMyCarChanged = new MyCarBean();
		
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
		
		mMyCarAction.detach(this);
	}

	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mycar_howget);
		findViewById(R.id.lyt_back).setOnClickListener(this);
		findViewById(R.id.view_save).setOnClickListener(this);
		((TextView) findViewById(R.id.txt_title)).setText(R.string.mycar_howget_title);
		mEditHowGet = (EditText) findViewById(R.id.edit_howget);
		// The field is prefilled only when stored text exists; a null or empty how_get leaves the
		// hint showing.
		if (mMyCarAction.getMyCar().how_get != null && mMyCarAction.getMyCar().how_get.length() > 0) {
			mEditHowGet.setText(mMyCarAction.getMyCar().how_get);
		}
	}

	/**
	 * One spinner dialog is reused and only its message changes. It is not cancelable, so it stays
	 * until onSuccess or onFailure dismisses it.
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
		case R.id.view_save:
			mMyCarChanged.how_get = mEditHowGet.getText().toString();
			// Unchanged text sends no request. For example, stored "Gate B" and unchanged input
			// shows a toast and returns. If the stored value is null, equals is false, so any
			// input, even empty, is submitted.
			if (mMyCarChanged.how_get.equals(mMyCarAction.getMyCar().how_get)) {
				Toast.makeText(this, R.string.msg_mycar_basic_not_changed, Toast.LENGTH_SHORT).show();
				return;
			}
			mMyCarChanged.car_no = mMyCarAction.getMyCarNo();
			UserAction userAction = (UserAction) mModel.getAction(AppModel.ActionType.UserAction);
			mMyCarChanged.owner_phone = userAction.getUser().getPhone();
			popupProgress(getString(R.string.msg_submitting_info));
			// This tag must match the literal checked in onSuccess and onFailure, or the spinner
			// is never dismissed.
			mMyCarAction.updateMyCar(mMyCarChanged, userAction.getUser(), "MyCarAction_updateMyCar");
			break;

		case R.id.lyt_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onSuccess(String operation) {
		// The action is shared, so results for other operations are ignored here.
		if ("MyCarAction_updateMyCar".equals(operation)) {
			mDialogProgress.dismiss();
			Toast.makeText(this, R.string.msg_submit_info_ok, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		if ("MyCarAction_updateMyCar".equals(operation)) {
			mDialogProgress.dismiss();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		}
	}

}
