/*
 * Runs the member verification screen, which offers three routes: redeeming an invite code,
 * opening a screen that sends requests to chosen contacts, or applying with a company or school
 * name, a company email or student ID, and a WeChat ID. The shared UserAction is fetched and
 * attached as listener in onCreate and detached in onDestroy. Each request passes an operation tag
 * string, and onSuccess and onFailure branch on that tag to dismiss progress and update the
 * screen. The application form is filled and locked from the cached user in initView, then filled
 * again after every user info refresh.
 */
package com.bravario.car.ui.personal;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.adapter.AdapterSelectedVipContacts;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.ContactsBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.ui.invitation.ActivitySendRequest;
import com.bravario.car.view.CautionDialog;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens both for view clicks and for UserAction results, so the same instance is registered with
 * the buttons and with the action object.
 */
public class ActivityMemberAuth extends BaseActivity implements View.OnClickListener, ActionListener {
    /**
     * Shared action object from the inherited app model; its cached user drives the form state in
     * initView and again after each refresh.
     */
    private UserAction mUserAction;

    private RelativeLayout lytBack;
    private TextView txtTitle;

    private EditText editInviteCode;
    private Button btnAuthInviteCode;
    private Button btnSendRequest;

    private EditText editCompanyNameOrSchoolName;
    private EditText editCompanyEmailOrStudentID;
    private EditText editWeixin;
    private Button btnAuthEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHead(R.layout.head_base);
        setContent(R.layout.activity_member_auth);

        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        // Attaching here routes every UserAction result to onSuccess and onFailure; the detach in
        // onDestroy must stay paired with it, or results would reach a destroyed screen.
        mUserAction.attach(this);

        initView();
    }

    private void initView() {
        lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);

        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(R.string.str_vip_verify);

        editInviteCode = (EditText) findViewById(R.id.edit_invite_code);
        btnAuthInviteCode = (Button) findViewById(R.id.btn_invite_code_auth);
        btnAuthInviteCode.setOnClickListener(this);

        btnSendRequest = (Button) findViewById(R.id.btn_send_request);
        btnSendRequest.setOnClickListener(this);

        editCompanyNameOrSchoolName = (EditText) findViewById(R.id.edit_company_name_or_school_name);
        editCompanyEmailOrStudentID = (EditText) findViewById(R.id.edit_company_email_or_student_id);
        editWeixin = (EditText) findViewById(R.id.edit_weixin_number);
        btnAuthEmail = (Button) findViewById(R.id.btn_auth_email);
        // With no stored company mail, the form is left blank and editable; otherwise the saved
        // values are shown and the send_code_ind value decides whether the form is locked.
        if (TextUtils.isEmpty(mUserAction.getUser().getComp_mail())) {
            btnAuthEmail.setOnClickListener(this);
        }
        else {
            editCompanyNameOrSchoolName.setText(mUserAction.getUser().getCompany());
            editCompanyEmailOrStudentID.setText(mUserAction.getUser().getComp_mail());
            editWeixin.setText(mUserAction.getUser().getWx_id());
            if (mUserAction.getUser().getSend_code_ind() == 1) {//审核中
                // In the two locked states the button gets no click listener, so the grey button
                // cannot submit again.
                editCompanyNameOrSchoolName.setEnabled(false);
                editCompanyEmailOrStudentID.setEnabled(false);
                editWeixin.setEnabled(false);
                btnAuthEmail.setBackgroundResource(R.color.theme_gray);
                btnAuthEmail.setText(R.string.check_apply_ing);
            }
            else if (mUserAction.getUser().getSend_code_ind() == 2) {//审核通过，已发送邀请码
                editCompanyNameOrSchoolName.setEnabled(false);
                editCompanyEmailOrStudentID.setEnabled(false);
                editWeixin.setEnabled(false);
                btnAuthEmail.setBackgroundResource(R.color.theme_gray);
                btnAuthEmail.setText(R.string.invite_code_sent);
            }
            else {
                // Any send_code_ind other than 1 or 2 keeps the prefilled form editable and
                // submittable.
                btnAuthEmail.setOnClickListener(this);
            }
        }

        // Fetches fresh user info after the cached state is drawn; the callback either closes the
        // screen for a verified member or redraws the form from the new data.
        mUserAction.updateUserInfo("UserAction_updateUserInfo");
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
            case R.id.btn_invite_code_auth:
                // TextUtils.isEmpty only rejects a zero-length string, so a code of spaces is sent
                // to the server as typed.
                String inviteCode = editInviteCode.getText().toString();
                if (TextUtils.isEmpty(inviteCode)) {
                    Toast.makeText(this, R.string.please_input_invitation_code, Toast.LENGTH_SHORT).show();
                    editInviteCode.requestFocus();
                }
                else {
                    showProgress();
                    mUserAction.acceptInvite(inviteCode, "UserAction_acceptInvite");
                }
                break;
            case R.id.btn_send_request: {
                Intent intent = new Intent(this, ActivitySendRequest.class);
                // Request code 1 is the value onActivityResult checks to find results from this
                // screen.
                startActivityForResult(intent, 1);
                break;
            }
            case R.id.btn_auth_email: {
                String companyName = editCompanyNameOrSchoolName.getText().toString();
                String companyEmail = editCompanyEmailOrStudentID.getText().toString();
                String winxin = editWeixin.getText().toString();
                Pattern pattern = Pattern.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
                Matcher matcher = pattern.matcher(companyEmail);
                // Checks run in field order, and only the first failing field gets focus and a
                // toast.
                if (TextUtils.isEmpty(companyName)) {
                    editCompanyNameOrSchoolName.requestFocus();
                    Toast.makeText(this, R.string.empty_company_name_or_school_name_msg, Toast.LENGTH_SHORT).show();
                }
                else if (companyEmail.contains("@") && !matcher.matches()) {
                    editCompanyEmailOrStudentID.requestFocus();
                    Toast.makeText(this, R.string.please_input_correct_email, Toast.LENGTH_SHORT).show();
                }
                else if (TextUtils.isEmpty(winxin)) {
                    editWeixin.requestFocus();
                    Toast.makeText(this, R.string.empty_weixin_id_msg, Toast.LENGTH_SHORT).show();
                }
                else {
                    // All three values are sent as typed, with no trimming; progress is shown
                    // right after and is dismissed by the submitCompanyEmail callback.
                    mUserAction.submitCompanyEmail(companyName, companyEmail, winxin, "UserAction_submitCompanyEmail");
                    showProgress();
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 33 from the send request screen is handled; any other code, for example
        // a cancel, shows nothing.
        if (requestCode == 1) {
            switch (resultCode) {
                case 33: {
                    // The selected contacts come back as a parcelable list under the
                    // "vip_contacts_selected" extra.
                    ArrayList<ContactsBean> contactses = data.getParcelableArrayListExtra("vip_contacts_selected");
                    // Builds a one-off dialog that lists the selected contacts; its button only
                    // dismisses it and leaves this screen open.
                    final Dialog dialog = new Dialog(this, R.style.caution_dialog);
                    dialog.setContentView(R.layout.dialog_request_success);
                    ListView listSelectedVipContacts = (ListView) dialog.findViewById(R.id.list_selected_vip_contacts);
                    AdapterSelectedVipContacts adapter = new AdapterSelectedVipContacts(this);
                    listSelectedVipContacts.setAdapter(adapter);
                    adapter.addItems(contactses);
                    Button btnDialog = (Button) dialog.findViewById(R.id.btn_dialog);
                    btnDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    break;
                }
            }
        }
    }

    @Override
    public void onSuccess(String operation) {
        // The tags compared here must match the strings passed to the UserAction calls exactly, or
        // a result falls through every branch and is ignored.
        if ("UserAction_acceptInvite".equals(operation)) {
            dismissProgress();
            CautionDialog cautionDialog = new CautionDialog(this, getString(R.string.auth_success), getString(R.string.welcome_join_us), getString(R.string.confirm), new CautionDialog.DialogSingleButtonOnClickListener() {
                @Override
                public void onDialogButtonClick() {
                    finish();
                }
            }, false);
            cautionDialog.show();
            // The refresh result arrives in the updateUserInfo branch below, which runs the member
            // check again on the new user data.
            mUserAction.updateUserInfo("UserAction_updateUserInfo");
        }
        else if ("UserAction_updateUserInfo".equals(operation)) {
            dismissProgress();
            // A verified member gets a dialog whose button closes this screen, so the form is not
            // redrawn.
            if (mUserAction.getUser().isAuthMember()) {//已经通过会员验证
                CautionDialog dialog = new CautionDialog(this, getString(R.string.auth_success), getString(R.string.welcome_join_us), getString(R.string.confirm), new CautionDialog.DialogSingleButtonOnClickListener() {
                    @Override
                    public void onDialogButtonClick() {
                        finish();
                    }
                }, false);
                dialog.show();
            }
            else {

                // Unlike initView, each branch here also sets or clears the click listener and the
                // enabled state, so the form can move from editable to locked and back as the
                // server state changes.
                editCompanyNameOrSchoolName.setText(mUserAction.getUser().getCompany());
                editCompanyEmailOrStudentID.setText(mUserAction.getUser().getComp_mail());
                editWeixin.setText(mUserAction.getUser().getWx_id());
                if (mUserAction.getUser().getSend_code_ind() == 1) {//审核中
                    editCompanyNameOrSchoolName.setEnabled(false);
                    editCompanyEmailOrStudentID.setEnabled(false);
                    editWeixin.setEnabled(false);
                    btnAuthEmail.setBackgroundResource(R.color.theme_gray);
                    btnAuthEmail.setText(R.string.check_apply_ing);
                    // Clearing the listener blocks further submissions while the form is shown as
                    // locked.
                    btnAuthEmail.setOnClickListener(null);
                }
                else if (mUserAction.getUser().getSend_code_ind() == 2) {//审核通过，已发送邀请码
                    editCompanyNameOrSchoolName.setEnabled(false);
                    editCompanyEmailOrStudentID.setEnabled(false);
                    editWeixin.setEnabled(false);
                    btnAuthEmail.setBackgroundResource(R.color.theme_gray);
                    btnAuthEmail.setText(R.string.invite_code_sent);
                    btnAuthEmail.setOnClickListener(null);
                }
                else {
                    editCompanyNameOrSchoolName.setEnabled(true);
                    editCompanyEmailOrStudentID.setEnabled(true);
                    editWeixin.setEnabled(true);
                    // Restores the active look and the apply label, undoing a grey locked state
                    // left by an earlier refresh.
                    btnAuthEmail.setBackgroundResource(R.drawable.bg_blue_pressed_corners);
                    btnAuthEmail.setText(R.string.apply);
                    btnAuthEmail.setOnClickListener(this);
                }
            }
        }
        else if ("UserAction_submitCompanyEmail".equals(operation)) {
            dismissProgress();
            // After a successful application the dialog's button closes the screen, while the
            // refresh below brings the form in line with the new server state.
            CautionDialog dialog = new CautionDialog(this, getString(R.string.apply_success), getString(R.string.congratulation_apply_success), getString(R.string.confirm), new CautionDialog.DialogSingleButtonOnClickListener() {
                @Override
                public void onDialogButtonClick() {
                    finish();
                }
            }, true);
            dialog.show();
            mUserAction.updateUserInfo("UserAction_updateUserInfo");
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        // Each known operation dismisses progress and shows the server's reason text as it is;
        // errCode is not used, and tags not listed here are ignored.
        if ("UserAction_acceptInvite".equals(operation)) {
            dismissProgress();
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
        else if ("UserAction_updateUserInfo".equals(operation)) {
            dismissProgress();
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
        else if ("UserAction_submitCompanyEmail".equals(operation)) {
            dismissProgress();
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
    }
}
