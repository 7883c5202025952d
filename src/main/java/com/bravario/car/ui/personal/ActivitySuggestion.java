/*
 * Collects free-text feedback and sends it, with the current user's phone, through OtherAction,
 * then closes the screen once the send succeeds. Only OtherAction is attached as a listener,
 * because UserAction is read solely for the phone number. Results are matched by the
 * OtherAction_sendFeedback tag, and the progress shown on submit is dismissed in both the success
 * and the failure callback.
 */
package com.bravario.car.ui.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.OtherAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.ui.BaseActivity;

/**
 * 建议
 */
public class ActivitySuggestion extends BaseActivity implements View.OnClickListener, ActionListener {

    private UserAction mUserAction;
    private OtherAction mOtherAction;

    private RelativeLayout lytBack;
    private TextView txtTitle;

    private EditText editSuggestion; // 建议框
    private Button btnSubmit; // 提交

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHead(R.layout.head_base);
        setContent(R.layout.activity_suggestion);

        // UserAction is fetched but never attached, since only its getPhone value is used.
        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        mOtherAction = (OtherAction) mAppModel.getAction(AppModel.ActionType.OtherAction);
        // Paired with the detach in onDestroy, so feedback results reach this screen only while it
        // exists.
        mOtherAction.attach(this);

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mOtherAction.detach(this);
    }

    /**
     * 初始化UI
     */
    private void initView() {
        lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);

        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(R.string.suggestion);

        editSuggestion = (EditText) findViewById(R.id.edit_suggestion);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                String suggestion = editSuggestion.getText().toString();
                // The text is not trimmed, so spaces and line breaks count toward the minimum of
                // 12 characters; e.g. 11 characters are refused with a toast and no request is
                // sent.
                if (suggestion.length() < 12) {
                    editSuggestion.requestFocus();
                    Toast.makeText(this, R.string.msg_feedback_not_enough, Toast.LENGTH_SHORT).show();
                    break;
                }

                // The feedback goes out with the phone number held by UserAction, alongside the
                // untrimmed text.
                mOtherAction.sendFeedback(mUserAction.getPhone(), suggestion, "OtherAction_sendFeedback");
                showProgress();
                break;
            case R.id.lyt_back:
                finish();
                break;
        }
    }

    @Override
    public void onSuccess(String operation) {
        if ("OtherAction_sendFeedback".equals(operation)) {
            dismissProgress();
            Toast.makeText(this, R.string.msg_feedback_been_sent, Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        // On failure the text stays in the field, so it can be submitted again.
        if ("OtherAction_sendFeedback".equals(operation)) {
            dismissProgress();
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
    }
}
