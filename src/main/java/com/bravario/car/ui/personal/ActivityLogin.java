/*
 * Logs a user in with phone and password: it checks both lengths, MD5-hashes the password and
 * sends login through UserAction. The result arrives in onSuccess or onFailure. In both cases the
 * value of FMAgent.onEvent() is uploaded through OtherAction with the phone, using "0" after
 * success and "1" after failure. The register link replaces this screen, while forgot-password
 * opens on top of it.
 */
package com.bravario.car.ui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import com.bravario.car.util.EncryptUtil;

public class ActivityLogin extends BaseActivity implements ActionListener,
		View.OnClickListener {
	private ImageView imgBack;
	private EditText editPhone;
	private EditText editPassword;
	private TextView txtRegister;
	private TextView txtForgetPassword;
	private Button btnLogin;

	private UserAction mUserAction;
	/**
	 * A second action this activity listens to; both actions are attached in onCreate and detached
	 * in onDestroy.
	 */
	private OtherAction mOtherAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.activity_login);

		mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
		mUserAction.attach(this);
		
		mOtherAction = (OtherAction) mAppModel.getAction(AppModel.ActionType.OtherAction);
		mOtherAction.attach(this);
		
		initView();
	}

	private void initView() {
		imgBack = (ImageView) findViewById(R.id.img_back);
		imgBack.setOnClickListener(this);
		editPhone = (EditText) findViewById(R.id.edit_phone);
		// Prefilled with the phone UserAction already holds.
		editPhone.setText(mUserAction.getPhone());
		editPassword = (EditText) findViewById(R.id.edit_password);
		txtRegister = (TextView) findViewById(R.id.txt_register);
		txtRegister.setOnClickListener(this);
		txtForgetPassword = (TextView) findViewById(R.id.txt_forget_password);
		txtForgetPassword.setOnClickListener(this);
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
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
		case R.id.img_back: // 返回
			this.finish();
			break;
		case R.id.txt_register: // 注册
			// Registration replaces this screen, while forgot-password below stacks over it, so
			// going back from there returns to login.
			startActivity(new Intent(this, ActivityRegister.class));
			this.finish();
			break;
		case R.id.txt_forget_password: // 忘记密码
			startActivity(new Intent(this, ActivityForgotPassword.class));
			break;
		case R.id.btn_login: // 登录
			String phone = editPhone.getText().toString();
			String password = editPassword.getText().toString();
			// Requires at least 11 characters of phone and 6 of password, focusing the first field
			// that fails.
			if (phone.length() < 11) {
				editPhone.requestFocus();
				Toast.makeText(this, R.string.error_msg_phone, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (password.length() < 6) {
				editPassword.requestFocus();
				Toast.makeText(this, R.string.error_msg_password, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// Only the MD5 hash is sent to login.
			String pwd = EncryptUtil.MD5.MD5String(password);
			showProgress();
			mUserAction.login(phone, pwd, "UserAction_login");
			break;
		}
	}

	@Override
	public void onSuccess(String operation) {
		if ("UserAction_login".equals(operation)) {
			// The upload is started but not awaited: the screen finishes right away, and this
			// listener does not handle the upload's own tag.
			String blackBox = FMAgent.onEvent();
			mOtherAction.uploadBlackBox(editPhone.getText().toString(), blackBox, 
					"LOGON", "0",
					"OtherAction_uploadBlackBox");
			dismissProgress();
			finish();
		}
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		// On failure the same upload is sent with "1", and the screen stays open so the user can
		// retry.
		if ("UserAction_login".equals(operation)) {
			String blackBox = FMAgent.onEvent();
			mOtherAction.uploadBlackBox(editPhone.getText().toString(), blackBox, 
					"LOGON", "1",
					"OtherAction_uploadBlackBox");
			dismissProgress();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		}
	}
}
