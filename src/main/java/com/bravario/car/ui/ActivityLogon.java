/*
 * Signs the user in with a phone number and password, and closes when the shared user model
 * reports success. onCreate registers this activity as an Item_User observer and onDestroy
 * detaches it, so callbacks arrive only while the activity exists. onClick checks the input,
 * hashes the password, shows a blocking spinner and calls logon. The outcome arrives through
 * onUserLoggedOn, onUserLoggedFailed or onItemError. Register and forgot-password open their own
 * screens with the typed phone passed along in a bundle.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import com.bravario.car.model.item.Item_User;
import com.bravario.car.util.Utils;

public class ActivityLogon extends Activity implements View.OnClickListener,
		Item_User.Item_UserObserver, AppConstants {

	private BravarioApplication mApp;
	private AppModel mModel;

	private Item_User mItem_User;

	private EditText mEditPhone;
	private EditText mEditPassword;
	/**
	 * Created by popupProgress on first use and then reused; only the failure paths dismiss it.
	 */
	private ProgressDialog mDialogProgress;

	/**
	 * Read from the launching intent's bundle, and null when the intent carries none.
	 */
	private String mLogonForWhat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();

		mItem_User = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		mItem_User.attach(this);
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
		mItem_User.detach(this);
	}

	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_logon);

		mEditPhone = (EditText) findViewById(R.id.edit_phone_number);
		mEditPassword = (EditText) findViewById(R.id.edit_password);
		// Prefills the phone number that the user model already holds.
		mEditPhone.setText(mItem_User.getUserPhone());

		findViewById(R.id.title_back).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.title_logon);

		findViewById(R.id.view_register).setOnClickListener(this);
		findViewById(R.id.view_forgot_password).setOnClickListener(this);
		findViewById(R.id.view_logon).setOnClickListener(this);

		mLogonForWhat = null;
		Bundle bundle = getIntent().getBundleExtra(
				"bundle_extra_activity");
		if (bundle != null) {
			mLogonForWhat = bundle.getString("logon_for_what_key");
		}
		Utils.Log.d("ActivityLogon setupView bundle:" + bundle
				+ ", mLogonForWhat:" + mLogonForWhat);
	}

	/**
	 * The dialog cannot be cancelled, so the spinner stays until a failure callback dismisses it
	 * or success finishes the activity.
	 */
	private void popupProgress(String text) {
		if (mDialogProgress == null) {
			mDialogProgress = new ProgressDialog(this);
			mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialogProgress.setCancelable(false);
		}
		mDialogProgress.setMessage(text);
		mDialogProgress.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back: {
			finish();
		}
			break;
		case R.id.view_forgot_password: {
			Intent i = new Intent();
			i.setClass(this, ActivityForgotPassword.class);
			// An empty phone field sends no bundle at all, so the next screen finds no key.
			if (mEditPhone.getText().toString().length() > 0) {
				Bundle bundle = new Bundle();
				bundle.putString("reset_password_for_which_key", mEditPhone
						.getText().toString());
				i.putExtra("bundle_extra_activity", bundle);
			}
			startActivity(i);
		}
			break;
		case R.id.view_register: {
			Intent i = new Intent();
			i.setClass(this, ActivityRegister.class);
			if (mEditPhone.getText().toString().length() > 0) {
				Bundle bundle = new Bundle();
				bundle.putString("register_for_which_key", mEditPhone.getText()
						.toString());
				i.putExtra("bundle_extra_activity", bundle);
			}
			startActivity(i);
		}
			break;
		case R.id.view_logon: {
			String phone = mEditPhone.getText().toString();
			String password = mEditPassword.getText().toString();
			// Only length is checked: the phone needs at least 11 characters and the password at
			// least 6. break leaves the switch without calling logon.
			if (phone.length() < 11) {
				Toast.makeText(this, R.string.error_msg_phone,
						Toast.LENGTH_SHORT).show();
				break;
			} else if (password.length() < 6) {
				Toast.makeText(this, R.string.error_msg_password,
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Only the Utils.MD5 digest string is passed to logon, never the typed password.
			String pwd = Utils.MD5.MD5String(password);
			popupProgress(getString(R.string.msg_user_authenticating));
			mItem_User.logon(phone, pwd);
		}
			break;
		default:
			break;
		}
	}

	// Interface Item_User.Item_UserObserver.
	@Override
	public void onUserLoggedOn() {
		// On success the activity closes, and the caller comes back into view.
		Utils.Log.d("ActivityLogon onUserLoggedOn");
		finish();

		if (mLogonForWhat != null) {
			if (mLogonForWhat.equals("activitybalance")) {

			} else if (mLogonForWhat.equals("activitycoupon")) {

			} else if (mLogonForWhat.equals("activityfavorite")) {

			} else if (mLogonForWhat.equals("activitycomment")) {

			}
		}
	}

	@Override
	public void onUserLoggedFailed(String reason) {
		Utils.Log.d("ActivityLogon onUserLoggedFailed");
		// The null check covers a failure that arrives when no spinner was ever shown.
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		Utils.ErrHandler.toastErrMsg(this, reason);
	}

	@Override
	public void onUserLoggedOff() {
		Utils.Log.d("ActivityLogon onUserLoggedOff");
	}

	/**
	 * The remaining observer callbacks belong to other user flows and do nothing here.
	 */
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

	@Override
	public void onUpdateOK() {
	}

	@Override
	public void onUpdateFailed() {
	}

	@Override
	public void onUserInfoUpdated(boolean updated) {
	}

	/**
	 * Errors from other items are ignored, so only user-model errors close the spinner and show a
	 * toast.
	 */
	@Override
	public void onItemError(IItem item, AppConstants.ErrorNO err) {
		Utils.Log.d("ActivityLogon onItemError err:" + err);
		if (item instanceof Item_User) {
			if (mDialogProgress != null) {
				mDialogProgress.dismiss();
			}
			Utils.ErrHandler.toastErrMsg(this, err);
		}
	}

}
