/*
 * Lets a renter choose pick-up and return times for the car held by CarAction, get a fee estimate
 * from OrderAction, and submit the rental order. Tapping either time label opens a calendar
 * dialog. Choosing a date there leads into an hour/minute wheel dialog. The confirmed time is
 * checked against the other end of the rental and the car's availability before it is stored in
 * mOrder. Once both times are accepted, orderCalcfee asks for fees, and onSuccess/onFailure,
 * matched by operation tag strings, either refresh the fee list and total or clear both times.
 * submit checks the required order fields, copies car and renter data into mOrder, and on success
 * opens the order detail screen and closes this one.
 */
package com.bravario.car.ui.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.adapter.AdapterFeeList;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.CarAction;
import com.bravario.car.model.action.CarListAction;
import com.bravario.car.model.action.LocationAction;
import com.bravario.car.model.action.OrderAction;
import com.bravario.car.model.action.OrderListAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CarBeanBean;
import com.bravario.car.model.bean.CarListConditionBean;
import com.bravario.car.model.bean.FeeBean;
import com.bravario.car.model.bean.LocationBean;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.ui.other.ActivityWebView;
import com.bravario.car.util.Utils;
import com.squareup.timessquare.CalendarPickerView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Activity to submit car rent order.
 */
public class ActivitySubmitOrder extends BaseActivity implements ActionListener,
                                                                 CalendarPickerView.OnDateSelectedListener,
                                                                 CalendarPickerView.DateSelectableFilter,
                                                                 CalendarPickerView.OnInvalidDateSelectedListener,
                                                                 OnWheelChangedListener,
                                                                 View.OnClickListener {
    private CarAction mCarAction;
    private UserAction mUserAction;
    private OrderAction mOrderAction;
    /**
     * Order being built on this screen; time_from and time_to hold formatted time strings and stay
     * null until the wheel dialog accepts a time.
     */
    private OrderBean mOrder = null;
    private LocationBean mLocation = null;
    private LocationAction mLocationAction = null;
    private OrderListAction mOrderListAction = null;
    private CarListAction mCarListAction;
    private CalendarPickerView mCalendarPickerView;
    private AlertDialog mDialogDatePicker;
    /**
     * True while the pickers are choosing the pick-up ("from") time, false for the return ("to")
     * time; every date and wheel callback reads this field rather than a parameter, so it always
     * reflects the most recent popupDatePicker call.
     */
    private boolean mIsFromOrToTimePicker;
    private WheelView mWheelHour;
    private WheelView mWheelMinute;
    /**
     * Wheel positions, not clock values: the hour index 0–23 equals the hour, while the minute
     * index 0–3 is mapped through {0, 15, 30, 45} when the time is confirmed.
     */
    private int mWheelHourValue;
    private int mWheelMinuteValue;
    private AlertDialog mDialogHourMinutePicker;
    /**
     * Created on the first popupDatePicker call and reused afterwards; the date dialog sets their
     * day and the wheel dialog sets their hour and minute before they are turned into text.
     */
    private Calendar mCalendarFrom;
    private Calendar mCalendarTo;
    private CarListConditionBean mCarListCondition;
    /**
     * Rows shown by adapterFeeList; their positions are fixed when they are built in controller,
     * and onSuccess updates them by index, so that order must stay the same.
     */
    private List<FeeBean> mListFee;
    private AdapterFeeList adapterFeeList;

    private RelativeLayout lytBack;
    private TextView txtTitle;
    /**
     * Car area type copied from CarAction; "1" and "2" pick which fee rows are built and
     * refreshed, and any other value leaves the fee list empty.
     */
    private String area_type ;

    private int index = -1;

    private TextView tv_take_car_city;
    //接车门店
    private TextView tv_take_car_store;
    //接车时间
    private TextView tv_take_car_time;
    private TextView tv_back_car_city;
    //还车门店
    private TextView tv_back_car_store;
    //还车时间
    private TextView tv_back_car_time;
    private TextView tv_time_duration;
    private TextView txt_gasoline_fee;
    private TextView tv_insurer;
    private TextView tv_insurer_pay;
    private ImageView img_illegal_deposit_label;
    private TextView txt_illegal_deposit;
    private ListView lv_fee_list;
    private LinearLayout ll_total_fee;
    private TextView txt_angle_down;
    private TextView txt_angle_up;
    private TextView tv_total;
    private TextView tv_submit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHead(R.layout.head_base);
        setContent(R.layout.activity_submit_order_layout);
        mListFee = new ArrayList<>();
        initView();
        controller();
    }

    /**
     * Looks up every view, wires the clickable ones to this activity's onClick, and loads the icon
     * font used for the expand/collapse arrows.
     */
    private void initView() {
        lytBack = findViewById(R.id.lyt_back);
        lytBack.setOnClickListener(this);
        txtTitle = findViewById(R.id.txt_title);
        txtTitle.setText(R.string.submit_order);

        tv_take_car_city = findViewById(R.id.tv_take_car_city);
        tv_take_car_city.setTextColor(getResources().getColor(R.color.tv_bg2));

        tv_take_car_store = findViewById(R.id.tv_take_car_store);
        tv_take_car_store.setTextColor(getResources().getColor(R.color.tv_bg2));

        tv_take_car_time = findViewById(R.id.tv_take_car_time);
        tv_take_car_time.setOnClickListener(this);

        tv_back_car_city = findViewById(R.id.tv_back_car_city);
        tv_back_car_city.setTextColor(getResources().getColor(R.color.tv_bg2));

        tv_back_car_store = findViewById(R.id.tv_back_car_store);
        tv_back_car_store.setTextColor(getResources().getColor(R.color.tv_bg2));

        tv_back_car_time = findViewById(R.id.tv_back_car_time);
        tv_back_car_time.setOnClickListener(this);
        tv_time_duration = findViewById(R.id.tv_time_duration);
        txt_gasoline_fee = findViewById(R.id.txt_gasoline_fee);
        tv_insurer = findViewById(R.id.tv_insurer);
        tv_insurer_pay = findViewById(R.id.tv_insurer_pay);
        img_illegal_deposit_label = findViewById(R.id.img_illegal_deposit_label);
        img_illegal_deposit_label.setOnClickListener(this);
        txt_illegal_deposit = findViewById(R.id.txt_illegal_deposit);
        lv_fee_list = findViewById(R.id.lv_fee_list);
        ll_total_fee = findViewById(R.id.ll_total_fee);
        ll_total_fee.setOnClickListener(this);
        txt_angle_down = findViewById(R.id.txt_angle_down);
        txt_angle_up = findViewById(R.id.txt_angle_up);

        // The arrow labels draw their glyphs from this bundled font asset, so both views need the
        // typeface before they are shown.
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        txt_angle_down.setTypeface(font);
        txt_angle_up.setTypeface(font);
        tv_total = findViewById(R.id.tv_total);
        tv_submit = findViewById(R.id.tv_submit);
        tv_submit.setOnClickListener(this);
    }


    /**
     * Starts a fresh OrderBean, gets the shared action objects from mAppModel, and fills the
     * screen from the current car and the empty order. It also builds the fee rows that onSuccess
     * later updates in place.
     */
    private void controller() {
        mOrder = new OrderBean();
        mOrder.time_from = null;
        mOrder.time_to = null;
        mCarListAction = (CarListAction) mAppModel.getAction(AppModel.ActionType.CarListAction);
        mCarListCondition = mCarListAction.getCondition();
        mOrderAction = (OrderAction) mAppModel.getAction(AppModel.ActionType.OrderAction);
        // Registers this activity for OrderAction results; onDestroy detaches it, so the fee and
        // submit callbacks arrive only while the screen exists.
        mOrderAction.attach(this);
        mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
        mLocationAction = (LocationAction) mAppModel.getAction(AppModel.ActionType.LocationAction);
        mCarAction = (CarAction) mAppModel.getAction(AppModel.ActionType.CarAction);
        mOrderListAction = (OrderListAction)mAppModel.getAction(AppModel.ActionType.OrderListAction);
        area_type = mCarAction.getCar().area_type;
        mLocation = mLocationAction.getLocation();

        // Pick-up and return both show the car's own city and store; submit later copies the same
        // location into store_from and store_to.
        tv_take_car_city.setText(mCarAction.getCar().city);
        tv_take_car_store.setText(mCarAction.getCar().location);
        tv_back_car_city.setText(mCarAction.getCar().city);
        tv_back_car_store.setText(mCarAction.getCar().location);
        tv_time_duration.setText(Utils.Time.calculateDifference("", ""));

        txt_gasoline_fee.setText(mOrder.getGasTypeString(this));
        tv_insurer.setText(mOrder.getInsurerCompany(this));
        tv_insurer_pay.setText(mOrder.getInsurancePay());
        txt_illegal_deposit.setText(mOrder.getViolationDeposite());
        adapterFeeList = new AdapterFeeList(this);
        lv_fee_list.setAdapter(adapterFeeList);
        // Fee list items depend on the car's area type
        if("1".equals(area_type)){
            // Area type "1": every row from the delegate fee array starts at a zero amount, and
            // only row 0 is refreshed with the rent fee after calculation.
            String[] arr = getResources().getStringArray(R.array.arr_delegate_fee_list);
            for(int i = 0;i<arr.length;i++){
                FeeBean bean = new FeeBean();
                bean.title = arr[i];
                bean.content = "0.00元";
                mListFee.add(bean);
            }
        }else if("2".equals(area_type)){
            // Area type "2": rows 0–3 are filled from the order in this order: rent, service fee,
            // insurance and violation deposit. Rows past index 3 keep a null content. onSuccess
            // assumes this array has at least four entries.
            String[] arr = getResources().getStringArray(R.array.arr_self_fee_list);
            for(int i = 0;i<arr.length;i++){
                FeeBean bean = new FeeBean();
                bean.title = arr[i];
                switch (i){
                    case 0:
                        bean.content = mOrder.getRentFee();
                        break;
                    case 1:
                        bean.content = mOrder.getServiceFee();
                        break;
                    case 2:
                        bean.content = mOrder.getInsurancePay();
                        break;
                    case 3:
                        bean.content = mOrder.getViolationDeposite();
                        break;
                    default:
                        break;
                }
                mListFee.add(bean);
            }
        }

        adapterFeeList.setItems(mListFee);
        // The breakdown starts collapsed; tapping ll_total_fee toggles it together with the
        // down/up arrows.
        lv_fee_list.setVisibility(View.GONE);
        tv_total.setText(mOrder.getTotalStr());


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching matches the attach in controller and stops later OrderAction results from
        // reaching a finished activity.
        mOrderAction.detach(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.tv_submit:
                submit();
                break;
            case R.id.img_illegal_deposit_label:
                ActivityWebView.launchActivityIllegalDepositDesc(this);
                break;
            case R.id.ll_total_fee:

                // isShown is used as the toggle state: a visible list is collapsed with the down
                // arrow shown, and otherwise it is expanded with the up arrow shown.
                if(lv_fee_list.isShown()){
                    txt_angle_down.setVisibility(View.VISIBLE);
                    txt_angle_up.setVisibility(View.GONE);
                    lv_fee_list.setVisibility(View.GONE);
                }else{
                    txt_angle_down.setVisibility(View.GONE);
                    txt_angle_up.setVisibility(View.VISIBLE);
                    lv_fee_list.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_take_car_time:
                popupDatePicker(true);
                break;
            case R.id.tv_back_car_time:
                // The return time can only be picked after a pick-up time exists, because the
                // wheel dialog compares the two times.
                if (mOrder.time_from == null) {
                    Toast.makeText(this, R.string.picker_date_from_first, Toast.LENGTH_SHORT).show();
                } else {
                    popupDatePicker(false);
                }
                break;
            case R.id.lyt_back:
                finish();
                break;
        }
    }

    /**
     * 订单费用测算
     *
     * @param couponCode 优惠码
     */
    private void orderCalcfee(String couponCode) {
        // Fills renter, car and coupon on mOrder, then starts the fee request tagged
        // "OrderAction_orderCalcfee"; the reply comes back through onSuccess or onFailure with
        // that same tag.
        mOrder.renter = mUserAction.getUser().getPhone();
        mOrder.car_no = mCarAction.getCar().car_no;
        mOrder.coupon_no = couponCode;
        showProgress();
        mOrderAction.orderCalcfee(mOrder, mUserAction.getUser().getToken(), "OrderAction_orderCalcfee");

        /*Update the text view of time duration summary*/
        int[] dayHourMinute = Utils.Time.calcOffset(mOrder.time_from, mOrder.time_to);
        // The duration summary is worked out locally from the two time strings right away, without
        // waiting for the fee reply. The format receives days, hours and minutes in that order.
        String str_time_duration = String.format(getString(R.string.order_useperiod_summary), dayHourMinute[0], dayHourMinute[1], dayHourMinute[2]);
        tv_time_duration.setText(str_time_duration);

    }


    /**
     * Checks, in order, the pick-up time, the return time, the order number and the gas pay type,
     * stopping at the first one that fails with its own toast. The order is sent only after car,
     * renter and timestamp fields are copied in.
     */
    private void submit() {
        if (mOrder.time_from == null || mOrder.time_from.isEmpty()) {
            Toast.makeText(this, R.string.please_select_take_car_time_first, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mOrder.time_to == null || mOrder.time_to.isEmpty()) {
            Toast.makeText(this, R.string.please_select_back_car_time_first, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mOrder.order_no == null || mOrder.time_to.isEmpty()) {
            Toast.makeText(this,R.string.please_select_take_and_back_car_time_first,Toast.LENGTH_SHORT).show();
            return;
        }
        // gas_pay_type is set only in onActivityResult, so an order cannot be submitted until that
        // result has arrived.
        if (mOrder.gas_pay_type == null || mOrder.gas_pay_type.isEmpty()) {
            Toast.makeText(this, R.string.please_choose_gasoline_fee_pay_way, Toast.LENGTH_SHORT).show();
            return;
        }
        mOrder.store_from = mCarAction.getCar().location;
        mOrder.store_to = mCarAction.getCar().location;
        mOrder.renter = mUserAction.getUser().getPhone();
        // Stamps the local submission moment as "yyyy-MM-dd HH:mm:ss", formatted in the device's
        // default time zone.
        long nowMillis = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mOrder.current_time = sdf.format(nowMillis);
        CarBeanBean m_carBean = mCarAction.getCar();
        mOrder.brand = m_carBean.brand;
        mOrder.model = m_carBean.model;
        mOrder.cover = m_carBean.getPhotoCover();
        mOrder.area_type=m_carBean.area_type;
        showProgress();
        // Tagged "OrderAction_submitOrder"; the matching onSuccess branch opens the order detail
        // screen, and onFailure only shows the reason.
        mOrderAction.submitOrder(mOrder, mUserAction.getUser().getToken(), "OrderAction_submitOrder");
    }

    @Override
    public void onDateSelected(Date date) {
    }

    @Override
    public void onDateUnselected(Date date) {
        Utils.Log.d("ActivityOrderSubmit onDateUnselected date:" + date);

        (mIsFromOrToTimePicker ? mCalendarFrom : mCalendarTo).setTime(date);

        // In MULTIPLE mode the available dates start out selected, so tapping one unselects it and
        // lands here. The chosen day goes into the calendar for whichever end is being picked, and
        // the hour/minute dialog opens.
        mDialogDatePicker.dismiss();
        // Pop up hour & minute picker
        popupHourMinutePicker(mIsFromOrToTimePicker);
        // Selects the tapped date again so it keeps its "available" mark the next time the dialog
        // opens.
        mCalendarPickerView.selectDate(date);
    }

    @Override
    public boolean isDateSelectable(Date date) {
        Utils.Log.d("ActivityOrderSubmit isDateSelectable date:" + date);
        Calendar cal = Calendar.getInstance();
        CarBeanBean car = mCarAction.getCar();
        cal.setTime(date);
        // Only dates for which the car reports 1 can be picked directly. Any other value makes the
        // picker reject the tap and call onInvalidDateSelected.
        int rentable = car.isDateRentable(cal);
        return rentable == 1; // Accept <ONLY> fully rentable dates
    }

    @Override
    public void onInvalidDateSelected(Date date) {
        Calendar cal = Calendar.getInstance();
        CarBeanBean car = mCarAction.getCar();
        cal.setTime(date);
        int rentable = car.isDateRentable(cal);
        // Value 2 is the partly rentable case, accepted here just like a normal pick. Any other
        // rejected value only shows a toast and leaves the dialog open.
        if (rentable == 2) {
            // Partial rentable date -> treat as valid date
            ((mIsFromOrToTimePicker ? mCalendarFrom : mCalendarTo)).setTime(date);
            mDialogDatePicker.dismiss();
            // Pop-up hour & minute picker
            popupHourMinutePicker(mIsFromOrToTimePicker);
        } else {
            // Not rentable date
            Toast.makeText(this, R.string.picker_date_invalid, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Every wheel except the hour wheel is treated as the minute wheel; this is right because
        // these two wheels are the only ones that register this listener.
        if (wheel == mWheelHour) {
            mWheelHourValue = newValue;
        } else {
            mWheelMinuteValue = newValue;
        }
    }

    /**
     * Starts this screen with the car number as the "car_no" extra.
     */
    public static void launchAt(Context context, String car_no) {
        Intent intent = new Intent(context, ActivitySubmitOrder.class);
        intent.putExtra("car_no", car_no);
        context.startActivity(intent);
    }

    /**
     * Prepare and pop-up date picker.
     *
     * @param fromOrTo If date picker is used to choose 'fromDate' or 'toDate'
     */
    private void popupDatePicker(boolean fromOrTo) {

        mIsFromOrToTimePicker = fromOrTo;
        // The dialog, its calendar view and both Calendars are built only once. The two-month
        // window and the date marks reflect the car's availability at that first opening.
        if (mDialogDatePicker == null) {
            mCalendarFrom = Calendar.getInstance();
            mCalendarTo = Calendar.getInstance();

            // Inflate content view
            ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_time_picker, null, false);

            // Prepare CalendarPickerView
            mCalendarPickerView = (CalendarPickerView) layout.findViewById(R.id.calendar_view);
            mCalendarPickerView.setOnDateSelectedListener(this);
            Calendar calFrom = Calendar.getInstance();
            Calendar calTo = Calendar.getInstance();
            // Dates can be picked from now until two months ahead.
            calTo.add(Calendar.MONTH, 2);
            CarBeanBean car = mCarAction.getCar();
            // Sorts the car's listed dates by isDateRentable. Dates marked 2 are highlighted,
            // dates marked 3 are dropped, and the rest stay pre-selected as fully available. For
            // example, listed dates with results 1, 2 and 3 end up as one selected, one
            // highlighted and one unmarked.
            List<Date> available = car.dateListFromTimeList();
            List<Date> available_partial = new ArrayList<>();
            List<Date> not_available = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            for (Date d : available) {
                cal.setTime(d);
                int rentable = car.isDateRentable(cal);
                if (rentable == 2) {
                    available_partial.add(d);
                } else if (rentable == 3) {
                    not_available.add(d);
                }
            }
            available.removeAll(available_partial);
            available.removeAll(not_available);

            mCalendarPickerView.init(calFrom.getTime(), calTo.getTime())
                    .inMode(CalendarPickerView.SelectionMode.MULTIPLE)
                    .withSelectedDates(available)
                    .withHighlightedDates(available_partial);

            // These are set after init, so the filter and invalid-date handler apply to taps
            // rather than to the pre-selected dates.
            mCalendarPickerView.setDateSelectableFilter(this);
            mCalendarPickerView.setOnInvalidDateSelectedListener(this);

            // Pop up as a dialog
            mDialogDatePicker = new AlertDialog.Builder(this)
                    .setView(layout)
                    .setNeutralButton(R.string.button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();

            // The calendar view can only correct its size once the dialog window exists, so the
            // call waits for onShow.
            mDialogDatePicker.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Fix CalendarPickerView's dimens once the dialog is shown
                    mCalendarPickerView.fixDialogDimens();
                }
            });
        }
        // Reused on later calls; only mIsFromOrToTimePicker changes which end the next pick
        // applies to.
        mDialogDatePicker.show();
    }


    /**
     * Prepare and pop-up hour & minute picker.
     *
     * @param isFromOrTo If hour & min picker is used to choose 'fromTime' or 'toTime'
     */
    private void popupHourMinutePicker(final boolean isFromOrTo) {
        // Prepare hour & minute picker dialog
        if (mDialogHourMinutePicker == null) {
            // Built once; later calls only update the title and show the existing dialog, while
            // the OK handler reads mIsFromOrToTimePicker to see which end it is setting.
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.hour_min_picker,
                    (ViewGroup) findViewById(R.id.hour_min_picker));

            // Init hour wheel
            mWheelHour = (WheelView) layout.findViewById(R.id.wheel_hour);
            mWheelHour.setVisibleItems(8);
            mWheelHour.addChangingListener(this);
            final String[] WHEEL_HOURS = {"00", "01", "02", "03", "04", "05", "06", "07", "08",
                    "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
            mWheelHour.setViewAdapter(new ArrayWheelAdapter<>(this, WHEEL_HOURS));
            // Init minute wheel
            mWheelMinute = (WheelView) layout.findViewById(R.id.wheel_minute);
            mWheelMinute.setVisibleItems(8);
            mWheelMinute.addChangingListener(this);
            // Only quarter hours can be chosen; the OK handler maps the wheel index back through a
            // matching array.
            final String[] WHEEL_MINUTES = {"00", "15", "30", "45"};
            mWheelMinute.setViewAdapter(new ArrayWheelAdapter<>(this, WHEEL_MINUTES));

            // Pop up as a dialog
            mDialogHourMinutePicker = new AlertDialog.Builder(this)
                    .setTitle(isFromOrTo ? R.string.order_gettime_title : R.string.order_backtime_title)
                    .setView(layout)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDialogHourMinutePicker.dismiss();
                            // Converts the minute wheel index into minutes, for example index 3
                            // gives 45.
                            int[] MINUTES = {0, 15, 30, 45};
                            Calendar cal = (mIsFromOrToTimePicker ? mCalendarFrom : mCalendarTo);
                            cal.set(Calendar.HOUR, mWheelHourValue);
                            cal.set(Calendar.MINUTE, MINUTES[mWheelMinuteValue]);
                            // From here, text is the candidate time string. It is checked before
                            // it can replace time_from or time_to.
                            String text = Utils.Time.stringFrom(cal);
                            if (mIsFromOrToTimePicker) {
                                // With no return time yet, the pick-up time is accepted without
                                // checks and no fee request is made.
                                if (mOrder.time_to == null || mOrder.time_to.isEmpty()) {
                                    // No back car time has been selected yet
                                    tv_take_car_time.setText(Utils.Time.TimeFormat(text));
                                    mOrder.time_from = text;
                                } else {
                                    // Rejects rentals shorter than 30 minutes, for example pick-up
                                    // 10:00 with return 10:15 gives 15 and leaves time_from
                                    // unchanged. Returning early also skips the conflict and
                                    // duration checks.
                                    if(Utils.Time.minuteDifference(text,mOrder.time_to) < 30L){
                                        Toast.makeText(ActivitySubmitOrder.this, R.string.rent_car_should_not_less_than_half_hour, Toast.LENGTH_LONG).show();

                                        return;
                                    }
                                    // A non-null result holds the start and end of an unavailable
                                    // period overlapping the chosen range; both are shown in a
                                    // dialog and the time is not stored.
                                    Calendar[] conflict = mCarAction.getCar().getPeriodRentableConflict(mCalendarFrom, mCalendarTo);
                                    if (conflict != null) {
                                        Utils.Log.d("ActivityOrderSubmit time conflict from:" + conflict[0] + " to:" + conflict[1]);
                                        new AlertDialog.Builder(ActivitySubmitOrder.this)
                                                .setTitle(R.string.order_time_conflict_title)
                                                .setMessage(String.format(getString(R.string.order_time_conflict_msg),
                                                        Utils.Time.stringFrom(conflict[0]), Utils.Time.stringFrom(conflict[1])))
                                                .setPositiveButton(R.string.msg_err_known, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    } else {
                                        // All Good
                                        if (!mCarAction.getCar().isRentTimeDuarationAcceptable(mCalendarFrom, mCalendarTo)) {
                                            // The period is free but outside the car's allowed
                                            // rental length; the toast quotes the allowed range
                                            // and time_from stays as it was.
                                            String msg = String.format(getString(R.string.time_chosen_beyond), mCarAction.getCar().getRentTimeDurationString(ActivitySubmitOrder.this));
                                            Toast.makeText(ActivitySubmitOrder.this, msg, Toast.LENGTH_LONG).show();
                                        } else {
                                            // Only once every check passes are the label and
                                            // time_from updated and a new fee estimate requested.
                                            tv_take_car_time.setText(Utils.Time.TimeFormat(text));
                                            mOrder.time_from = text;
                                            orderCalcfee("");
                                        }
                                    }
                                }
                            } else {
                                // TIME TO
                                if (mOrder.time_from == null || mOrder.time_from.isEmpty()) {
                                    // No deliver car time has been selected
                                    tv_back_car_time.setText(Utils.Time.TimeFormat(text));
                                    // With no pick-up time yet, the return time is stored without
                                    // checks; onClick normally blocks this case before the dialog
                                    // opens.
                                    mOrder.time_to = text;
                                } else {
                                    // Same 30-minute minimum, measured from the stored pick-up
                                    // time to the candidate return time.
                                    if(Utils.Time.minuteDifference(mOrder.time_from,text) < 30L){
                                        Toast.makeText(ActivitySubmitOrder.this, R.string.rent_car_should_not_less_than_half_hour, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // Same conflict and duration checks as the pick-up branch.
                                    // mCalendarTo already holds the candidate time here, while
                                    // mCalendarFrom holds the last pick-up that was picked.
                                    Calendar[] conflict = mCarAction.getCar().getPeriodRentableConflict(mCalendarFrom, mCalendarTo);
                                    if (conflict != null) {
                                        Utils.Log.d("ActivityOrderSubmit time conflict from:" + conflict[0] + " to:" + conflict[1]);
                                        new AlertDialog.Builder(ActivitySubmitOrder.this)
                                                .setTitle(R.string.order_time_conflict_title)
                                                .setMessage(String.format(getString(R.string.order_time_conflict_msg), Utils.Time.stringFrom(conflict[0]), Utils.Time.stringFrom(conflict[1])))
                                                .setPositiveButton(R.string.msg_err_known, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    } else {
                                        // All Good
                                        if (!mCarAction.getCar().isRentTimeDuarationAcceptable(mCalendarFrom, mCalendarTo)) {
                                            String msg = String.format(getString(R.string.time_chosen_beyond), mCarAction.getCar().getRentTimeDurationString(ActivitySubmitOrder.this));
                                            Toast.makeText(ActivitySubmitOrder.this, msg, Toast.LENGTH_LONG).show();
                                        } else {
                                            tv_back_car_time.setText(Utils.Time.TimeFormat(text));
                                            mOrder.time_to = text;
                                            orderCalcfee("");
                                        }
                                    }
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
        } else {
            // Reuse path: the title changes to match the end being picked, and the wheels keep
            // their last positions.
            mDialogHourMinutePicker.setTitle(isFromOrTo ? R.string.order_gettime_title : R.string.order_backtime_title);
            mDialogHourMinutePicker.show();
        }
    }

    /**
     * Update views below TimePicker
     */
    private String updateAccordingToTimes() {
        // Shows the rental length from the two Calendars and works out a local charge from the
        // car's hourly, daily and weekly prices. The result goes only into local variables.
        int offday = 0, offhour = 0, offminute = 0;
        String msg = "";

        // With either time missing, the summary shows zero days, hours and minutes.
        if (mOrder.time_from != null && mOrder.time_to != null) {
            int[] dayHourMinute = Utils.Time.calcOffset(mCalendarFrom, mCalendarTo);
            offday = dayHourMinute[0];
            offhour = dayHourMinute[1];
            offminute = dayHourMinute[2];
        }
        String offsetText = String.format(getString(R.string.order_useperiod_summary), offday, offhour, offminute);
        tv_time_duration.setText(offsetText);


        // Update cost
        CarBeanBean car = mCarAction.getCar();
        // Any leftover minutes count as one more hour. Eight or more hours round up to a whole
        // day, for example 2 days 7 hours 10 minutes gives 8 hours, which becomes 3 days and 0
        // hours.
        int offdays = offday, offhours = (offminute > 0) ? 1 : 0, offweeks = 0;
        offhours += offhour;
        if (offhours >= 8) {
            offhours = 0;
            offdays += 1;
        }
        int totalDays = offdays;
        double charge_30 = 0;
        // From 30 days on, the first 30 cost four weeks plus two days. Only the remaining days go
        // through the week/day split, and that part is later charged at 70%.
        if(totalDays >= 30){
            offdays = offdays - 30;
            charge_30 = car.price_per_week * 4 + car.price_per_day * 2;
        }
        // Days split into weeks and leftover days. Six leftover days round up to a week, for
        // example 13 days gives 1 week and 6 days, which becomes 2 weeks and 0 days.
        offweeks = offdays / 7;
        offdays = offdays % 7;
        if (offdays >= 6) {
            offdays = 0;
            offweeks += 1;
        }
        double charge = car.price_per_week * offweeks +
                car.price_per_day * offdays +
                car.price_per_hour * offhours;
        // Worked example of 40 days: 10 days remain, which is 1 week and 3 days. The charge is 4
        // weeks plus 2 days, plus 0.7 of (1 week plus 3 days). It is rounded half-up to two
        // decimals through a string-built BigDecimal so the double's binary error is not carried.
        if(totalDays >= 30){
            charge = charge_30 + 0.7 * charge;
            String string = String.valueOf(charge);
            BigDecimal bd = new BigDecimal(string);
            charge = bd.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        // The deposit is three times the charge.
        double charge_deposite = charge * 3;
        if(charge_deposite > 0){
            if (car.price_per_day <= 150 && charge_deposite < 1500) {
            } else if (car.price_per_day <= 200 && charge_deposite < 3000) {
            } else if (car.price_per_day <= 300 && charge_deposite < 6000) {
            } else if (car.price_per_day <= 500 && charge_deposite < 10000) {
            } else if (car.price_per_day <= 1000 && charge_deposite < 20000) {
            } else if (car.price_per_day <= 2000 && charge_deposite < 30000) {
            } else if (car.price_per_day <= 2000 && charge_deposite < 50000) {
            }
        }


        return msg;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with result code 26 is handled; it carries the "gastype" extra that
        // submit requires in gas_pay_type.
        if (requestCode == 1) {
            switch (resultCode) {
                case 26:
                    mOrder.gas_pay_type = data.getStringExtra("gastype");
                    txt_gasoline_fee.setText(mOrder.getGasTypeString(this));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSuccess(String operation) {
        // Both branches pair with the tags passed in orderCalcfee and submit; any other operation
        // reported to this listener is ignored.
        if ("OrderAction_orderCalcfee".equals(operation)) {
            dismissProgress();
            // Copies the calculated fees into mOrder. The text views and fee rows are then
            // refreshed from mOrder's getters.
            mOrder.setOrderCalcfee(mOrderAction.getOrderCalcfee());
            tv_insurer.setText(mOrder.insurer);
            tv_insurer_pay.setText(mOrder.getInsurancePay());
            txt_illegal_deposit.setText(mOrder.getViolationDeposite());
            // Updates the rows in place by position, matching how controller built them; setItems
            // then hands the same list back to the adapter.
            if("1".equals(area_type)){
                mListFee.get(0).content = mOrder.getRentFee();
            }
            if("2".equals(area_type)){
                mListFee.get(0).content = mOrder.getRentFee();
                mListFee.get(1).content = mOrder.getServiceFee();
                mListFee.get(2).content = mOrder.getInsurancePay();
                mListFee.get(3).content = mOrder.getViolationDeposite();
            }

            tv_total.setText(mOrder.getTotalStr());
            adapterFeeList.setItems(mListFee);

        } else if ("OrderAction_submitOrder".equals(operation)) {
            dismissProgress();
            //更新订单列表
            mOrderListAction.listOrders(mUserAction.getPhone(), mUserAction.getUser().getToken(), "GOING", "OrderListAction_listOrders_going");
            //订单详情
            Intent intent = new Intent(this,ActivityOrderDetailForTenant.class);
            intent.putExtra("order_no",mOrder.order_no); //订单号
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onFailure(String operation, int errCode, String reason) {
        if ("OrderAction_orderCalcfee".equals(operation)) {
            dismissProgress();
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
            // A failed fee estimate clears both times and resets the labels, so the user must pick
            // pick-up and then return again before submitting.
            mOrder.time_from = null;
            mOrder.time_to = null;
            tv_take_car_time.setText(getString(R.string.str_please_take_car_time));
            tv_back_car_time.setText(getString(R.string.str_please_back_car_time));
        } else if ("OrderAction_submitOrder".equals(operation)) {
            dismissProgress();
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
        }
    }
}
