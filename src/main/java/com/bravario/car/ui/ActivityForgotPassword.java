/*
 * Runs a two-step password reset through the Item_User item held by the application's model. First
 * a verification code is fetched for a phone number and checked, then a new password is submitted
 * together with that code. Both steps share one layout as two frames, whose visibility follows
 * mStep. Each request shows a modal progress dialog and is answered through Item_UserObserver
 * callbacks, which dismiss the dialog. They then either start a 60-second re-request countdown
 * driven by delayed Handler messages, move to the password step, or finish the activity. The
 * observer registration and any pending countdown messages are both cleared in onDestroy.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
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

public class ActivityForgotPassword extends Activity implements 	View.OnClickListener,
																Item_User.Item_UserObserver,
																AppConstants{
	/**
	 * global
	 */
	private BravarioApplication mApp;
	private AppModel mModel;
	
	
	/**
	 * data
	 */
	private Item_User mItem_User;
	private Handler mHandler;
	/**
	 * Starts at STEP_AUTH_VERICODE and changes only through moveToStep.
	 */
	private int mStep = 1;
	
	
	/**
	 * views 
	 */
	private ProgressDialog mDialogProgress;
	private ViewGroup  mFrameAuthVeriCode, mFrameResetPassword;
	private EditText mEditPhone;
	private EditText mEditCode;
	private EditText mEditPasswordNew;
	private EditText mEditPasswordConfirmed;
	private TextView mViewReget;
	
	/**
	 * Message
	 */
	private static final int MSG_REGET_CODE_PULSE = 0;
	
	/**
	 * misc
	 */
	private static final int STEP_AUTH_VERICODE = 1;
	private static final int STEP_RESET_PASSWORD = 2;
	/**
	 * Holds the code the user entered when verification was requested. It is kept for the final
	 * reset call because the code field sits in the first frame, which is hidden in the second
	 * step.
	 */
	private String mCode;
	/**
	 * Seconds left before the re-request link is enabled again; set to 60 in onVeriCodeGot and
	 * decremented by each pulse.
	 */
	private int mPulseCount;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (BravarioApplication)getApplicationContext();
		mModel = mApp.getModel();
		mItem_User = (Item_User)mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		mItem_User.attach(this);
		// Each pulse decrements the counter and reposts itself one second later until the counter
		// reaches zero. Starting from 60, the first pulse shows "(59S)". The 60th pulse reaches
		// zero, re-enables the link and posts nothing more, so the link stays disabled for about
		// 60 seconds.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case MSG_REGET_CODE_PULSE:
					mPulseCount--;
					if(mPulseCount == 0){
						mViewReget.setEnabled(true);
						mViewReget.setText(getString(R.string.vericode_reget));
					}else{
						mViewReget.setText("(" + mPulseCount + "S) " + getString(R.string.vericode_reget));
						Message pulse_msg = mHandler.obtainMessage(MSG_REGET_CODE_PULSE);
						mHandler.sendMessageDelayed(pulse_msg, 1000);
					}
					break;
				default:
					break;
				}
			}
		};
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
		// Drops any queued pulse so the handler does not keep updating views of a destroyed
		// activity.
		mHandler.removeMessages(MSG_REGET_CODE_PULSE);
	}
	
	private void updateAccordingToStep(){
		if(mStep == STEP_AUTH_VERICODE){
			mFrameAuthVeriCode.setVisibility(View.VISIBLE);
			mFrameResetPassword.setVisibility(View.GONE);
		}else{
			mFrameAuthVeriCode.setVisibility(View.GONE);
			mFrameResetPassword.setVisibility(View.VISIBLE);
		}
	}
	
	private void moveToStep(int step){
		// Frames are switched only on an actual change, so the initial visibility comes from the
		// layout itself, not from updateAccordingToStep.
		if(mStep != step){
			mStep = step;
			updateAccordingToStep();
		}
	}
	
	private void setupViews(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_forgot_password);
		((TextView)findViewById(R.id.title_text)).setText(R.string.title_forgot_password);
		findViewById(R.id.title_back).setOnClickListener(this);
		
		mFrameAuthVeriCode = (ViewGroup)findViewById(R.id.frame_step_get_code);
		mFrameResetPassword = (ViewGroup)findViewById(R.id.frame_step_set_password);
		
		mEditPhone = (EditText)mFrameAuthVeriCode.findViewById(R.id.edit_phone_number);
		mEditCode = (EditText)mFrameAuthVeriCode.findViewById(R.id.edit_code);
		mViewReget = (TextView)mFrameAuthVeriCode.findViewById(R.id.view_get_code);
		mViewReget.setOnClickListener(this);
		mFrameAuthVeriCode.findViewById(R.id.view_next_step).setOnClickListener(this);
		
		mEditPasswordNew = (EditText)mFrameResetPassword.findViewById(R.id.edit_new_password);
		mEditPasswordConfirmed = (EditText)mFrameResetPassword.findViewById(R.id.edit_confirm_password);
		mFrameResetPassword.findViewById(R.id.view_submit_password).setOnClickListener(this);
		
		// A caller may prefill the phone number through a nested bundle; a missing bundle or key
		// leaves the field empty.
		Bundle bundle = getIntent().getBundleExtra("bundle_extra_activity");
		if(bundle != null){
			String phone = bundle.getString("reset_password_for_which_key");
			if(phone != null){
				mEditPhone.setText(phone);
			}
		}
		
		Utils.Log.d("ActivityForgotPassword setupView bundle:" + bundle);
		
	}
	
	private void popupProgress(String text){
		// One dialog is created lazily and reused for every request, with only its message
		// changing. It cannot be cancelled, so it stays up until a callback dismisses it.
		if(mDialogProgress == null){
			mDialogProgress = new ProgressDialog(this);
			mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialogProgress.setCancelable(false);
		}
		mDialogProgress.setMessage(text);
		mDialogProgress.show();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_back:
			finish();
			break;
		case R.id.view_get_code:
			String phone = mEditPhone.getText().toString();
			// Only the length is checked here, not the content: anything of 11 or more characters
			// is sent.
			if(phone.length() < 11 ){
				Toast.makeText(this, R.string.error_msg_phone, Toast.LENGTH_SHORT).show();
			}else{
				String text = getString(R.string.msg_vericode_fetching);
				popupProgress(text);
				mItem_User.fetchVeriCode(phone);
			}
			break;
		case R.id.view_next_step:
			String phone_view_next = mEditPhone.getText().toString();
			String code = mEditCode.getText().toString();
			if(phone_view_next.length() < 11 ){
				Toast.makeText(this, R.string.error_msg_phone, Toast.LENGTH_SHORT).show();
			}else if(code.length() == 0){
				Toast.makeText(this, R.string.edit_hint_code, Toast.LENGTH_SHORT).show();
			}else{
				String text = getString(R.string.msg_vericode_authenticating);
				popupProgress(text);
				// Stored before the request so that the reset is later sent with this code.
				mCode = code;
				mItem_User.authVeriCode(phone_view_next, code);
			}
			break;
		case R.id.view_submit_password:
			String password_new = mEditPasswordNew.getText().toString();
			String password_confirmed = mEditPasswordConfirmed.getText().toString();
			// The minimum length is 6; a 6-character password passes and must then equal the
			// confirmation exactly.
			if(password_new.length() < 6){
				Toast.makeText(this, R.string.error_msg_password, Toast.LENGTH_SHORT).show();
			}else{
				if(!password_new.equals(password_confirmed)){
					Toast.makeText(this, R.string.msg_mismatch_password, Toast.LENGTH_SHORT).show();
				}else{
					String text = getString(R.string.msg_passowrd_submitting);
					popupProgress(text);
					// Only the MD5.MD5String result of the new password is passed to reset, along
					// with the current phone field and the saved code.
					String pwd_md5 = Utils.MD5.MD5String(password_new);
					mItem_User.reset(mEditPhone.getText().toString(), pwd_md5, mCode);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onUserLoggedOn() {
		Utils.Log.d("ActivityForgotPassword onUserLoggedOn");
	}

	@Override
	public void onUserLoggedFailed(String reason) {
		Utils.Log.d("ActivityForgotPassword onUserLoggedFailed");
	}

	@Override
	public void onUserLoggedOff() {
		Utils.Log.d("ActivityForgotPassword onUserLoggedOff");
	}

	@Override
	public void onUserInfoUpdated(boolean success) {
		//empty method
	}

	@Override
	public void onResetOK() {
		Utils.Log.d("ActivityForgotPassword onResetOK");
		if(mDialogProgress != null){
			mDialogProgress.dismiss();
		}
		Toast.makeText(this, R.string.msg_reset_password_success, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onResetFailed(String reason) {
		Utils.Log.d("ActivityForgotPassword onResetFailed");
		if(mDialogProgress != null){
			mDialogProgress.dismiss();
		}
		Toast.makeText(this, R.string.msg_logon_failed, Toast.LENGTH_SHORT).show();
	}


	@Override
	public void onVeriCodeGot(int validPeriod) {
		Utils.Log.d("ActivityForgotPassword onVeriCodeGot validPeriod:" + validPeriod);
		// Starts the countdown: the link is disabled and the first pulse is queued one second out.
		// validPeriod is only logged, and the countdown is always 60.
		mDialogProgress.dismiss();
		mViewReget.setEnabled(false);
		mPulseCount = 60;
		mViewReget.setText("(" + mPulseCount + "S) " + getString(R.string.vericode_reget));
		Message msg = mHandler.obtainMessage(MSG_REGET_CODE_PULSE);
		mHandler.sendMessageDelayed(msg, 1000);
	}

	@Override
	public void onVeriCodePass() {
		Utils.Log.d("ActivityForgotPassword onVeriCodePass");
		mDialogProgress.dismiss();
		// Stopping the countdown leaves the link disabled with its last label; that frame is
		// hidden by the step change that follows.
		mHandler.removeMessages(MSG_REGET_CODE_PULSE);
		moveToStep(STEP_RESET_PASSWORD);
	}

	@Override
	public void onVeriCodeFailed() {
		Utils.Log.d("ActivityForgotPassword onVeriCodeFailed");
		mDialogProgress.dismiss();
		Toast.makeText(this, R.string.msg_vericode_auth_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onUpdateOK() {
		//empty method
	}

	@Override
	public void onUpdateFailed() {
		//empty method
	}
	
	@Override
	public void onItemError(IItem item, AppConstants.ErrorNO err) {
		Utils.Log.d("ActivityForgotPassword onItemError err:" + err);
		// Only errors from the user item close the dialog and show a message; any others are just
		// logged.
		if(item instanceof Item_User){
			if(mDialogProgress != null){
				mDialogProgress.dismiss();
			}
			Utils.ErrHandler.toastErrMsg(this, err);
		}
		
	}
}
