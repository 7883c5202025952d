/*
 * Lets the user edit their signature text. The field is prefilled from the user held by the shared
 * UserAction. Save trims the input, then either closes at once when nothing changed or sends an
 * update and waits for the result. The activity registers itself as a UserAction listener in
 * onCreate and unregisters in onDestroy. Results come back through onSuccess and onFailure,
 * matched by the operation tag sent with the request, so the progress shown before the request is
 * dismissed only in those callbacks.
 */
package com.bravario.car.ui.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.ui.BaseActivity;

/**
 * 编辑个性签名
 */
public class ActivityPersonalSignature extends BaseActivity implements View.OnClickListener, ActionListener {

    private UserAction mUserAction;

    private RelativeLayout lytBack;
    private TextView txtTitle;
    private TextView txtSave;

    private EditText editSignature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHead(R.layout.head_base_with_right);
        setContent(R.layout.activity_personal_signature);

        // Attached before initView and paired with the detach in onDestroy, so this activity
        // receives UserAction callbacks for its whole lifetime.
        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        mUserAction.attach(this);

        initView();
    }

    private void initView() {
        lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);

        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(R.string.personal_about);

        txtSave = (TextView) findViewById(R.id.txt_right_menu);
        txtSave.setText(R.string.save);
        txtSave.setOnClickListener(this);

        editSignature = (EditText) findViewById(R.id.edit_signature_content);
        // The stored signature is shown untrimmed, while Save compares the trimmed text against
        // it.
        editSignature.setText(mUserAction.getUser().getSignature());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mUserAction.detach(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_back:
                finish();
                break;

            case R.id.txt_right_menu:
                String signatureStr = editSignature.getText().toString();
                signatureStr = signatureStr.trim();

                // Comparing the trimmed input with the stored value skips the request when nothing
                // changed; e.g. stored "hi" and typed " hi " finish without any call.
                if (signatureStr.equals(mUserAction.getUser().getSignature())) {
                    finish();
                    break;
                }

                showProgress();
                mUserAction.updateSignature(signatureStr, "UserAction_updateSignature");
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(String operation) {
        // Only the tag sent in onClick is acted on; callbacks for other UserAction operations
        // reaching this listener are ignored.
        if ("UserAction_updateSignature".equals(operation)) {
            dismissProgress();
            
            finish();
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        if ("UserAction_updateSignature".equals(operation)) {
            dismissProgress();
            
            // On failure the screen stays open with the edited text, so the user can press Save
            // again.
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
    }
}
