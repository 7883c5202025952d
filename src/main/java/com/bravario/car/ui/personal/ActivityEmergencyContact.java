/*
 * Lets the user set an emergency contact number by first having a verification code sent to that
 * number and then confirming it. Clicks send fetchVeriCode or authVeriCode through the shared
 * UserAction, and each result comes back asynchronously in onSuccess or onFailure, matched by the
 * operation string passed with the request. A successful code check chains into
 * updateEmergencyContacts, and that step's success closes the screen. After a code is sent,
 * mHandler and runnable run a 60-second countdown during which the resend link takes no clicks.
 */
package com.bravario.car.ui.personal;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.ui.BaseActivity;

public class ActivityEmergencyContact extends BaseActivity implements
		View.OnClickListener, ActionListener {
	private RelativeLayout lytBack;
	private TextView txtTitle;
	private TextView txtCouponMsg;
	private EditText editPhone;
	private EditText editVerifyCode;
	private TextView txtGetVerifyCode;
	private Button btnSave;

	/**
	 * Shared action object that this activity attaches to in onCreate and detaches from in
	 * onDestroy, so request results reach this screen only while it exists.
	 */
	private UserAction mUserAction;
	private Handler mHandler;
	/**
	 * Seconds left before the resend link works again; set to 60 when a code is sent and lowered
	 * by one on each runnable tick.
	 */
	private int mVerifyCodeInterval;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHead(R.layout.head_base);
		setContent(R.layout.activity_emergency_contact);

		mUserAction = (UserAction) mAppModel
				.getAction(AppModel.ActionType.UserAction);
		mUserAction.attach(this);
		mHandler = new Handler();
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUserAction.detach(this);
	}

	private void initView() {
		lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
		lytBack.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(R.string.emergency_contact);

		txtCouponMsg = (TextView) findViewById(R.id.txt_coupon_msg);
		editPhone = (EditText) findViewById(R.id.edit_phone_number);
		// An already stored contact is prefilled and the coupon message is hidden; with no stored
		// contact the message stays visible and the field stays empty.
		if (!TextUtils.isEmpty(mUserAction.getUser().getEmergency())) {
			txtCouponMsg.setVisibility(View.GONE);
			editPhone.setText(mUserAction.getUser().getEmergency());
		}
		editVerifyCode = (EditText) findViewById(R.id.edit_verify_code);
		txtGetVerifyCode = (TextView) findViewById(R.id.txt_get_verify_code);
		txtGetVerifyCode.setOnClickListener(this);
		btnSave = (Button) findViewById(R.id.btn_save);
		btnSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lyt_back:
			finish();
			break;
		case R.id.txt_get_verify_code:
			String phoneStr = editPhone.getText().toString();
			phoneStr = phoneStr.trim();
			// Only the length of the trimmed text is checked, so a 10-character entry is rejected
			// while any 11 or more characters pass.
			if (phoneStr.length() < 11) {
				editPhone.requestFocus();
				Toast.makeText(this, R.string.error_msg_phone, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// The contact must differ from the user's own phone as held by UserAction.
			if (phoneStr.equals(mUserAction.getPhone())) {
				editPhone.requestFocus();
				Toast.makeText(this, R.string.error_msg_emergency_contacts_and_phone_is_same,
						Toast.LENGTH_SHORT).show();
				return;
			}
			showProgress();
			// The tag string is what onSuccess and onFailure compare to tell which request
			// finished.
			mUserAction.fetchVeriCode(phoneStr, "UserAction_fetchVeriCode");
			break;
		case R.id.btn_save:
			String contactsStr = editPhone.getText().toString();
			contactsStr = contactsStr.trim();
			String verifyCode = editVerifyCode.getText().toString();
			verifyCode = verifyCode.trim();
			if (contactsStr.length() < 11) {
				editPhone.requestFocus();
				Toast.makeText(this, R.string.error_msg_phone, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (TextUtils.isEmpty(verifyCode)) {
				editVerifyCode.requestFocus();
				Toast.makeText(this, R.string.please_input_verify_code,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The progress indicator stays up across both the code check and the contact update,
			// and is dismissed only when the update succeeds or any step fails.
			showProgress();
			mUserAction.authVeriCode(contactsStr, verifyCode, "UserAction_authVeriCode");
			break;
		default:
			break;
		}
	}

	@Override
	public void onSuccess(String operation) {
		// A successful code check does not dismiss progress; it immediately starts
		// updateEmergencyContacts, whose own result ends the flow.
		if ("UserAction_fetchVeriCode".equals(operation)) {
			// 验证码发送S
			dismissProgress();
			Toast.makeText(this, R.string.verify_code_sent, Toast.LENGTH_SHORT)
					.show();
			txtGetVerifyCode.setTextColor(getResources().getColor(
					R.color.text_color));
			// Removing the listener blocks resends until runnable reattaches it at zero.
			txtGetVerifyCode.setOnClickListener(null);
			mVerifyCodeInterval = 60;
			txtGetVerifyCode.setText("(" + mVerifyCodeInterval + "S)");
			// The label reads "(60S)" at once, and the first tick comes one second later.
			mHandler.postDelayed(runnable, 1000);
		} else if ("UserAction_authVeriCode".equals(operation)) {
			// 验证码验证S
			mUserAction.updateEmergencyContacts(editPhone.getText().toString(),
					"UserAction_updateEmergencyContacts");
		} else if ("UserAction_updateEmergencyContacts"
				.equals(operation)) {
			// 更新紧急联系人S
			dismissProgress();
			Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT)
					.show();
			finish();
		}
	}

	/**
	 * Every failing step dismisses progress and shows the server's reason, leaving the typed
	 * fields intact for a retry.
	 */
	@Override
	public void onFailure(String operation, int errCode, String reason) {
		if ("UserAction_fetchVeriCode".equals(operation)) {
			// 验证码发送F
			dismissProgress();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		} else if ("UserAction_authVeriCode".equals(operation)) {
			// 验证码验证F
			dismissProgress();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		} else if ("UserAction_updateEmergencyContacts"
				.equals(operation)) {
			// 更新紧急联系人F
			dismissProgress();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Decrements before checking: from 60 the label shows 59 down to 1 over 59 ticks, and on the
	 * 60th tick the count hits 0, so the link gets its color, listener and reget text back about
	 * 60 seconds after the send.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			mVerifyCodeInterval--;
			if (mVerifyCodeInterval > 0) {
				txtGetVerifyCode.setText("(" + mVerifyCodeInterval + "S)");
				mHandler.postDelayed(this, 1000);
			} else {
				txtGetVerifyCode.setTextColor(getResources().getColor(
						R.color.text_color_blue_pressed));
				txtGetVerifyCode.setOnClickListener(ActivityEmergencyContact.this);
				txtGetVerifyCode.setText(R.string.vericode_reget);
			}
		}
	};
}
