/*
 * Lets the user change their password: onClick checks the three fields in order, and only when all
 * pass does it show progress and ask the shared UserAction to update the password. The result
 * comes back through onSuccess or onFailure, matched by the operation tag; on success the screen
 * shows a toast and closes, and on failure it shows the server's reason and stays open.
 */
package com.bravario.car.ui.personal;

import android.os.Bundle;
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

public class ActivityModifyPassword extends BaseActivity implements View.OnClickListener, ActionListener {
    /**
     * Attached in onCreate and detached in onDestroy, so results reach this screen only while it
     * exists.
     */
    private UserAction mUserAction;

    private RelativeLayout lytBack;
    private TextView txtTitle;

    private EditText editOldPassword;
    private EditText editNewPassword;
    private EditText editNewPasswordAgain;
    private Button btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHead(R.layout.head_base);
        setContent(R.layout.activity_modify_password);

        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        mUserAction.attach(this);

        initView();
    }

    private void initView() {
        lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);

        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(R.string.modify_password);

        editOldPassword = (EditText) findViewById(R.id.edit_old_password);
        editNewPassword = (EditText) findViewById(R.id.edit_new_password);
        editNewPasswordAgain = (EditText) findViewById(R.id.edit_new_password_again);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUserAction.detach(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_back: {
                finish();
                break;
            }
            case R.id.btn_confirm: {
                String oldPassword = editOldPassword.getText().toString();
                String newPassword = editNewPassword.getText().toString();
                String newPasswordAgain = editNewPasswordAgain.getText().toString();
                // The old password only has to be non-empty; the new one needs at least 6
                // characters, so "abc12" is rejected and "abc123" passes, and the repeat must
                // match it exactly, case included.
                if (TextUtils.isEmpty(oldPassword)) {
                    editOldPassword.requestFocus();
                    Toast.makeText(this, R.string.please_input_current_password, Toast.LENGTH_SHORT).show();
                }
                else if (newPassword.length() < 6) {
                    editNewPassword.requestFocus();
                    Toast.makeText(this, R.string.error_msg_password, Toast.LENGTH_SHORT).show();
                }
                else if (!newPassword.equals(newPasswordAgain)) {
                    editNewPasswordAgain.requestFocus();
                    Toast.makeText(this, R.string.password_is_not_same, Toast.LENGTH_SHORT).show();
                }
                else {
                    // Progress is shown before the request goes out, and both result callbacks
                    // dismiss it.
                    showProgress();
                    mUserAction.updatePassword(oldPassword, newPassword, "UserAction_updatePassword");
                }
                break;
            }
        }
    }

    @Override
    public void onSuccess(String operation) {
        // Only the tag passed from onClick is handled; results for any other operation are
        // ignored.
        if ("UserAction_updatePassword".equals(operation)) {
            dismissProgress();
            Toast.makeText(this, R.string.password_update_success, Toast.LENGTH_SHORT).show();
            // Closing right after the toast returns the user to the previous screen once the new
            // password is accepted.
            finish();
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        if ("UserAction_updatePassword".equals(operation)) {
            dismissProgress();
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
    }
}
