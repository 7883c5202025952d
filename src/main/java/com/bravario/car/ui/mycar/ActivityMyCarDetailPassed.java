/*
 * Shows the dashboard for the user's car: a cover card with model, price, gearbox, year and rent
 * status, a rentable switch, and a Monday-to-Sunday strip of the current week. The strip is
 * coloured by each day's status from the car. onCreate requests the car's time list, and a
 * pull-to-refresh gesture requests it again. That result ends the refresh, repaints the strip and
 * then requests order badges. Toggling the switch submits a rentable-only update behind a progress
 * dialog, and either outcome redraws the card from the stored car. Buttons open the editing, time,
 * service and order screens.
 */
package com.bravario.car.ui.mycar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.BravarioApplication;
import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.MyCarListAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.ui.BActivity;
import com.bravario.car.util.LogUtil;
import com.bravario.car.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zcw.togglebutton.ToggleButton;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.Calendar;

public class ActivityMyCarDetailPassed extends BActivity implements View.OnClickListener, AppConstants, ActionListener {

    private static final String TAG = "ActivityMyCarDetailPassed";
    private AppModel mModel;
    private BravarioApplication mApp;
    private UserAction mUserAction;
    private MyCarAction mMyCarAction;
    private MyCarListAction mMyCarListAction;
    /**
     * Image loading options: placeholder for an empty URI, memory and disk caching, power-of-two
     * downsampling, RGB_565 bitmaps and a 300 ms fade-in.
     */
    private DisplayImageOptions mDisplayOptions;
    private String mLaunchedCarNO;
    private ToggleButton toggleButton_rentable;
    private TextView[] txt_dates;
    /**
     * Midnight of this week's Monday. initDate sets it and setDate starts from it, so initDate
     * must run first.
     */
    private Calendar mCalendarMon;
    private PtrClassicFrameLayout mPtrFrame;
    protected ProgressDialog mDialogProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (BravarioApplication) getApplicationContext();
        mModel = mApp.getModel();
        mUserAction = (UserAction) mModel.getAction(AppModel.ActionType.UserAction);
        mMyCarAction = (MyCarAction) mModel.getAction(AppModel.ActionType.MyCarAction);
        mMyCarAction.attach(this);
        mMyCarListAction = (MyCarListAction) mModel.getAction(AppModel.ActionType.MyCarListAction);
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.drawable_image_loader_default)
                .cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300)).build();
        setupViews(savedInstanceState);
        // Runs after setupViews, so the pull-to-refresh frame exists when the result arrives. The
        // result is matched by the "MyCarAction_mycarTimeList" tag in the callbacks.
        mMyCarAction.mycarTimeList(mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(), "MyCarAction_mycarTimeList");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMyCarAction.detach(this);
    }

    private void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mycar_detail_passed);
        findViewById(R.id.lyt_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.txt_title)).setText(mMyCarAction.getMyCar().car_no);
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_layout);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull issues the same time-list request as onCreate, and both result callbacks
                // call refreshComplete to end the gesture.
                mMyCarAction.mycarTimeList(mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(), "MyCarAction_mycarTimeList");
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh starts only when the content is at its top and can be pulled down, as
                // decided by the library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        findViewById(R.id.bar_cover).setOnClickListener(this);
        findViewById(R.id.btn_server_manage).setOnClickListener(this);
        findViewById(R.id.btn_price_manage).setOnClickListener(this);
        findViewById(R.id.order_ongoing).setOnClickListener(this);
        findViewById(R.id.order_done).setOnClickListener(this);
        findViewById(R.id.order_cancel).setOnClickListener(this);
        findViewById(R.id.bar_time).setOnClickListener(this);

        toggleButton_rentable = (ToggleButton) findViewById(R.id.btn_rent_switch);
        toggleButton_rentable.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                LogUtil.d(TAG, "btn_rent_switch onToggle:"+(on?"on":"off"));
                // The update bean carries just the rentable flag plus the car number and owner
                // phone that identify the car.
                MyCarBean myCarChanged = new MyCarBean();
                myCarChanged.setRentable(on);
                myCarChanged.car_no = mMyCarAction.getMyCarNo();
                myCarChanged.owner_phone = mUserAction.getUser().getPhone();
                // The non-cancellable progress dialog is dismissed in onSuccess or onFailure for
                // this tag.
                popupProgress(getString(R.string.msg_submitting_info));
                mMyCarAction.updateMyCar(myCarChanged, mUserAction.getUser(), "MyCarAction_updateMyCar");
            }
        });

        txt_dates = new TextView[7];
        txt_dates[0] = (TextView) findViewById(R.id.text_date_1);
        txt_dates[1] = (TextView) findViewById(R.id.text_date_2);
        txt_dates[2] = (TextView) findViewById(R.id.text_date_3);
        txt_dates[3] = (TextView) findViewById(R.id.text_date_4);
        txt_dates[4] = (TextView) findViewById(R.id.text_date_5);
        txt_dates[5] = (TextView) findViewById(R.id.text_date_6);
        txt_dates[6] = (TextView) findViewById(R.id.text_date_7);
        // initDate must come before updateAccordingToItemMyCar, because setDate reads
        // mCalendarMon, which initDate sets.
        initDate();

        updateAccordingToItemMyCar();
    }

    /**
     * Redraws the cover card, the rent status text and the switch from the car held by
     * MyCarAction, then recolours the week strip. Nothing happens when there is no car.
     */
    private void updateAccordingToItemMyCar() {
        if (mMyCarAction.getMyCar() != null) {
            View bar = findViewById(R.id.bar_cover);
            ImageView img_cover = (ImageView) bar.findViewById(R.id.mycar_cover);
            ImageLoader.getInstance().displayImage(mMyCarAction.getMyCar().getPhotoCover(), img_cover, mDisplayOptions);
            TextView mycar_model = (TextView) bar.findViewById(R.id.mycar_model);
            mycar_model.setText(mMyCarAction.getMyCar().brand + " " + mMyCarAction.getMyCar().model);
            TextView mycar_price = (TextView) bar.findViewById(R.id.mycar_price);
            mycar_price.setText(mMyCarAction.getMyCar().price_per_day + getString(R.string.mycar_price_daily_unit));
            TextView mycar_gearbox = (TextView) bar.findViewById(R.id.mycar_gearbox);
            // The gearbox text and the registration year are joined with three spaces, and
            // reg_time is put into the year format string.
            mycar_gearbox.setText(mMyCarAction.getMyCar().getGearBoxString(this) + "   " + String.format(getString(R.string.mycar_price_year), mMyCarAction.getMyCar().reg_time));
            TextView mycar_arrow = (TextView) bar.findViewById(R.id.mycar_arrow);

            TextView txt_rent_status = (TextView) bar.findViewById(R.id.txt_rent_status);
            txt_rent_status.setText(mMyCarAction.getMyCar().isRentable()?getString(R.string.rent_trusteeship):getString(R.string.disRentable));

            // The switch is set from the stored flag, so after an update it shows what the stored
            // car holds.
            if (mMyCarAction.getMyCar().isRentable()) {
                toggleButton_rentable.setToggleOn();
            } else {
                toggleButton_rentable.setToggleOff();
            }

            setDate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bar_time: {
                Intent intent =new Intent();
                intent.setClass(ActivityMyCarDetailPassed.this, ActivityMyCarUnavailableTime.class);
                startActivity(intent);
                break;
            }
            case R.id.bar_cover: {
                Intent intent =new Intent();
                intent.setClass(ActivityMyCarDetailPassed.this, ActivityMyCarBasicPassed.class);
                startActivity(intent);
                break;
            }
            case R.id.btn_server_manage:
                startActivity(new Intent(ActivityMyCarDetailPassed.this, ActivityMyCarServerManage.class));
                break;
            case R.id.btn_price_manage: {
                Intent intent =new Intent();
                intent.setClass(ActivityMyCarDetailPassed.this, ActivityMyCarPrice.class);
                startActivity(intent);
                break;
            }
            case R.id.order_ongoing: {
                ActivityOrderMgr.launchOngoing(ActivityMyCarDetailPassed.this);
                break;
            }
            case R.id.order_done: {
                ActivityOrderMgr.launchDone(ActivityMyCarDetailPassed.this);
                break;
            }
            case R.id.order_cancel: {
                ActivityOrderMgr.launchCanceled(ActivityMyCarDetailPassed.this);
                break;
            }
            case R.id.lyt_back:
                finish();
                break;
        }
    }

    // Shows the day numbers of the current week, starting on Monday
    private void initDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar numbers days from Sunday as 1 to Saturday as 7. Subtracting 2 gives days since
        // Monday, and Sunday's -1 becomes 6. For example, Wednesday (4) gives 2, so the calendar
        // steps back two days to Monday.
        int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);
        dayWeek -= 2;
        if (dayWeek < 0) {
            dayWeek = 6;
        }
        calendar.add(Calendar.DAY_OF_MONTH, -dayWeek);
        // A separate copy keeps Monday for setDate, because the loop below moves calendar forward.
        mCalendarMon = Calendar.getInstance();
        mCalendarMon.setTime(calendar.getTime());
        Utils.Time.setMidnight(mCalendarMon);
        // Each label gets its day-of-month number, and Calendar handles month rollover. For
        // example, a Monday on the 29th of a 30-day month gives 29, 30, 1, 2, 3, 4, 5.
        for (int i = 0; i < 7; i++) {
            txt_dates[i].setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Walks the seven days from mCalendarMon and asks the car for each day's status. Status 1 or 2
     * gets a red circle, 8 a blue circle, and any other value a plain white background.
     */
    private void setDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mCalendarMon.getTime());
        calendar.get(Calendar.DAY_OF_MONTH);
        int status;
        for (int i = 0; i < 7; i++) {
            // This needs a loaded car; the callers reach it after getMyCar() has been used.
            status = mMyCarAction.getMyCar().getDateStatus(calendar);
            switch (status) {
                case 1:
                case 2:
                    txt_dates[i].setBackgroundResource(R.drawable.bg_red_circle);
                    break;
                case 8:
                    txt_dates[i].setBackgroundResource(R.drawable.bg_blue_circle);
                    break;
                default:
                    txt_dates[i].setBackgroundColor(getResources().getColor(R.color.white));
                    break;
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * The dialog is created on first use and then reused. It cannot be cancelled by the user, so
     * only the result callbacks close it.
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
    public void onSuccess(String operation) {
        if ("MyCarAction_mycarTimeList".equals(operation)) {
            mPtrFrame.refreshComplete();
            // After the time list arrives, the strip is repainted and then the order badges are
            // requested. The badge result has no branch in this listener.
            setDate();
            mMyCarAction.badgeMyCarOrder(mUserAction.getUser().getPhone(), mUserAction.getUser().getToken(), "MyCarAction_badgeMyCarOrder");
        } else if ("MyCarAction_updateMyCar".equals(operation)) {
            if (mDialogProgress != null)
                mDialogProgress.dismiss();
            // On success the card is redrawn, so the status text and switch follow the stored car.
            updateAccordingToItemMyCar();
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        if ("MyCarAction_mycarTimeList".equals(operation)) {
            mPtrFrame.refreshComplete();
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        } else if ("MyCarAction_updateMyCar".equals(operation)) {
            if (mDialogProgress != null)
                mDialogProgress.dismiss();
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
            // On failure the card is also redrawn from the car held by MyCarAction, so the switch
            // shows that car's rentable state, not the position the user left it in.
            updateAccordingToItemMyCar();
        }
    }
}
