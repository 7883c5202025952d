/*
 * Lets the owner edit the car's free-text description and submit it through
 * MyCarAction.updateMyCar. The submitted bean carries only the description, the car number and the
 * owner's phone. A modal progress dialog covers the request. The activity then finishes on
 * success, or stays open with a toast of the reason on failure. Listener registration follows
 * onCreate/onDestroy.
 */
package com.bravario.car.ui.mycar;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.BravarioApplication;
import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.ui.BActivity;

public class ActivityMyCarDesc extends BActivity implements View.OnClickListener, AppConstants, ActionListener {

    private AppModel mModel;
    private BravarioApplication mApp;
    private EditText mEditDesc;
    private MyCarAction mMyCarAction;
    /**
     * One bean is created per activity and reused for each save, and only the three fields set in
     * onClick are filled.
     */
    private MyCarBean mMyCarChanged;
    protected ProgressDialog mDialogProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (BravarioApplication) getApplicationContext();
        mModel = mApp.getModel();
        mMyCarAction = (MyCarAction) mModel.getAction(AppModel.ActionType.MyCarAction);
        mMyCarAction.attach(this);
        mMyCarChanged = new MyCarBean();
        setupViews(savedInstanceState);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMyCarAction.detach(this);
    }
    private void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mycar_desc);
        findViewById(R.id.lyt_back).setOnClickListener(this);
        findViewById(R.id.view_save).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.mycar_desc_title);
        mEditDesc = (EditText) findViewById(R.id.edit_desc);
        // The stored description is copied into the editor only when there is a car and its
        // description is non-null and non-empty.
        if (mMyCarAction.getMyCar() != null && mMyCarAction.getMyCar().description != null && mMyCarAction.getMyCar().description.length() > 0) {
            mEditDesc.setText(mMyCarAction.getMyCar().description);
        }
    }

    /**
     * The dialog is created on first use and reused afterwards. It cannot be cancelled, so it
     * stays until a result callback dismisses it.
     */
    protected void popupProgress(String msg) {
        if (mDialogProgress == null) {
            mDialogProgress = new ProgressDialog(this);
            mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialogProgress.setCancelable(false);
        }
        mDialogProgress.setMessage(msg);
        mDialogProgress.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lyt_back:
                finish();
                break;
            case R.id.view_save:
                mMyCarChanged.description = mEditDesc.getText().toString();
                // When the text equals the stored description, a toast is shown and nothing is
                // sent. A null stored description never compares equal, so any text is then
                // submitted. This line also needs getMyCar() to be non-null.
                if (mMyCarChanged.description.equals(mMyCarAction.getMyCar().description)) {
                    Toast.makeText(ActivityMyCarDesc.this, R.string.msg_mycar_basic_not_changed, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Only after the change check are the keys identifying the car and its owner
                // filled in.
                mMyCarChanged.car_no = mMyCarAction.getMyCarNo();
                UserAction action = (UserAction) mModel.getAction(AppModel.ActionType.UserAction);
                mMyCarChanged.owner_phone = action.getUser().getPhone();
                popupProgress(getString(R.string.msg_submitting_info));
                mMyCarAction.updateMyCar(mMyCarChanged, action.getUser(), "MyCarAction_updateMyCar");
                break;
        }
    }

    @Override
    public void onSuccess(String operation) {
        if ("MyCarAction_updateMyCar".equals(operation)) {
            // This assumes popupProgress ran first, because that is where mDialogProgress is
            // created; the save path always shows it before updateMyCar.
            mDialogProgress.dismiss();
            Toast.makeText(ActivityMyCarDesc.this, R.string.msg_submit_info_ok, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        if ("MyCarAction_updateMyCar".equals(operation)) {
            mDialogProgress.dismiss();
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
    }
    
}
