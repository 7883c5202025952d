/*
 * Shows a summary of the user's car, taken from the car held by MyCarAction, and sends each row
 * tap to the matching editor screen. The configuration row is edited in place in a multi-choice
 * dialog instead. When that dialog's choice differs from the stored car, only the changed config
 * is submitted through updateMyCar. The activity attaches itself to MyCarAction in onCreate and
 * detaches in onDestroy. In between, onSuccess redraws the summary when an update succeeds, and
 * onFailure shows the failure reason as a toast.
 */
package com.bravario.car.ui.mycar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
import com.bravario.car.ui.car.ActivityCarDetail;
import com.bravario.car.util.Utils;

public class ActivityMyCarBasicPassed extends BActivity implements View.OnClickListener, AppConstants, ActionListener {
    
    private AppModel mModel;
    private BravarioApplication mApp;
    private UserAction mUserAction;
    private MyCarAction mMyCarAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (BravarioApplication) getApplicationContext();
        mModel = mApp.getModel();
        mUserAction = (UserAction) mModel.getAction(AppModel.ActionType.UserAction);
        mMyCarAction = (MyCarAction) mModel.getAction(AppModel.ActionType.MyCarAction);
        // From here until the matching detach in onDestroy, this activity is a listener of
        // MyCarAction, so request results reach onSuccess and onFailure below.
        mMyCarAction.attach(this);
        setupViews(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMyCarAction.detach(this);
    }

    /**
     * Fills the summary rows from mMyCarAction.getMyCar(). If there is no car yet, the layout's
     * default texts stay unchanged.
     */
    private void updateAccordingToMyCar() {
        MyCarBean mycar = mMyCarAction.getMyCar();
        if (mycar != null) {
            TextView price_summary = (TextView) findViewById(R.id.price_summary);
            // The daily unit string is appended to the raw number, so a price_per_day of 200 shows
            // as "200" followed by that unit.
            price_summary.setText(mycar.price_per_day + getString(R.string.mycar_price_daily_unit));
            TextView info_summary = (TextView) findViewById(R.id.info_summary);
            info_summary.setText(mycar.car_no);
            TextView config_summary = (TextView) findViewById(R.id.config_summary);
            String opt = mycar.getOptionalString(this);
            // An empty options string would leave the row blank, so the "none" label is shown in
            // its place.
            if (opt.length() == 0) {
                opt = getString(R.string.label_none);
            }
            config_summary.setText(opt);
            TextView server_manager_summary = (TextView) findViewById(R.id.server_manager_summary);
            server_manager_summary.setText(mycar.location);
            TextView desc_summary = (TextView) findViewById(R.id.desc_summary);
            desc_summary.setText(mycar.description);
        }
    }
    
    private void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mycar_basic_passed);
        findViewById(R.id.lyt_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.txt_title)).setText(R.string.mycar_basic_info);
        TextView txt_right_menu = (TextView) findViewById(R.id.txt_right_menu);
        txt_right_menu.setText(R.string.mycar_preview);
        txt_right_menu.setOnClickListener(this);

        findViewById(R.id.bar_real_position).setOnClickListener(this);
        findViewById(R.id.bar_price).setOnClickListener(this);
        findViewById(R.id.bar_info).setOnClickListener(this);
        findViewById(R.id.bar_photo).setOnClickListener(this);
        findViewById(R.id.bar_config).setOnClickListener(this);
        findViewById(R.id.bar_server_manager).setOnClickListener(this);
        findViewById(R.id.bar_desc).setOnClickListener(this);
        findViewById(R.id.bar_authen).setOnClickListener(this);
        // Runs after every row listener is bound, so the first render already reflects the current
        // car.
        updateAccordingToMyCar();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lyt_back:
                finish();
                break;
                
            case R.id.bar_real_position: {
                Toast.makeText(ActivityMyCarBasicPassed.this, this.getString(R.string.have_not_real_location_info_temporary),Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.bar_price: {
                Intent intent =new Intent();
                intent.setClass(ActivityMyCarBasicPassed.this, ActivityMyCarPrice.class);
                startActivity(intent);
                break;
            }
            case R.id.bar_info: {
                Intent intent =new Intent();
                intent.setClass(ActivityMyCarBasicPassed.this, ActivityMyCarInfo.class);
                startActivity(intent);
                break;
            }
            case R.id.bar_photo: {
                Intent intent =new Intent();
                intent.setClass(ActivityMyCarBasicPassed.this, ActivityMyCarPhotos.class);
                startActivity(intent);
                break;
            }
            case R.id.bar_config: {
                // The car is dereferenced without a null check, so this row needs a loaded car.
                final MyCarBean myCar = mMyCarAction.getMyCar();
                final String[] items = getResources().getStringArray(R.array.items_car_config);
                final boolean[] selected = new boolean[items.length];
                for (int i = 0; i < selected.length; i++) {
                    // Item index i maps to option level i + 1. For example, the first array entry
                    // is level 1 and the third is level 3.
                    selected[i] = myCar.hasOptionalByLevel(i + 1);
                }
                new AlertDialog.Builder(this)
                .setTitle(R.string.car_config)
                .setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The captured array is changed in place, so the OK handler below reads
                        // the user's final ticks. Each tap on the row builds a fresh array, which
                        // means choices left behind by Cancel are dropped.
                        selected[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView config_summary = (TextView) findViewById(R.id.config_summary);
                        String summary = "";
                        // Only the config bits, plus the keys identifying the car, are sent
                        MyCarBean changed = new MyCarBean();
                        // The bean starts from the stored config, and only the levels toggled
                        // below move it away from that value.
                        changed.config = mMyCarAction.getMyCar().config;
                        changed.car_no = mMyCarAction.getMyCar().car_no;
                        changed.owner_phone = mMyCarAction.getMyCar().owner_phone;
                        // Each level is set or cleared in turn while the labels of ticked items
                        // are gathered. For example, ticking the first and third of three items
                        // gives "A;C;".
                        for (int i = 0; i < selected.length; i++) {
                            if (selected[i]) {
                                changed.setOptionalByLevel(i + 1);
                                summary = summary + items[i] + ";";
                            } else {
                                changed.clearOptionalByLevel(i + 1);
                            }
                            // The summary view is rewritten on every pass, so the text left after
                            // the last pass is the one shown.
                            if (summary.length() == 0) {
                                config_summary.setText(R.string.label_none);
                            } else {
                                config_summary.setText(summary);
                            }
                            Utils.Log.d("ActivityMyCarBasic onClick config:" + changed.config);
                        }
                        // An update is requested only when the rebuilt config is non-null and
                        // differs from the stored car's config. Unchanged choices send nothing.
                        if (changed.config != null && !changed.config.equals(mMyCarAction.getMyCar().config)) {
                            mMyCarAction.updateMyCar(changed, mUserAction.getUser(), "MyCarAction_updateMyCar");
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null).show();
                break;
            }
            case R.id.bar_server_manager: {
                Intent intent =new Intent(ActivityMyCarBasicPassed.this, ActivityMyCarServerManage.class);
                startActivity(intent);
                break;
            }
            case R.id.bar_desc: {
                Intent intent =new Intent();
                intent.setClass(ActivityMyCarBasicPassed.this, ActivityMyCarDesc.class);
                startActivity(intent);
                break;
            }
            case R.id.bar_authen: {
                Intent intent =new Intent();
                intent.setClass(ActivityMyCarBasicPassed.this, ActivityAuthInfo.class);
                startActivity(intent);
                break;
            }
            case R.id.txt_right_menu: {
                Intent intent =new Intent(ActivityMyCarBasicPassed.this, ActivityCarDetail.class);
                // The car detail screen receives the car number under the "car_no" extra.
                intent.putExtra("car_no", mMyCarAction.getMyCar().car_no);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onSuccess(String operation) {
        // The tag must match the one passed to updateMyCar in the config dialog; other operations
        // are ignored.
        if ("MyCarAction_updateMyCar".equals(operation)) {
            updateAccordingToMyCar();
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        if ("MyCarAction_updateMyCar".equals(operation)) {
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
    }
    
}
