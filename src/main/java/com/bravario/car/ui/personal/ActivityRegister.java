/*
 * Registers a new account in three chained server steps. It requests a verification code for the
 * phone, verifies that code, then registers with the MD5 of the password. The first two steps
 * start from clicks, the third from the verification's success in onSuccess, and each result is
 * routed by the operation tag given with its request. A Handler-driven runnable counts down 60
 * seconds after a code is sent, keeping the request button disabled until it ends. Once
 * registration succeeds or fails, the value from FMAgent.onEvent() is uploaded through OtherAction
 * together with the phone and "REGISTER".
 */
package com.bravario.car.ui.personal;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.fraudmetrix.android.FMAgent;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.OtherAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.ui.other.ActivityWebView;
import com.bravario.car.util.EncryptUtil;

/**
 * 注册
 */
public class ActivityRegister extends BaseActivity implements View.OnClickListener, ActionListener {

    private UserAction mUserAction;
    private OtherAction mOtherAction;

    private EditText editPhone;
    private TextView txtGetVerifyCode;
    private EditText editVerifyCode;
    private EditText editPassword;
    private EditText editPasswordRepeat;
    private CheckBox ckbAgreement;
    private TextView txtAgreement;
    private Button btnRegister;

    private ImageView imgBack;

    /**
     * Seconds left before another code may be requested; set to 60 when a code is sent and
     * decremented once per runnable tick.
     */
    private int mVerifyCodeInterval;
    private Handler mHandler;

    /**
     * Runs on mHandler once a second and decrements before checking. Starting from 60, the first
     * tick shows "(59S)". On the 60th tick the value reaches 0, so the runnable restores the blue
     * background, the click listener and the re-get text instead of rescheduling itself.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            mVerifyCodeInterval--;
            if (mVerifyCodeInterval > 0) {
                txtGetVerifyCode.setText("(" + mVerifyCodeInterval + "S)");
                mHandler.postDelayed(this, 1000);
            } else {
                txtGetVerifyCode.setBackgroundResource(R.drawable.bg_blue_pressed_corners);
                txtGetVerifyCode.setOnClickListener(ActivityRegister.this);
                txtGetVerifyCode.setText(R.string.vericode_reget);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContent(R.layout.activity_register);

        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        mUserAction.attach(this);
        mOtherAction = (OtherAction) mAppModel.getAction(AppModel.ActionType.OtherAction);
        mOtherAction.attach(this);

        // Created in onCreate on the main thread, so the countdown runnable posts back to that
        // thread and can update views.
        mHandler = new Handler();

        initView();
    }

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);

        editPhone = (EditText) findViewById(R.id.edit_phone);
        txtGetVerifyCode = (TextView) findViewById(R.id.txt_get_verify_code);
        txtGetVerifyCode.setOnClickListener(this);
        editVerifyCode = (EditText) findViewById(R.id.edit_verify_code);
        editPassword = (EditText) findViewById(R.id.edit_password);
        editPasswordRepeat = (EditText) findViewById(R.id.edit_password_repeat);
        ckbAgreement = (CheckBox) findViewById(R.id.ckb_agreement);
        // Tapping the "read and agree" text toggles the agreement checkbox as well.
        findViewById(R.id.txt_read_and_agree).setOnClickListener(this);
        txtAgreement = (TextView) findViewById(R.id.txt_agreement);
        txtAgreement.setOnClickListener(this);
        btnRegister = (Button) findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mUserAction.detach(this);
        mOtherAction.detach(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 获取验证码
            case R.id.txt_get_verify_code:
                String phone = editPhone.getText().toString();
                phone = phone.trim();
                // Only the length of the trimmed input is checked; e.g. a 10-character entry is
                // rejected here before any request is made.
                if (phone.length() < 11) {
                    editPhone.requestFocus();
                    Toast.makeText(this, R.string.error_msg_phone, Toast.LENGTH_SHORT).show();
                    break;
                }

                showProgress();
                // The button stays clickable until the success callback removes its listener, so a
                // failed request leaves it enabled for a retry.
                mUserAction.fetchVeriCode(phone, "UserAction_fetchVeriCode");
                break;

            // 返回
            case R.id.img_back:
                finish();
                break;

            // 同意，接受协议
            case R.id.txt_read_and_agree:
                ckbAgreement.toggle();
                break;

            // 阅读协议
            case R.id.txt_agreement:
                ActivityWebView.launchActivityAgreement(this);
                break;

            // 注册
            case R.id.btn_register:
                String phoneStr = editPhone.getText().toString();
                phoneStr = phoneStr.trim();
                String verifyCode = editVerifyCode.getText().toString();
                verifyCode = verifyCode.trim();
                String password = editPassword.getText().toString();
                String passwordRepeat = editPasswordRepeat.getText().toString();

                // Checks run in this order and stop at the first failure, focusing the offending
                // field. The passwords are not trimmed, so spaces count toward the minimum of 6
                // and must match the repeat exactly.
                if (phoneStr.length() < 11) {
                    editPhone.requestFocus();
                    Toast.makeText(this, R.string.error_msg_phone, Toast.LENGTH_SHORT).show();
                    break;
                } else if (TextUtils.isEmpty(verifyCode)) {
                    editVerifyCode.requestFocus();
                    Toast.makeText(this, R.string.please_input_verify_code, Toast.LENGTH_SHORT).show();
                    break;
                } else if (password.length() < 6) {
                    editPassword.requestFocus();
                    Toast.makeText(this, R.string.error_msg_password, Toast.LENGTH_SHORT).show();
                    break;
                } else if (!password.equals(passwordRepeat)) {
                    editPasswordRepeat.requestFocus();
                    Toast.makeText(this, R.string.password_is_not_same, Toast.LENGTH_SHORT).show();
                    break;
                } else if (!ckbAgreement.isChecked()) {
                    Toast.makeText(this, R.string.please_read_and_agree_the_agreement, Toast.LENGTH_SHORT).show();
                    break;
                }

                showProgress();
                // Only the code is verified here; registration itself starts from onSuccess once
                // the code is accepted, and the progress stays shown across both requests.
                mUserAction.authVeriCode(phoneStr, verifyCode, "UserAction_authVeriCode");
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(String operation) {
        // 获取验证码成功
        if ("UserAction_fetchVeriCode".equals(operation)) {
            dismissProgress();
            Toast.makeText(this, R.string.verify_code_sent, Toast.LENGTH_SHORT).show();

            // During the countdown the button is grey and has no listener, so repeated taps cannot
            // request another code.
            txtGetVerifyCode.setBackgroundResource(R.color.theme_gray);
            txtGetVerifyCode.setOnClickListener(null);
            mVerifyCodeInterval = 60;
            txtGetVerifyCode.setText("(" + mVerifyCodeInterval + "S)");
            mHandler.postDelayed(runnable, 1000);
        }
        // 验证成功
        else if ("UserAction_authVeriCode".equals(operation)) {
            // The fields are read again at this point, so their current contents are what gets
            // registered; the password is sent as its MD5 via EncryptUtil.
            String pwd = EncryptUtil.MD5.MD5String(editPassword.getText().toString());
            // Registration carries the tag "UserAction_login", and the branch below matches that
            // tag to handle its result.
            mUserAction.register(editPhone.getText().toString(), pwd, editVerifyCode.getText().toString(), "",
                    "UserAction_login");
        }
        // 注册成功
        else if ("UserAction_login".equals(operation)) {
            // The upload's own result is tagged OtherAction_uploadBlackBox, which neither callback
            // handles, so the screen closes without waiting for it.
            String blackBox = FMAgent.onEvent();
            mOtherAction.uploadBlackBox(editPhone.getText().toString(), blackBox, "REGISTER",
                    null, "OtherAction_uploadBlackBox");

            dismissProgress();

            Toast.makeText(this, R.string.msg_logon_success, Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        // 获取验证码失败
        if ("UserAction_fetchVeriCode".equals(operation)) {
            dismissProgress();
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
        // 验证失败
        else if ("UserAction_authVeriCode".equals(operation)) {
            // A rejected code dismisses the progress and leaves every field in place for another
            // attempt.
            dismissProgress();
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
        // 注册失败
        else if ("UserAction_login".equals(operation)) {
            // The same upload is made on a failed registration, so it is sent whichever way
            // registration ends.
            String blackBox = FMAgent.onEvent();
            mOtherAction.uploadBlackBox(editPhone.getText().toString(), blackBox, "REGISTER",
                    null, "OtherAction_uploadBlackBox");

            dismissProgress();
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
    }
}
