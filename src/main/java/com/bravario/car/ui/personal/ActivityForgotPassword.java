/*
 * Resets a forgotten password in two steps: first the user has a verification code sent to their
 * phone and verifies it, then enters a new password that is MD5-hashed and submitted with the
 * phone and the verified code. mStep selects which of two frames is visible, changed only through
 * moveToStep. Requests go through the shared UserAction with operation tags and finish in
 * onSuccess or onFailure. A Handler message loop counts down 60 seconds before the code can be
 * requested again, and a lazily created ProgressDialog covers each request until its result
 * arrives.
 */
package com.bravario.car.ui.personal;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.BravarioApplication;
import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.ui.BActivity;
import com.bravario.car.util.EncryptUtil;
import com.bravario.car.util.Utils;

/**
 * 忘记密码Activity
 */
public class ActivityForgotPassword extends BActivity implements View.OnClickListener, ActionListener, AppConstants
{
    private static final int STEP_AUTH_VERICODE = 1;
    private static final int STEP_RESET_PASSWORD = 2;

    private BravarioApplication mApp;
    private AppModel mModel;

    private UserAction mUserAction;
    /**
     * Starts on step 1; moving forward happens only after a successful code check.
     */
    private int mStep = STEP_AUTH_VERICODE;
    private Handler mHandler;
    /**
     * Seconds remaining before the resend view is enabled again.
     */
    private int mPulseCount;
    /**
     * Code captured when "next step" is clicked, reused by resetPassword after the code field's
     * frame is hidden.
     */
    private String mCode;

    // 忘记密码步骤1
    private ViewGroup mFrameAuthVeriCode;
    private EditText mEditPhone;
    private EditText mEditCode;
    private TextView mViewReget;

    // 忘记密码步骤2
    private ViewGroup mFrameResetPassword;
    private EditText mEditPasswordNew;
    private EditText mEditPasswordConfirmed;

    private static final int MSG_REGET_CODE_PULSE = 0;
    /**
     * Created on the first popupProgress call and reused for every later request.
     */
    private ProgressDialog mDialogProgress;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mApp = (BravarioApplication) getApplicationContext();
        mModel = mApp.getModel();
        mUserAction = (UserAction) mModel.getAction(AppModel.ActionType.UserAction);
        mUserAction.attach(this);

        // Each MSG_REGET_CODE_PULSE lowers the count; at zero it enables the resend view,
        // otherwise it updates the label and posts itself again a second later. Starting from 60,
        // the first message shows "(59S) " plus the reget text, and the 60th message reaches 0 and
        // re-enables the view.
        mHandler = new Handler()
        {
            public void handleMessage(final Message msg)
            {
                switch (msg.what)
                {
                    case MSG_REGET_CODE_PULSE:
                        ActivityForgotPassword.this.mPulseCount--;
                        if (ActivityForgotPassword.this.mPulseCount == 0)
                        {
                            ActivityForgotPassword.this.mViewReget.setEnabled(true);
                            ActivityForgotPassword.this.mViewReget.setText(getString(R.string.vericode_reget));
                        }
                        else
                        {
                            ActivityForgotPassword.this.mViewReget.setText("(" + ActivityForgotPassword.this.mPulseCount + "S) "
                                + getString(R.string.vericode_reget));

                            Message again = ActivityForgotPassword.this.mHandler.obtainMessage(MSG_REGET_CODE_PULSE);
                            ActivityForgotPassword.this.mHandler.sendMessageDelayed(again, 1000);
                        }
                        break;
                }
            }
        };

        setupViews(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        this.mUserAction.detach(this);
        // Dropping queued pulse messages stops the countdown loop from running after the activity
        // is destroyed.
        this.mHandler.removeMessages(MSG_REGET_CODE_PULSE);
    }

    /**
     * 根据当前步骤更新View状态
     */
    private void updateAccordingToStep()
    {
        // Any step other than STEP_AUTH_VERICODE shows the password frame.
        if (mStep == STEP_AUTH_VERICODE)
        {
            mFrameAuthVeriCode.setVisibility(View.VISIBLE);
            mFrameResetPassword.setVisibility(View.GONE);
        }
        else
        {
            mFrameAuthVeriCode.setVisibility(View.GONE);
            mFrameResetPassword.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 步骤跳转
     */
    private void moveToStep(int step)
    {
        // Does nothing when already on the requested step.
        if (mStep != step)
        {
            mStep = step;
            updateAccordingToStep();
        }
    }

    private void setupViews(final Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_forgot_password);

        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(R.string.title_forgot_password);

        findViewById(R.id.lyt_back).setOnClickListener(this);

        mFrameAuthVeriCode = (ViewGroup) findViewById(R.id.frame_step_get_code);
        mFrameResetPassword = (ViewGroup) findViewById(R.id.frame_step_set_password);

        // Each input is looked up inside its own frame, so the ids only need to be unique within a
        // frame.
        mEditPhone = (EditText) mFrameAuthVeriCode.findViewById(R.id.edit_phone_number);
        mEditCode = (EditText) mFrameAuthVeriCode.findViewById(R.id.edit_code);
        mViewReget = (TextView) mFrameAuthVeriCode.findViewById(R.id.view_get_code);
        mViewReget.setOnClickListener(this);
        mFrameAuthVeriCode.findViewById(R.id.view_next_step).setOnClickListener(this);

        mEditPasswordNew = (EditText) mFrameResetPassword.findViewById(R.id.edit_new_password);
        mEditPasswordConfirmed = (EditText) mFrameResetPassword.findViewById(R.id.edit_confirm_password);
        mFrameResetPassword.findViewById(R.id.view_submit_password).setOnClickListener(this);

        // An optional phone number arrives in a nested bundle; a missing bundle or key leaves the
        // phone field empty.
        Bundle bundle = getIntent().getBundleExtra("bundle_extra_activity");
        if (bundle != null)
        {
            String phone = bundle.getString("reset_password_for_which_key");
            if (phone != null)
            {
                mEditPhone.setText(phone);
            }
        }

        Utils.Log.d("ActivityForgotPassword setupView bundle:" + bundle);

    }

    /**
     * The dialog is not cancelable, so the user cannot dismiss it while a request is pending; only
     * the message changes between calls.
     */
    private void popupProgress(String msg)
    {
        if (mDialogProgress == null)
        {
            mDialogProgress = new ProgressDialog(this);
            mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialogProgress.setCancelable(false);
        }
        mDialogProgress.setMessage(msg);
        mDialogProgress.show();
    }

    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
            case R.id.lyt_back:
                finish();
                break;
            case R.id.view_get_code:
                String phone = mEditPhone.getText().toString();
                // Only length is checked, on the untrimmed text, so any 11 or more characters
                // pass.
                if (phone.length() < 11)
                {
                    Toast.makeText(this, R.string.error_msg_phone, Toast.LENGTH_SHORT).show();
                    return;
                }
                popupProgress(getString(R.string.msg_vericode_fetching));
                mUserAction.fetchVeriCode(phone, "UserAction_fetchVeriCode");
                break;
            case R.id.view_next_step:
                phone = mEditPhone.getText().toString();
                String code = mEditCode.getText().toString();
                if (phone.length() < 11)
                {
                    Toast.makeText(this, R.string.error_msg_phone, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (code.length() == 0)
                {
                    Toast.makeText(this, R.string.edit_hint_code, Toast.LENGTH_SHORT).show();
                    return;
                }
                popupProgress(getString(R.string.msg_vericode_authenticating));
                // Saved before the request so step 2 still has the code once this frame is hidden.
                mCode = code;
                mUserAction.authVeriCode(phone, code, "UserAction_authVeriCode");
                break;
            case R.id.view_submit_password:
                String passwordNew = mEditPasswordNew.getText().toString();
                String passwordConfirmed = mEditPasswordConfirmed.getText().toString();
                // Only the new password is length-checked; the confirmation must then match it
                // exactly.
                if (passwordNew.length() < 6)
                {
                    Toast.makeText(this, R.string.error_msg_password, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (passwordNew.equals(passwordConfirmed))
                {
                    popupProgress(getString(R.string.msg_passowrd_submitting));
                    // Only the MD5 hash of the new password is passed to resetPassword, never the
                    // typed text.
                    String pwd = EncryptUtil.MD5.MD5String(passwordNew);
                    mUserAction.resetPassword(mEditPhone.getText().toString(), pwd, mCode, "UserAction_resetPassword");
                }
                else
                {
                    Toast.makeText(this, R.string.msg_mismatch_password, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onSuccess(String operation)
    {
        if ("UserAction_fetchVeriCode".equals(operation))
        {
            this.mDialogProgress.dismiss();

            // 验证码获取S
            this.mViewReget.setEnabled(false);
            // The countdown starts only after the server confirms the send, with the resend view
            // disabled until the handler reaches zero.
            this.mPulseCount = 60;
            this.mViewReget.setText("(" + this.mPulseCount + "S) " + getString(R.string.vericode_reget));
            Message msg = this.mHandler.obtainMessage(MSG_REGET_CODE_PULSE);
            this.mHandler.sendMessageDelayed(msg, 1000);
        }
        else if ("UserAction_authVeriCode".equals(operation))
        {
            // After verification, pending pulse messages are cancelled and the form switches to
            // step 2; the phone field keeps its text even though its frame is hidden, and
            // resetPassword reads it from there.
            this.mDialogProgress.dismiss();

            // 验证码验证S
            this.mHandler.removeMessages(MSG_REGET_CODE_PULSE);
            moveToStep(STEP_RESET_PASSWORD);
        }
        else if ("UserAction_resetPassword".equals(operation))
        {
            if (this.mDialogProgress != null)
            {
                this.mDialogProgress.dismiss();
            }

            // 重置密码S
		    Toast.makeText(this, R.string.msg_reset_password_success, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason)
    {
		// The reason is shown for every failure, even for operations not matched below.
		Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();

        if ("UserAction_fetchVeriCode".equals(operation))
        {
            this.mDialogProgress.dismiss();

            // 验证码获取F

        }
        else if ("UserAction_authVeriCode".equals(operation))
        {
            this.mDialogProgress.dismiss();

            // 验证码验证F

        }
        else if ("UserAction_resetPassword".equals(operation))
        {
            // 重置密码F

            if (this.mDialogProgress != null)
            {
                this.mDialogProgress.dismiss();
            }
        }
    }

}
