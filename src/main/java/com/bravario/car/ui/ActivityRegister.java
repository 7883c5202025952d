/*
 * Runs phone-number registration as three screens in one layout: enter a phone number and accept
 * the agreement, enter the texted verification code and an optional invite code, then set a
 * password. Each button checks its input, shows a blocking progress dialog and calls the shared
 * user item. The item's observer callbacks dismiss the dialog and advance mStep through
 * moveToStep. A main-thread Handler counts down sixty seconds before a new code may be requested.
 * A logon callback closes the screen, and onDestroy detaches the observer and cancels any pending
 * countdown tick.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

import java.util.Locale;

public class ActivityRegister extends Activity implements View.OnClickListener, Item_User.Item_UserObserver, AppConstants
{
	/**
	 * Only the frame matching the current step is visible at any time.
	 */
	private static final int STEP_INPUT_PHONE 		= 0;
	private static final int STEP_INPUT_CODE  		= 1;
	private static final int STEP_INPUT_PASSWORD	= 2;
	/**
	 * Message code for the one-second countdown tick.
	 */
	private static final int MSG_VERICODE_PULSE	    = 0;
	/**
	 * The flow starts at the phone step, so setupViews draws it directly: moveToStep would return
	 * early for an unchanged step.
	 */
	private int mStep = STEP_INPUT_PHONE;
	private BravarioApplication mApp;
	private AppModel mModel;
	private Item_User mItem_User;
	private ProgressDialog mDialogProgress;
	private Handler mHandler;
	
	//Step 1:
	private ViewGroup mFrameStepPhone;
	private EditText mEditPhone;
	private CheckBox mCheckBoxAgreement;

	//Step 2:
	private ViewGroup mFrameStepCode;
	private EditText mEditCode;
	private EditText mEditInviteCode;
	private TextView mViewSentPhone;
	private TextView mViewReget;
	
	//Step3:
	private ViewGroup mFrameStepPassword;
	private EditText mEditPasswordNew;
	private EditText mEditPasswordConfirmed;
	
	//for verification flow.
	private String mPhone;
	/**
	 * mCode holds the last code sent for checking and is reused by register in the password step.
	 */
	private String mCode;
	/**
	 * Seconds left before the re-get view is enabled again.
	 */
	private int mPulseCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        mApp = ((BravarioApplication)this.getApplicationContext());
        mModel = mApp.getModel();
        mItem_User = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
        mItem_User.attach(this);

        // Created in onCreate on the main thread, so ticks run there and may touch views. Each
        // tick decrements the count and reposts itself one second later until it reaches zero; for
        // example, 60 set in onVeriCodeGot reaches 0 after sixty ticks, and then the re-get view
        // is enabled.
        mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case MSG_VERICODE_PULSE:
					--mPulseCount;
					
					if(mPulseCount == 0) {
						mViewReget.setEnabled(true);
						mViewReget.setText(getString(R.string.vericode_reget));
					} else {
						mViewReget.setText("(" + mPulseCount + "S) " + getString(R.string.vericode_reget));

						//Send the next pulse message.
						Message pulseMessage = mHandler.obtainMessage(MSG_VERICODE_PULSE); 
						mHandler.sendMessageDelayed(pulseMessage, 1000);
					}
					break;
				default:
					break;
				}
			}
        };
        
		this.setupViews(savedInstanceState);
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
		// Drops any queued tick so the countdown stops updating views once the activity is gone.
		mHandler.removeMessages(MSG_VERICODE_PULSE);
	}


	private void moveToStep(int step) {
		// A call with the current step returns without redrawing.
		if(mStep != step) {
			mStep = step;
		} else {
			return;
		}
		
		this.updateAccordingToStep();
	}

	//TO adjust layout visibility with current step.
	private void updateAccordingToStep() {
		if(mStep == STEP_INPUT_PHONE) {
			mFrameStepPhone.setVisibility(View.VISIBLE);
			mFrameStepCode.setVisibility(View.GONE);
			mFrameStepPassword.setVisibility(View.GONE);
			// Each visit to the phone step pre-checks the agreement box.
			mCheckBoxAgreement.setChecked(true);
			TextView textStepDesc = (TextView) findViewById(R.id.text_step_desc);
			textStepDesc.setText("第一步：填写手机号");
		} else if(mStep == STEP_INPUT_CODE) {
			mFrameStepPhone.setVisibility(View.GONE);
			mFrameStepPassword.setVisibility(View.GONE);
			mFrameStepCode.setVisibility(View.VISIBLE);
			TextView textStepDesc = (TextView) findViewById(R.id.text_step_desc);
			textStepDesc.setText("第二步：输入验证码");
			mViewSentPhone.setText(mPhone);
		} else if(mStep == STEP_INPUT_PASSWORD) {
			mFrameStepPhone.setVisibility(View.GONE);
			mFrameStepPassword.setVisibility(View.VISIBLE);
			mFrameStepCode.setVisibility(View.GONE);
			TextView textStepDesc = (TextView) findViewById(R.id.text_step_desc);
			textStepDesc.setText("第三步：设置密码");
		}
	}
	
	private void setupViews(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_register_steps);

		//global views
		mFrameStepPhone = (ViewGroup) findViewById(R.id.frame_step_input_phone);
		mFrameStepCode = (ViewGroup) findViewById(R.id.frame_step_input_code);
		mFrameStepPassword = (ViewGroup) findViewById(R.id.frame_step_set_password);
		((TextView)findViewById(R.id.title_text)).setText(R.string.title_register);
		findViewById(R.id.title_back).setOnClickListener(this);
		
		//Step 1
		mEditPhone = (EditText) mFrameStepPhone.findViewById(R.id.edit_phone_number);
		mCheckBoxAgreement = (CheckBox) mFrameStepPhone.findViewById(R.id.checkbox_agreement);
		mFrameStepPhone.findViewById(R.id.bar_checkbox_agreement).setOnClickListener(this);
		mFrameStepPhone.findViewById(R.id.view_agreement_text).setOnClickListener(this);
		mFrameStepPhone.findViewById(R.id.view_next_step).setOnClickListener(this);
		
		//Step 2
		mEditCode = (EditText) mFrameStepCode.findViewById(R.id.edit_code);
		mViewReget = (TextView) mFrameStepCode.findViewById(R.id.text_reget);
		mViewReget.setOnClickListener(this);
		mEditInviteCode = (EditText) mFrameStepCode.findViewById(R.id.edit_invite_code);
		mFrameStepCode.findViewById(R.id.view_code_next_step).setOnClickListener(this);
		mViewSentPhone = (TextView) mFrameStepCode.findViewById(R.id.text_sent_phone);
		
		//Step 3
		mEditPasswordNew = (EditText) mFrameStepPassword.findViewById(R.id.edit_new_password);
		mEditPasswordConfirmed = (EditText) mFrameStepPassword.findViewById(R.id.edit_confirm_password);
		mFrameStepPassword.findViewById(R.id.view_submit_password).setOnClickListener(this);
		
		this.updateAccordingToStep();
		
		// Optional extra that pre-fills the phone field; a missing bundle or key leaves the field
		// empty.
		Bundle bundle = getIntent().getBundleExtra("bundle_extra_activity");
		if(null != bundle) {
			String registrationFor = bundle.getString("register_for_which_key");
			if(null != registrationFor) {
				mEditPhone.setText(registrationFor);
			}
		}
		
		Utils.Log.d("ActivityRegister setupView bundle:" + bundle);

	}
	
	/**
	 * One dialog is created on first use and reused, with only its message changing. It cannot be
	 * cancelled, so it stays up until a callback dismisses it.
	 */
	private void popupProgress(String msg) {
		if(null == mDialogProgress) {
			mDialogProgress = new ProgressDialog(this);
			mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialogProgress.setCancelable(false);
		}
		mDialogProgress.setMessage(msg);
		mDialogProgress.show();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.view_next_step:
		{
			String phone = mEditPhone.getText().toString();
			// Only the length is checked: fewer than 11 characters is rejected, and longer input
			// passes.
			if(phone.length() < 11) {
				Toast.makeText(this, R.string.error_msg_phone, Toast.LENGTH_SHORT).show();
				break;
			}
			
			if(!mCheckBoxAgreement.isChecked()) {
				Toast.makeText(this, R.string.msg_register_agreement, Toast.LENGTH_SHORT).show();
				break;
			}
			
			// The phone is stored only after it passes both checks; later steps resend codes and
			// register with this value, not the field.
			mPhone = phone;

			this.popupProgress(getString(R.string.msg_vericode_fetching));
			mItem_User.fetchVeriCode(phone);
			
			break;
		}
			
		case R.id.view_submit_password:
		{
			String inviteCode = mEditInviteCode.getText().toString().trim();
			String newPassword = mEditPasswordNew.getText().toString();
			String confirmPassword = mEditPasswordConfirmed.getText().toString();

			// The invite code field is on the code step but is read here at submit. Blank input is
			// sent as null; otherwise it is uppercased with the default locale.
			if(inviteCode.length() > 0) {
				inviteCode = inviteCode.toUpperCase(Locale.getDefault());
			} else {
				inviteCode = null;
			}
			
			// Length is checked before the match, so a short pair gets the password error rather
			// than the mismatch message.
			if(newPassword.length() < 6) {
				Toast.makeText(this, R.string.error_msg_password, Toast.LENGTH_SHORT).show();
				break;
			}
			
			if(newPassword.equals(confirmPassword)) {
				this.popupProgress(getString(R.string.msg_passowrd_submitting));
				
				// Only the MD5 digest of the password is passed on, together with the phone and
				// code stored in earlier steps.
				String passwordMD5 = Utils.MD5.MD5String(newPassword);
				mItem_User.register(mPhone, passwordMD5, mCode, inviteCode);
			} else {
				Toast.makeText(this, R.string.msg_mismatch_password, Toast.LENGTH_SHORT).show();
			}
			
			break;
		}
		case R.id.bar_checkbox_agreement:
			mCheckBoxAgreement.setChecked(!mCheckBoxAgreement.isChecked());
			break;
		case R.id.view_agreement_text:
			ActivityWebView.launchActivityAgreement(this);
			break;
		case R.id.text_reget:
			this.popupProgress(getString(R.string.msg_vericode_fetching));
			// The view is disabled while the countdown runs, so this resend is reachable only
			// after the countdown reaches zero.
			mItem_User.fetchVeriCode(mPhone);
			break;
		case R.id.view_code_next_step:
		{
			String code = mEditCode.getText().toString();
			Utils.Log.d("ActivityRegister onClick phone:" + mPhone);
			// Only an empty code is rejected here; whether it is correct comes back through
			// onVeriCodePass or onVeriCodeFailed.
			if(code.length() == 0) {
				Toast.makeText(this, R.string.edit_hint_code, Toast.LENGTH_SHORT).show();
				break;
			}
			
			this.popupProgress(getString(R.string.msg_vericode_authenticating));
			mCode = code;
			mItem_User.authVeriCode(mPhone, mCode);
			
			break;
		}
		default:
			break;
		}
	}


	@Override
	public void onUserLoggedOn() {
		Utils.Log.d("ActivityRegister onUserLoggedOn");
		if(null != mDialogProgress) {mDialogProgress.dismiss();}
		Toast.makeText(this, R.string.msg_logon_success, Toast.LENGTH_SHORT).show();
		finish();
	}


	@Override
	public void onUserLoggedFailed(String reason) {
		Utils.Log.d("ActivityRegister onUserLoggedFailed");
		if(null != mDialogProgress) {mDialogProgress.dismiss();}
		Toast.makeText(this, R.string.msg_logon_failed, Toast.LENGTH_SHORT).show();
	}


	@Override
	public void onUserLoggedOff() {
		Utils.Log.d("ActivityRegister onUserLoggedOff");
	}


	@Override
	public void onResetOK() {
	}


	@Override
	public void onResetFailed(String reason) {
	}


	@Override
	public void onVeriCodeGot(int valid_period) {
		Utils.Log.d("ActivityRegister onVeriCodeGot valid_period:" + valid_period);
		mDialogProgress.dismiss();
		moveToStep(STEP_INPUT_CODE);
		
		//Set the re-get view to disabled status and set the pulse count to 60.
		//Disable the button.
		mViewReget.setEnabled(false);
		mPulseCount = 60;
		mViewReget.setText("(" + mPulseCount + "S) " + getString(R.string.vericode_reget));

		//Send the first pulse message.
		Message message = mHandler.obtainMessage(MSG_VERICODE_PULSE); 
		mHandler.sendMessageDelayed(message, 1000);
	}


	@Override
	public void onVeriCodePass() {
		Utils.Log.d("ActivityRegister onVeriCodePass");
		mDialogProgress.dismiss();
		// Advances to the password step; the code stays in mCode for register.
		moveToStep(STEP_INPUT_PASSWORD);
	}


	@Override
	public void onVeriCodeFailed() {		
		Utils.Log.d("ActivityRegister onVeriCodeFailed");
		mDialogProgress.dismiss();
		// The code step stays shown, so the user can retry or wait for the countdown to request a
		// new code.
		Toast.makeText(this, R.string.msg_vericode_auth_failed, Toast.LENGTH_SHORT).show();
	}


	@Override
	public void onUpdateOK() {
		Utils.Log.d("ActivityRegister onUpdateOK");
	}


	@Override
	public void onUpdateFailed() {
		Utils.Log.d("ActivityRegister onUpdateFailed");
	}


	@Override
	public void onUserInfoUpdated(boolean success) {
	}

	@Override
	public void onItemError(IItem item, ErrorNO err) {
		// Errors from other items are ignored. For the user item the dialog is closed so the
		// screen is usable again, and the step does not change.
		Utils.Log.d("ActivityMyCarPrice onItemError err:" + err);
		if(item instanceof Item_User) {
			Utils.ErrHandler.toastErrMsg(this, err);
			if(null != mDialogProgress) {mDialogProgress.dismiss();}
		}
	}
}
