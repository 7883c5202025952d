/*
 * Lets a car owner mark the days in the coming two months when the car is unavailable, on a
 * calendar that allows picking several days at once. onCreate registers the activity as listener
 * on the car action and requests the car's time list; the reply arrives through onSuccess or
 * onFailure, matched by the operation tag passed with the request. On success the calendar is
 * rebuilt from the loaded car: rented days are highlighted and can't be picked, and days already
 * marked unavailable start selected. Weekday toggles add or remove whole weekdays across the
 * range. Save sends the selected and rented days back and closes the screen once the update
 * succeeds.
 */
package com.bravario.car.ui.mycar;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
import com.bravario.car.util.Utils;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ActivityMyCarUnavailableTime extends BActivity
        implements View.OnClickListener, AppConstants, CalendarPickerView.DateSelectableFilter, ActionListener {
    /**
     * View states for switchTo; each one shows exactly one of the content, loading and
     * network-error bars.
     */
    private static final int ASTATUS_LOADING = 0;
    private static final int ASTATUS_CONTENT = 1;
    private static final int ASTATUS_ERROR = 2;

    private BravarioApplication mApp;
    private AppModel mModel;
    private MyCarAction mMyCarAction;
    private UserAction mUserAction;

    /**
     * Starts at -1, which matches no state, so the first switchTo call always updates the views.
     */
    private int mCurrentStatus = -1;
    private int mLaunchedUnavailableDays = 0;

    /**
     * Bounds of the calendar range, both at local midnight; the max is today plus two months and
     * is excluded from the range.
     */
    private Calendar mCalendarMin;
    private Calendar mCalendarMax;
    private CalendarPickerView mCalendarPickerView;
    /**
     * Rented days found during the last rebuild; they are highlighted and are also sent with the
     * selection on save.
     */
    private List<Date> mOnRentingDateList;

    /**
     * Created on first use by popupProgress, then reused; callbacks dismiss it only when it was
     * created.
     */
    protected ProgressDialog mDialogProgress;

    private View mCheckWeekend6;
    private View mCheckWeekend7;
    private View mCheckWorkingDay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (BravarioApplication) getApplicationContext();
        mModel = mApp.getModel();
        mUserAction = (UserAction) mModel.getAction(AppModel.ActionType.UserAction);
        mMyCarAction = (MyCarAction) mModel.getAction(AppModel.ActionType.MyCarAction);
        // The registration lets this activity receive onSuccess and onFailure; it is removed again
        // in onDestroy.
        mMyCarAction.attach(this);
        mOnRentingDateList = new ArrayList<Date>();
        // launchMe stores the day count in a nested bundle, so it is read from that bundle;
        // without the bundle the count stays 0.
        Bundle bundle = getIntent().getBundleExtra("bundle_extra_activity");
        if(bundle != null) {
            mLaunchedUnavailableDays = bundle.getInt("unavailable_days");
        }
        // setupViews must run first because it sets the content view that switchTo looks views up
        // in.
        setupViews(savedInstanceState);
        switchTo(ASTATUS_LOADING);
        // The tag string is how onSuccess and onFailure recognise this reply, so it must stay
        // equal to the strings compared there.
        mMyCarAction.mycarTimeList(mUserAction.getUser().getPhone(),
                mUserAction.getUser().getToken(), "MyCarAction_mycarTimeList");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching stops replies from reaching an activity that has been destroyed.
        mMyCarAction.detach(this);
    }

    /**
     * Does nothing when the requested state is already shown, so repeated calls with the same
     * state cost no view lookups.
     */
    private void switchTo(int status) {
        if (mCurrentStatus != status) {
            mCurrentStatus = status;
            switch (mCurrentStatus) {
                case ASTATUS_LOADING: {
                    findViewById(R.id.bar_content).setVisibility(View.INVISIBLE);
                    findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
                    findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
                    break;
                }
                case ASTATUS_CONTENT: {
                    findViewById(R.id.bar_content).setVisibility(View.VISIBLE);
                    findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                    findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
                    break;
                }
                case ASTATUS_ERROR: {
                    findViewById(R.id.bar_content).setVisibility(View.INVISIBLE);
                    findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
                    findViewById(R.id.bar_network_err).setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the calendar from the loaded car: days with status 1 or 2 are highlighted as
     * rented, days with status 8 are preselected. The walk covers mCalendarMin up to the
     * day before mCalendarMax.
     */
    private void updateAccordingToMyCar() {
        MyCarBean mycar = mMyCarAction.getMyCar();
        if (mycar != null) {
            Utils.Log.d("ActivityMyCarTime updateAccordingToMyCar mycar:" + mycar);
            // The filter is detached during the walk and reattached once the rented list is
            // rebuilt.
            mCalendarPickerView.setDateSelectableFilter(null);
            mOnRentingDateList.clear();
            Calendar cal = Calendar.getInstance();
            cal.setTime(mCalendarMin.getTime());
            Utils.Time.setMidnight(cal);
            // The calendar's max date is exclusive, so the walk stops before mCalendarMax.
            while (cal.before(mCalendarMax)) {
                int status = mycar.getDateStatus(cal);
                switch (status) {
                    // dates already taken by a rental
                    case 1:
                    case 2: {
                        mOnRentingDateList.add(cal.getTime());
                        break;
                    }
                    // dates the owner marked as unavailable
                    case 8: {
                        // Selecting a selected date unselects it, so a second load skips those.
                        if (!mCalendarPickerView.getSelectedDates().contains(cal.getTime())) {
                            mCalendarPickerView.selectDate(cal.getTime());
                        }
                        break;
                    }
                    default:
                        break;
                }
                cal.add(Calendar.DATE, 1);
            }
            // Highlighting is applied once, with the full list, after the walk.
            mCalendarPickerView.highlightDates(mOnRentingDateList);
            mCalendarPickerView.setDateSelectableFilter(this);
        }
    }

    private void setupViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mycar_unavailable_time);

        findViewById(R.id.lyt_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_title)).setText(R.string.time_available);
        findViewById(R.id.button_refresh).setOnClickListener(this);

        mCheckWorkingDay = findViewById(R.id.bar_working_day);
        mCheckWorkingDay.setOnClickListener(this);

        mCheckWeekend6 = findViewById(R.id.bar_weekend_saturday);
        mCheckWeekend6.setOnClickListener(this);

        mCheckWeekend7 = findViewById(R.id.bar_weekend_sunday);
        mCheckWeekend7.setOnClickListener(this);

        findViewById(R.id.button_save).setOnClickListener(this);

        mCalendarPickerView = (CalendarPickerView) findViewById(R.id.calendar_view);

        // Both bounds are cut to midnight so the loop comparisons line up with the whole-day dates
        // the calendar holds.
        mCalendarMin = Calendar.getInstance();
        Utils.Time.setMidnight(mCalendarMin);
        mCalendarMax = Calendar.getInstance();
        Utils.Time.setMidnight(mCalendarMax);
        // For example, if today is the 10th of a month, the range ends just before the 10th two
        // months later.
        mCalendarMax.add(Calendar.MONTH, 2);

        // MULTIPLE mode lets the owner pick any set of days rather than a single day or a range.
        mCalendarPickerView
                .init(mCalendarMin.getTime(), mCalendarMax.getTime())
                .inMode(CalendarPickerView.SelectionMode.MULTIPLE);
        // Installed before any car data is loaded, so isDateSelectable can be called before the
        // first reply arrives.
        mCalendarPickerView.setDateSelectableFilter(this);
    }

    @Override
    public boolean isDateSelectable(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return !mMyCarAction.getMyCar().isDateOnRenting(cal);
    }

    /**
     * Selects or clears every day whose weekday index, with Sunday as 0 and Saturday as 6, lies
     * within the inclusive bounds. For example (1, 5) covers Monday to Friday and (0, 0) only
     * Sunday.
     */
    public void selectDayWeekly(int day_of_week_min, int day_of_week_max, boolean select) {
        Calendar cal = Calendar.getInstance();
        Utils.Time.setMidnight(cal);
        List<Date> selectedDates = mCalendarPickerView.getSelectedDates();
        if (select) {
            // Selecting walks from today up to the day before mCalendarMax and skips days already
            // selected, because selecting those again would clear them.
            while (cal.before(mCalendarMax)) {
                // Calendar.DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives Sunday 0, Monday
                // 1 and Saturday 6.
                int day_of_week = cal.get(Calendar.DAY_OF_WEEK) - 1;// begin with 0
                if (day_of_week >= day_of_week_min && day_of_week <= day_of_week_max) {
                    if (!selectedDates.contains(cal.getTime())) {
                        mCalendarPickerView.selectDate(cal.getTime());
                    }
                }
                cal.add(Calendar.DATE, 1);
            }
        } else {
            // Clearing touches only the days currently selected instead of walking the whole
            // range.
            for (Date date : selectedDates) {
                cal.setTime(date);
                int day_of_week = cal.get(Calendar.DAY_OF_WEEK) - 1;// begin with 0
                if (day_of_week >= day_of_week_min && day_of_week <= day_of_week_max) {
                    // In MULTIPLE mode, selecting a selected date unselects it.
                    mCalendarPickerView.selectDate(date);
                }
            }
        }
    }

    /**
     * The dialog can't be cancelled by the user; it stays up until an update callback dismisses
     * it.
     */
    protected void popupProgress(final String msg) {
        if (null == mDialogProgress) {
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
            case R.id.lyt_back: {
                finish();
                break;
            }
            case R.id.bar_working_day: {
                // The first child of each toggle bar carries the checked state, shown through its
                // selected flag.
                View text = ((ViewGroup)mCheckWorkingDay).getChildAt(0);
                text.setSelected(!text.isSelected());
                // The flag is flipped before the call, so the weekdays follow the new state:
                // checked selects them, unchecked clears them.
                selectDayWeekly(1, 5, text.isSelected());
                break;
            }
            case R.id.bar_weekend_saturday: {
                View text = ((ViewGroup)mCheckWeekend6).getChildAt(0);
                text.setSelected(!text.isSelected());
                selectDayWeekly(6, 6, text.isSelected());
                break;
            }
            case R.id.bar_weekend_sunday: {
                View text = ((ViewGroup)mCheckWeekend7).getChildAt(0);
                text.setSelected(!text.isSelected());
                selectDayWeekly(0, 0, text.isSelected());
                break;
            }
            case R.id.button_refresh: {
                mMyCarAction.getMyCar();
                // The same tag as in onCreate, so the reply rebuilds the calendar again through
                // onSuccess.
                mMyCarAction.mycarTimeList(mUserAction.getUser().getPhone(),
                        mUserAction.getUser().getToken(), "MyCarAction_mycarTimeList");
                switchTo(ASTATUS_LOADING);
                break;
            }
            case R.id.button_save: {
                MyCarBean mycar = mMyCarAction.getMyCar();
                List<Date> dates = mCalendarPickerView.getSelectedDates();
                // Rented days are merged into the selected days, so the list sent holds both
                // kinds.
                dates.addAll(mOnRentingDateList);
                // Sorted so the dates reach timeListFromDateList in chronological order.
                Collections.sort(dates);
                Calendar cal = Calendar.getInstance();
                for (Date date : dates) {
                    cal.setTime(date);
                    Utils.Log.d("ActivityMyCarUnavailableTime save date:" + Utils.Time.stringFrom(cal));
                }
                // Only the car number, owner phone and time list are filled in on the update bean.
                MyCarBean update = new MyCarBean();
                update.car_no = mycar.car_no;
                update.owner_phone = mycar.owner_phone;
                update.available_time_list = update.timeListFromDateList(dates);
                Utils.Log.d("ActivityMyCarUnavailableTime new available list:"
                        + update.available_time_list);
                // The progress dialog stays up until onSuccess or onFailure handles the update
                // tag.
                popupProgress(getString(R.string.msg_submitting_info));
                mMyCarAction.updateMyCar(update, mUserAction.getUser(), "MyCarAction_updateMyCar");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onSuccess(String operation) {
        // Content is shown before the rebuild so the calendar is visible when its dates are
        // selected and highlighted.
        if ("MyCarAction_mycarTimeList".equals(operation)) {
            switchTo(ASTATUS_CONTENT);
            updateAccordingToMyCar();
        } else if ("MyCarAction_updateMyCar".equals(operation)) {
            if (mDialogProgress != null) {
                mDialogProgress.dismiss();
            }
            Toast.makeText(this, R.string.msg_submit_info_ok, Toast.LENGTH_SHORT).show();
            // The screen closes only after a successful save; on failure it stays open so the
            // owner can try again.
            finish();
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        // The reason text is shown for every failed operation, before the tag decides what else to
        // do.
        Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        if ("MyCarAction_mycarTimeList".equals(operation)) {
            // A failed load shows the network-error bar, which holds the refresh button that
            // repeats the request.
            switchTo(ASTATUS_ERROR);
        } else if ("MyCarAction_updateMyCar".equals(operation)) {
            if(mDialogProgress != null) {
                mDialogProgress.dismiss();
            }
        }
    }

    /**
     * Packs the day count into a nested bundle under the keys that onCreate reads back.
     */
    public static void launchMe(Context context, int days) {
        Intent intent = new Intent();
        intent.setClass(context, ActivityMyCarUnavailableTime.class);
        Bundle bundle = new Bundle();
        bundle.putInt("unavailable_days", days);
        intent.putExtra("bundle_extra_activity", bundle);
        context.startActivity(intent);
    }
}
