/*
 * Lets the user switch automatic order acceptance on or off for their car and pick a daily time
 * window in quarter-hour steps. onCreate takes the shared Item_User, Item_MyCar and Item_MyCarList
 * from the app model, registers as an observer of Item_MyCar and snapshots the car's start and end
 * times. Toggling sends an update through Item_MyCar.updateMyCar and shows a progress dialog,
 * which the observer callbacks dismiss before redrawing through updateAccordingToMyCar. Picking a
 * time only edits the shared Gson_MyCar in place; the window reaches the server from onDestroy,
 * and only when auto-accept is on and the window differs from the snapshot.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.Item_MyCarList;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.model.item.gson.Gson_MyCarOrderBadge;
import com.bravario.car.util.Utils;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class ActivityMyCarAutoAccept extends Activity implements View.OnClickListener,
    AppConstants, OnWheelChangedListener, Item_MyCar.Item_MyCarObserver {

    private TextView mButtonAutoAccept;
    private TextView mSummaryTimeFrom;
    private TextView mSummaryTimeTo;

    private WheelView mWheelHour;
    private WheelView mWheelMinute;

    private AlertDialog mDialogHourMinutePicker;
    private AlertDialog mDialogOpenAutoAccept;
    private ProgressDialog mDialogProgress;

    /**
     * Index 0 holds the start time and index 1 the end time. Hour entries are 0 to 23, but minute
     * entries are indexes 0 to 3 into the quarter-hour list {0, 15, 30, 45}, not minutes.
     */
    private int[] mWheelHourValues = new int[2];
    private int[] mWheelMinuteValues = new int[2];

    private BravarioApplication mApp;
    private AppModel mModel;

    private Item_User mItem_User;       //  用户信息
    private Item_MyCar mItem_MyCar;
    private Item_MyCarList mItem_MyCarList;

    /**
     * Which side the picker is editing: 0 for the start, 1 for the end. popupHourMinutePicker sets
     * it, and onChanged and the OK handler read it.
     */
    private int mWhich;
    /**
     * Holds the window as loaded in onCreate. onDestroy compares against it and then reuses the
     * same object as the update payload.
     */
    private Gson_MyCar mGson_Original;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (BravarioApplication) getApplicationContext();
        mModel = mApp.getModel();

        mItem_User = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
        mItem_MyCar = (Item_MyCar) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
        // Paired with the detach in onDestroy; the observer callbacks below can run only between
        // the two.
        mItem_MyCar.attach(this);
        mItem_MyCarList = (Item_MyCarList) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCARLIST);

        Gson_MyCar mycar = mItem_MyCar.getMyCar();
        // Without a car there is nothing to configure, so the screen closes before any view is
        // built. onDestroy still runs, and its null checks cover this case.
        if (mycar == null) {
            finish();
            return;
        } else {
            mGson_Original = new Gson_MyCar();
            mGson_Original.start_time = mycar.start_time;
            mGson_Original.end_time = mycar.end_time;
        }

        setupViews(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mItem_MyCar.detach(this);
        //  自动接单已开启且时间段有改变时，更新服务器
        if (mItem_MyCar.getMyCar() != null && mGson_Original != null
            && mItem_MyCar.getMyCar().isAutoAcceptEnabled()
            && (mGson_Original.start_time != mItem_MyCar.getMyCar().start_time
            || mGson_Original.end_time != mItem_MyCar.getMyCar().end_time)) {
            Utils.Log.d("ActivityMyCarAutoAccept onDestroy update start_time and end_time");
            // The snapshot object becomes the payload. It gets the current window plus car_no and
            // owner_phone, the same identifying fields the toggle updates fill in.
            mGson_Original.start_time = mItem_MyCar.getMyCar().start_time;
            mGson_Original.end_time = mItem_MyCar.getMyCar().end_time;
            mGson_Original.car_no = mItem_MyCar.getMyCar().car_no;
            mGson_Original.owner_phone = mItem_MyCar.getMyCar().owner_phone;
            // The observer is already detached at this point, so no success or failure callback
            // for this request reaches this screen.
            mItem_MyCar.updateMyCar(mGson_Original);
        }
    }

    /**
     * Redraws the toggle and the time bar from the shared car. When auto-accept is enabled and a
     * time is null, it writes a default into the shared object: start 08:30 (hour 8, minute index
     * 2 gives 30) and end 23:30.
     */
    private void updateAccordingToMyCar() {
        Gson_MyCar mycar = mItem_MyCar.getMyCar();
        Utils.Log.d("ActivityMyCarAutoAccept updateAccordingToMyCar mycar:" + mycar);
        if (mycar != null) {
            if (mycar.isAutoAcceptEnabled()) {
                mButtonAutoAccept.setSelected(true);
                mButtonAutoAccept.setText(R.string.mycar_auto_accept_open);
                //  只允许整15分钟
                findViewById(R.id.bar_auto_accept_time).setVisibility(View.VISIBLE);
                final int MINUTES[] = {0, 15, 30, 45};
                if (mycar.start_time == null) {
                    mWheelHourValues[0] = 8;
                    mWheelMinuteValues[0] = 2;
                    mycar.start_time = String.format("%02d:%02d", mWheelHourValues[0], MINUTES[mWheelMinuteValues[0]]);
                } else {
                    // Splits "HH:MM" on the colon, so "9:15" gives hour 9 and minute index 1. A
                    // minute outside the quarter list leaves the previous index in place, which is
                    // 0 (:00) on first use. A value without a colon or digits makes the parsing
                    // throw.
                    String[] fields = mycar.start_time.split("\\:");
                    mWheelHourValues[0] = Integer.parseInt(fields[0]);
                    int minute = Integer.parseInt(fields[1]);
                    for (int i = 0; i < MINUTES.length; i++) {
                        if (MINUTES[i] == minute) {
                            mWheelMinuteValues[0] = i;
                        }
                    }
                }

                if (mycar.end_time == null) {
                    mWheelHourValues[1] = 23;
                    mWheelMinuteValues[1] = 2;
                    mycar.end_time= String.format("%02d:%02d", mWheelHourValues[1], MINUTES[mWheelMinuteValues[1]]);
                } else {
                    String[] fields = mycar.end_time.split("\\:");
                    mWheelHourValues[1] = Integer.parseInt(fields[0]);
                    int minute = Integer.parseInt(fields[1]);
                    for (int i = 0; i < MINUTES.length; i++) {
                        if (MINUTES[i] == minute) {
                            mWheelMinuteValues[1] = i;
                        }
                    }
                }

                // Shows the stored strings as they are, so a server time without zero padding
                // appears as received.
                mSummaryTimeFrom.setText(mycar.start_time);
                mSummaryTimeTo.setText(mycar.end_time);
            } else {
                // The wheel slots are left as they were, so they keep their values if auto-accept
                // is enabled again.
                mButtonAutoAccept.setSelected(false);
                mButtonAutoAccept.setText(R.string.mycar_auto_accept_closed);
                findViewById(R.id.bar_auto_accept_time).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The content view must be set before any findViewById. updateAccordingToMyCar uses the toggle
     * and both summary views, so it runs last.
     */
    private void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mycar_auto_accept);

        findViewById(R.id.title_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.title_text)).setText(R.string.mycar_auto_accept_title);

        mButtonAutoAccept = (TextView)findViewById(R.id.button_auto_accept);
        mButtonAutoAccept.setOnClickListener(this);
        findViewById(R.id.text_about_violation).setOnClickListener(this);

        findViewById(R.id.bar_time_from).setOnClickListener(this);
        findViewById(R.id.bar_time_to).setOnClickListener(this);

        mSummaryTimeFrom = (TextView)findViewById(R.id.time_from_summary);
        mSummaryTimeTo = (TextView)findViewById(R.id.time_to_summary);

        updateAccordingToMyCar();
    }

    /**
     * The dialog is built once and shown again on later taps.
     */
    private void popupDialogAutoAccept() {
        if (mDialogOpenAutoAccept == null) {
            mDialogOpenAutoAccept = new AlertDialog.Builder(this)
            .setTitle(R.string.mycar_auto_accept_dialog_title)
            .setMessage(getString(R.string.mycar_auto_accept_dialog_msg))
            .setPositiveButton(R.string.button_open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    //  - Update server
                    Gson_MyCar update = new Gson_MyCar();
                    // The payload carries only the enable flag, car_no and owner_phone. The time
                    // window is not part of it.
                    update.setAutoAcceptEnabled(true);
                    update.car_no = mItem_MyCar.getMyCar().car_no;
                    update.owner_phone = mItem_MyCar.getMyCar().owner_phone;
                    mItem_MyCar.updateMyCar(update);
                    // The spinner cannot be cancelled; only onMyCarUpdateOK, onMyCarUpdateFailed
                    // or onItemError dismisses it.
                    popupProgress(getString(R.string.msg_saving));
                }
            })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create();
        }

        mDialogOpenAutoAccept.show();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (wheel == mWheelHour) {
            mWheelHourValues[mWhich] = newValue;
        } else {
            mWheelMinuteValues[mWhich] = newValue;
        }
    }

    /**
     * A single dialog and a single pair of wheels are built on the first call and then shared by
     * both sides. The wheels scroll with animation only when the dialog already exists.
     */
    private void popupHourMinutePicker(int which) {
        mWhich = which;

        boolean animated = false;
        if (mDialogHourMinutePicker != null) {
            //  Shall animate if already popup
            animated = true;
        }

        if (mDialogHourMinutePicker == null) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.hour_min_picker, (ViewGroup) findViewById(R.id.hour_min_picker));

            mWheelHour = (WheelView) layout.findViewById(R.id.wheel_hour);
            mWheelHour.setVisibleItems(8);
            mWheelHour.addChangingListener(this);

            //  Set up adapter
            final String WHEEL_HOURS[] = new String[] {
                    "00", "01", "02", "03", "04", "05",
                    "06", "07", "08", "09", "10", "11",
                    "12", "13", "14", "15", "16", "17",
                    "18", "19", "20", "21", "22", "23"
            };
            mWheelHour.setViewAdapter(new ArrayWheelAdapter<String>(this, WHEEL_HOURS));

            mWheelMinute = (WheelView) layout.findViewById(R.id.wheel_minute);
            mWheelMinute.setVisibleItems(8);
            mWheelMinute.addChangingListener(this);

            //  Set up adapter
            final String WHEEL_MINUTES[] = new String[] {
                    "00", "15", "30", "45"
            };
            mWheelMinute.setViewAdapter(new ArrayWheelAdapter<String>(this, WHEEL_MINUTES));

            mDialogHourMinutePicker = new AlertDialog.Builder(this)
                    .setTitle(which == 0 ? R.string.mycar_auto_accept_time_from
                                         : R.string.mycar_auto_accept_time_to)
                    .setView(layout)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The side comes from mWhich at click time, not from the which
                            // argument, which here is the button id.
                            mDialogHourMinutePicker.dismiss();

                            Gson_MyCar mycar = mItem_MyCar.getMyCar();
                            final int MINUTES[] = {0, 15, 30, 45};
                            if (mWhich == 0) {
                                mycar.start_time = String.format("%02d:%02d", mWheelHourValues[0], MINUTES[mWheelMinuteValues[0]]);
                                mSummaryTimeFrom.setText(mycar.start_time);
                            } else {
                                mycar.end_time = String.format("%02d:%02d", mWheelHourValues[1], MINUTES[mWheelMinuteValues[1]]);
                                mSummaryTimeTo.setText(mycar.end_time);
                            }
                            if (mycar.start_time != null && mycar.end_time != null) {
                                // Times are compared as minutes of the day from the wheel values,
                                // since a server time may lack zero padding. An equal start and
                                // end passes; only a start after the end is rejected.
                                if (mWheelHourValues[0] * 60 + MINUTES[mWheelMinuteValues[0]]
                                        > mWheelHourValues[1] * 60 + MINUTES[mWheelMinuteValues[1]]) {
                                    // Worked example: start 18:00 is 1080 minutes and end 09:30 is
                                    // 570 minutes. Since 1080 > 570, the user sees the toast and
                                    // the end is reset to 18:00, in both the string and the wheel
                                    // slots.
                                    Toast.makeText(ActivityMyCarAutoAccept.this, R.string.mycar_auto_accept_time_err, Toast.LENGTH_SHORT)
                                            .show();
                                    //  结束时间与开始时间保持一致
                                    mycar.end_time = mycar.start_time;
                                    mWheelHourValues[1] = mWheelHourValues[0];
                                    mWheelMinuteValues[1] = mWheelMinuteValues[0];
                                    mSummaryTimeTo.setText(mycar.end_time);
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .create();
        }

        //  The dialog is reused, so refresh the title for the current side
        mDialogHourMinutePicker.setTitle(mWhich == 0 ? R.string.mycar_auto_accept_time_from
                                                     : R.string.mycar_auto_accept_time_to);
        // The wheels are positioned from the slot of the current side every time the dialog opens.
        // Cancel does not restore the slots, so a reopened picker starts from the last scrolled
        // position even though the summary text kept the old time.
        mDialogHourMinutePicker.show();
        mWheelHour.setCurrentItem(mWheelHourValues[mWhich], animated);
        mWheelMinute.setCurrentItem(mWheelMinuteValues[mWhich], animated);
    }

    /**
     * A single spinner is created once and reused, and only its message changes between uses.
     */
    private void popupProgress(final String msg) {
        if (mDialogProgress == null) {
            mDialogProgress = new ProgressDialog(this);
            mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialogProgress.setCancelable(false);
        }

        mDialogProgress.setMessage(msg);
        mDialogProgress.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back: {
                finish();
                break;
            }

            case R.id.button_auto_accept: {
                // The selected state means auto-accept is on, as set by updateAccordingToMyCar.
                // Turning it off is sent at once, while turning it on first asks for confirmation.
                if (mButtonAutoAccept.isSelected()) {
                    //  - Update server
                    Gson_MyCar update = new Gson_MyCar();
                    update.setAutoAcceptEnabled(false);
                    update.car_no = mItem_MyCar.getMyCar().car_no;
                    update.owner_phone = mItem_MyCar.getMyCar().owner_phone;
                    mItem_MyCar.updateMyCar(update);
                    popupProgress(getString(R.string.msg_saving));
                } else {
                    popupDialogAutoAccept();
                }
                break;
            }

            // The picker takes 0 for the start time and 1 for the end time, matching the indexes
            // of the wheel slot arrays.
            case R.id.bar_time_from: {
                popupHourMinutePicker(0);
                break;
            }

            case R.id.bar_time_to: {
                popupHourMinutePicker(1);
                break;
            }

            case R.id.text_about_violation: {
                ActivityWebView.launchActivityAboutAutoAcceptViolation(this);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onMyCarUpdateOK(boolean isAdd) {
        Utils.Log.d("ActivityMyCarAutoAccept onMyCarUpdateOK");
        if (mDialogProgress != null) {
            mDialogProgress.dismiss();
        }
        updateAccordingToMyCar();
    }

    @Override
    public void onMyCarUpdateFailed(String reason) {
        Utils.Log.d("ActivityMyCarAutoAccept onMyCarUpdateFailed");
        Utils.ErrHandler.toastErrMsg(this, reason);
        if (mDialogProgress != null) {
            mDialogProgress.dismiss();
        }
        updateAccordingToMyCar();
    }

    /**
     * This screen ignores the time-list, cover and order-badge notifications.
     */
    @Override
    public void onMyCarTimeListOK() {

    }

    @Override
    public void onMyCarTimeListFailed(String reason) {

    }

    @Override
    public void onCoverUpdated() {

    }

    @Override
    public void onMyCarOrderBadgeOK(Gson_MyCarOrderBadge gson) {

    }

    @Override
    public void onMyCarOrderBadgeFailed(String reason) {

    }

    @Override
    public void onItemError(IItem item, ErrorNO err) {
        Utils.Log.d("ActivityMyCarAutoAccept onItemError err:" + err);
        if (item instanceof Item_MyCar) {
            Utils.ErrHandler.toastErrMsg(this, err);
            if (mDialogProgress != null) {
                mDialogProgress.dismiss();
            }
        }
    }
}
