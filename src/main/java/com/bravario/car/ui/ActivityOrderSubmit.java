/*
 * Collects the details of a car rental order, prices it, and submits it to the order item.
 * onCreate copies the user and car data into a fresh Gson_Order and shows zero totals. The user
 * then picks a pickup time and a return time. Each pick goes through the date calendar dialog and
 * then the hour and minute wheel dialog. Once both times pass the ordering, conflict and duration
 * checks, updateAccordingToTimes works out the rent, insurance, coupon, total and deposit and
 * writes them into the order. Submitting needs both times, a gas type and the ticked agreement,
 * and the result arrives through the Item_Order observer callbacks.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_Car;
import com.bravario.car.model.item.Item_GlobalConfig;
import com.bravario.car.model.item.Item_Order;
import com.bravario.car.model.item.Item_Others;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_Car;
import com.bravario.car.model.item.gson.Gson_CouponList;
import com.bravario.car.model.item.gson.Gson_Order;
import com.bravario.car.model.item.gson.Gson_OrderStatusResult;
import com.bravario.car.model.item.gson.Gson_User;
import com.bravario.car.util.Utils;
import com.squareup.timessquare.CalendarPickerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class ActivityOrderSubmit extends Activity implements View.OnClickListener, AppConstants, 
	OnWheelChangedListener, CalendarPickerView.OnDateSelectedListener, CalendarPickerView.DateSelectableFilter, 
	CalendarPickerView.OnInvalidDateSelectedListener, CompoundButton.OnCheckedChangeListener, 
	Item_Order.Item_OrderObserver, Item_Others.Item_OthersObserver { 
	/* Essentials */
	private BravarioApplication mApp;
	/**
	 * Shared model that hands out the singleton items below; the order and others items report
	 * back to this activity through the observer interfaces it implements.
	 */
	private AppModel mModel;
	private Item_User mItem_User;
	private Item_Car mItem_Car;
	private Item_Order mItem_Order;
	private Item_GlobalConfig mItem_GlobalConfig;
	private Item_Others mItem_Others;
	/* Data bound */
	private Gson_Order mGson;
	/* UI */
	private ProgressDialog mDialogProgress;
	/**
	 * Created together with the date dialog on its first use and reused on every later call.
	 */
	private CalendarPickerView mCalendarPickerView;
	private AlertDialog mDialogDatePicker;
	private AlertDialog mDialogHourMinutePicker;
	/**
	 * Recorded by popupDatePicker and read later by the hour and minute confirm handler. That
	 * handler picks the calendar to fill from this flag, not from the argument passed to
	 * popupHourMinutePicker.
	 */
	private boolean mIsFromOrToTimePicker; // true: from
	private Date mDatePicked; // date chosen, applied once hour&minute are confirmed
	private TextView mTextSummaryGetTime;
	private TextView mTextSummaryBackTime;
	private TextView mTextSummaryUsePeriod;
	private TextView mTextSummaryUseCharge;
	private TextView mTextSummaryGasType;
	private TextView mTextSummaryInsurance;
	private TextView mTextSummaryInsuranceCharge;
	private TextView mTextSummaryDeposite;
	private TextView mTextSummaryCoupon;
	private TextView mTextSummaryTotal;
	private View mButtonPayDeposite;
	private CheckBox mCheckAgreement;
	/* WheelView */
	private WheelView mWheelHour;
	private WheelView mWheelMinute;
	/**
	 * Wheel positions, not clock values. The hour index equals the hour because the wheel lists 00
	 * to 23. The minute index 0 to 3 is mapped through {0,15,30,45}.
	 */
	private int mWheelHourValue;
	private int mWheelMinuteValue;
	/* Time */
	private Calendar mCalendarFrom;
	private Calendar mCalendarTo;
	/* Coupon */
	private Gson_CouponList.Coupon mCouponAttached;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		/* Essentials */
		mItem_User = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		mItem_Car = (Item_Car) mModel.getOrNewItem(IItem.ItemType.ITEM_CAR);
		mItem_Order = (Item_Order) mModel.getOrNewItem(IItem.ItemType.ITEM_ORDER);
		mItem_GlobalConfig = (Item_GlobalConfig) mModel.getOrNewItem(IItem.ItemType.ITEM_GLOBALCONFIG);
		mItem_Others = (Item_Others) mModel.getOrNewItem(IItem.ItemType.ITEM_OTHERS);
		// Observers must be detached in onDestroy so the long-lived items stop calling back into a
		// destroyed activity.
		mItem_Order.attach(this);
		mItem_Others.attach(this);
		/* Data bound */
		mGson = new Gson_Order();
		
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
		mItem_Order.detach(this);
		mItem_Others.detach(this);
	}
	
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_order_submit);
		findViewById(R.id.title_back).setOnClickListener(this);
		((TextView)findViewById(R.id.title_text)).setText(R.string.order_submit_title);
		findViewById(R.id.bar_gettime).setOnClickListener(this);
		findViewById(R.id.bar_backtime).setOnClickListener(this);
		findViewById(R.id.bar_gastype).setOnClickListener(this);
		findViewById(R.id.bar_coupon).setOnClickListener(this);
		findViewById(R.id.bar_checkbox_agreement).setOnClickListener(this);
		findViewById(R.id.view_agreement_text).setOnClickListener(this);
		mButtonPayDeposite = findViewById(R.id.view_pay_deposite);
		// Disabled until the agreement checkbox is ticked; onCheckedChanged keeps it in step with
		// the box.
		mButtonPayDeposite.setEnabled(false);
		mButtonPayDeposite.setOnClickListener(this);
		mTextSummaryGetTime = (TextView)findViewById(R.id.view_gettime_summary);
		mTextSummaryBackTime = (TextView)findViewById(R.id.view_backtime_summary);
		mTextSummaryUsePeriod = (TextView)findViewById(R.id.view_period_summary);
		mTextSummaryUseCharge = (TextView)findViewById(R.id.view_charge_summary);
		mTextSummaryGasType = (TextView)findViewById(R.id.view_gastype_summary);
		mTextSummaryInsurance = (TextView)findViewById(R.id.view_insurance_summary);
		mTextSummaryInsuranceCharge = (TextView)findViewById(R.id.view_insurance_charge_summary);
		mTextSummaryCoupon = (TextView)findViewById(R.id.view_coupon_summary);
		mTextSummaryTotal = (TextView)findViewById(R.id.view_total_summary);
		mTextSummaryDeposite = (TextView)findViewById(R.id.view_deposite_summary);
		mCheckAgreement = (CheckBox)findViewById(R.id.checkbox_agreement);
		mCheckAgreement.setOnCheckedChangeListener(this);
		
		/* Data bound */
		Gson_User user = mItem_User.getUser();
		// The renter is identified by the user's phone number.
		mGson.renter = user.phone;
		/* Coupon */
		mTextSummaryCoupon.setText(
				String.format(getString(R.string.order_coupon_summary), 
				mItem_Others.countCouponAvailable()));
		/* Car info */
		Gson_Car car = mItem_Car.getCar();
		// Header text joins brand, model and the formatted plate with single spaces.
		String text = car.brand + " " + car.model + " " + car.getFormattedCarNo();
		((TextView)findViewById(R.id.view_carno)).setText(text);
		
		/* Data bound */
		mGson.car_no = car.car_no;
		mGson.brand = car.brand;
		mGson.model = car.model;
		// The car fields are copied into the order so the submitted order carries its own car
		// description.
		mGson.cover = car.getPhotoCover();

		/* Calc price & insurance */
		updateAccordingToTimes();
		
		/* Coupon */
		mItem_Others.listCoupons(mItem_User.getUserPhone());
	}

	/**
	 * Receives changes from both wheels and only stores the new index. The value is applied when
	 * the user confirms the dialog.
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mWheelHour)
			mWheelHourValue = newValue;
		else
			mWheelMinuteValue = newValue;
	}

	/**
	 * Recomputes every money figure from the chosen times, updates the summary views and writes
	 * the results into mGson. It returns the insurance tip text, which the time picker prefixes to
	 * its notice dialog. Until both times are set, the offset stays 0 days, 0 hours and 0 minutes.
	 */
	private String updateAccordingToTimes() {
		/* Calc period and charge */
		int offday = 0, offhour = 0, offminute = 0;
		if (mGson.time_from != null && mGson.time_to != null) {
			int[] dayHourMinute = Utils.Time.calcOffset(mCalendarFrom, mCalendarTo);
			offday = dayHourMinute[0];
			offhour = dayHourMinute[1];
			offminute = dayHourMinute[2];
		}
		String offsetText = String.format(getString(R.string.order_useperiod_summary), 
				offday, offhour, offminute);
		mTextSummaryUsePeriod.setText(offsetText);

		Gson_Car car = mItem_Car.getCar();
		// Any leftover minutes count as a full hour, and 8 or more billable hours become a whole
		// day. Example: 2 days 9 hours 15 minutes gives 10 hours, which becomes 3 days and 0
		// hours.
		int offhours = offhour + (offminute>0 ? 1 : 0);	// convert minute to 1 hour
		int offdays = offday;
		if (offhours>=8) {
			offhours = 0;
			offdays += 1;
		}
		int totalDays = offdays;
		double charge = 0;
		double charge_30 = 0; // charge for the first 30 days
		// Rentals of 30 days or more bill the first 30 days at a fixed rate of 4 weeks plus 2
		// days. The days beyond that are discounted further below.
		if (totalDays >= 30) {
			offdays -= 30; // days beyond the first 30
			charge_30 = car.price_per_week * 4 + car.price_per_day * 2;
		}
		// Remaining days split into weeks. A remainder of 6 days is billed as one more week.
		// Example: 13 days is 1 week and 6 days, billed as 2 weeks.
		int offweeks = offdays/7;
		offdays = offdays%7;
		if (offdays>=6) {
			offdays = 0;
			offweeks += 1;
		}
		charge = car.price_per_week*offweeks + car.price_per_day*offdays + car.price_per_hour*offhours;
		// Example: 40 days gives charge_30 = 4 weeks + 2 days. The remaining 10 days are 1 week
		// and 3 days, and the total rent is charge_30 + 0.7 × (week + 3 × day).
		if (totalDays >= 30) {
			charge = charge_30 + 0.7*charge; // take 30% reduction
			// The BigDecimal is built from the decimal string, not from the double, so half-up
			// rounding works on the printed digits rather than on the binary fraction.
			String s = String.valueOf(charge);
			BigDecimal bm = new BigDecimal(s);
			charge = bm.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue(); // round half up, keep 2 decimals
		}
		mTextSummaryUseCharge.setText(String.format(getString(R.string.balance_summary_text), charge));
		
		/* Calc insurance */
		mTextSummaryInsurance.setText(R.string.company_insurance);
		String msg; // insurance info/tips
		double charge_insurance;
		// Per-day mode bills insurance per started day. The user's offday, offhour and offminute
		// are used here, not the rolled-up billing days. Example: 1 day 2 hours gives 2 days, and
		// a driver with under 2 years of driving age pays 2 × base × 1.4.
		if (mItem_GlobalConfig.mGson_GlobalConfig.isBasicInsuranceByDays()) {
			int dayCount = offday + ((offhour>0 || offminute>0) ? 1 /* one day at least if some hours used */ : 0);  
			if (mItem_User.getUser().getDriveAge()>=2) {
				charge_insurance = dayCount*mItem_GlobalConfig.mGson_GlobalConfig.base_insurer_amount;
				msg =String.format("此车每天保险费用为%.2f元，",
						(double) mItem_GlobalConfig.mGson_GlobalConfig.base_insurer_amount);
			} else {
				charge_insurance = dayCount*mItem_GlobalConfig.mGson_GlobalConfig.base_insurer_amount*1.4;
				msg =String.format("此车每天保险费用为%.2f元，",
						mItem_GlobalConfig.mGson_GlobalConfig.base_insurer_amount*1.4);
			}
		} else {
			// Otherwise insurance is a share of the rent. The share is 20% or 30% for daily prices
			// up to 500 and 15% or 20% above 500; the lower rate applies when drive age is at
			// least 2.
			float percent;
			if (car.price_per_day<=500) {
				if (mItem_User.getUser().getDriveAge()>=2)
					percent = 0.2f;
				else
					percent = 0.3f;
			} else {
				if (mItem_User.getUser().getDriveAge()>=2)
					percent = 0.15f;
				else
					percent = 0.2f;
			}
			msg =String.format("此车保险费为日常租金的%d", 
					(int)(percent*100))+"%，";
			charge_insurance = charge * percent;
		}
		// The floor of 20 applies only when both times are chosen, so the empty initial state
		// keeps insurance at 0.
		if (charge_insurance<20 && mGson.time_from!=null && mGson.time_to!=null) charge_insurance=20; // don't check minimum if not filled all time data.
		Utils.Log.d("ActivityOrderSubmit charge:"+charge+", charge_insurance:"+charge_insurance+", driver_age:"+mItem_User.getUser().getDriveAge());
		String s = String.valueOf(charge_insurance);
		BigDecimal bm = new BigDecimal(s);
		charge_insurance = bm.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue(); // round half up, keep 2 decimals
		mTextSummaryInsuranceCharge.setText(String.format(getString(R.string.balance_summary_text), charge_insurance));
		double charge_total = charge + charge_insurance;
		
		/* coupon effect */
		if (mCouponAttached != null && mGson.time_from!=null && mGson.time_to!=null) { // only once both times are chosen
			// The coupon is compared with the rent alone, but when accepted it is taken off the
			// rent plus insurance. When rejected, it is detached from both the screen and the
			// order, and the summary returns to the available-count text.
			if (mCouponAttached.save>=charge) { // coupon not usable when it covers the whole rent charge
				mTextSummaryCoupon.setText(String.format(getString(R.string.order_coupon_summary), 
						mItem_Others.countCouponAvailable()));
				mGson.coupon_no = null;
				mCouponAttached = null;
				new AlertDialog.Builder(this)
					.setTitle("优惠券提示")
					.setMessage("鉴于您的租车租金，暂不能使用该优惠券！")
					.setNeutralButton("知道了", null)
					.show();
			}
			else
				charge_total -= mCouponAttached.save;
		}
		
		/* Calc deposite */
		double charge_deposite = charge*3;
		if (charge_deposite>0) { // minimum deposite by daily price
			if (car.price_per_day<=150 && charge_deposite<1500)
				charge_deposite = 1500;
			else if (car.price_per_day<=200 && charge_deposite<3000)
				charge_deposite = 3000;
			else if (car.price_per_day<=300 && charge_deposite<6000)
				charge_deposite = 6000;
			else if (car.price_per_day<=500 && charge_deposite<10000)
				charge_deposite = 10000;
			else if (car.price_per_day<=1000 && charge_deposite<20000)
				charge_deposite = 20000;
			else if (car.price_per_day<=2000 && charge_deposite<30000)
				charge_deposite = 30000;
			else if (car.price_per_day>2000 && charge_deposite<50000)
				charge_deposite = 50000;
		}
		/* Data binding */
		mGson.insurer = getString(R.string.company_insurance);
		mGson.insurance_pay = charge_insurance;
		s = String.valueOf(charge_total);
		bm = new BigDecimal(s);
		// The total shown and submitted is rent plus insurance, minus any accepted coupon, rounded
		// half up to 2 decimals.
		mGson.total = bm.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue(); // round half up, keep 2 decimals
		mTextSummaryTotal.setText(String.format(getString(R.string.balance_summary_text), mGson.total));
		s = String.valueOf(charge_deposite);
		bm = new BigDecimal(s);
		mGson.deposite = bm.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue(); // round half up, keep 2 decimals
		mTextSummaryDeposite.setText(String.format(getString(R.string.balance_summary_text), mGson.deposite));
		
		/* Violation deposite */
		mGson.violation_deposite = 2000; // always 2000 at app level
		mGson.non_deductible = "0"; // always not included at app level
		return msg;
	}
	
	/**
	 * Popup dialog for choose time hour&minutes
	 */
	private void popupHourMinutePicker(boolean isFromOrTo) {
		// The dialog and its wheels are built once and then reused. On later calls only the title
		// changes, and the wheels keep their last positions.
		if (mDialogHourMinutePicker==null) {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.hour_min_picker, 
					(ViewGroup)findViewById(R.id.hour_min_picker));
			 // wheel hour
	        mWheelHour = (WheelView)layout.findViewById(R.id.wheel_hour);
	        mWheelHour.setVisibleItems(8);
	        mWheelHour.addChangingListener(this);
	        // hours
	        String[] WHEEL_HOURS = {"00", "01", "02","03", 
	        		"04", "05", "06","07",
	        		"08", "09", "10","11",
	        		"12", "13", "14","15",
	        		"16", "17", "18","19",
	        		"20", "21", "22","23"};
	        mWheelHour.setViewAdapter(new ArrayWheelAdapter<String>(this, WHEEL_HOURS));
	        // wheel minute
	        mWheelMinute = (WheelView)layout.findViewById(R.id.wheel_minute);
	        mWheelMinute.setVisibleItems(8);
	        mWheelMinute.addChangingListener(this);
	        // minutes
	        String[] WHEEL_MINUTES = {"00", "15", "30", "45"};
	        mWheelMinute.setViewAdapter(new ArrayWheelAdapter<String>(this, WHEEL_MINUTES));
			// dialog
			mDialogHourMinutePicker = new AlertDialog.Builder(this)
						.setTitle(isFromOrTo?R.string.order_gettime_title:R.string.order_backtime_title)
						.setView(layout)
						.setPositiveButton(R.string.button_ok, 
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Applies mDatePicked to the calendar chosen by
										// mIsFromOrToTimePicker, then sets the hour and minute
										// from the wheel indices.
										mDialogHourMinutePicker.dismiss();
										int[] MINUTES = {0,15,30,45};
										Calendar cal = (mIsFromOrToTimePicker ? mCalendarFrom : mCalendarTo);
										cal.setTime(mDatePicked);
										cal.set(Calendar.HOUR, mWheelHourValue);
										cal.set(Calendar.MINUTE, MINUTES[mWheelMinuteValue]);
										Utils.Log.d("ActivityOrderSubmit popupHourMinutePicker cal:" + cal);
										// The summary shows HOUR_OF_DAY and a 1-based month,
										// because Calendar months start at 0.
										String text = String.format(getString(R.string.picker_date_summary), 
												cal.get(Calendar.YEAR),
												cal.get(Calendar.MONTH)+1,
												cal.get(Calendar.DATE),
												cal.get(Calendar.HOUR_OF_DAY),
												cal.get(Calendar.MINUTE));
										if (mIsFromOrToTimePicker) {
											mTextSummaryGetTime.setText(text);
											/* binding data from & to time Strings */
											mGson.time_from = Utils.Time.stringFrom(cal);
										}
										else {
											mTextSummaryBackTime.setText(text);
											mGson.time_to = Utils.Time.stringFrom(cal);
										}
										// The checks run in order, and each one tests both times
										// again because an earlier check may have cleared time_to.
										// Only the return time is ever reset, so the pickup time
										// the user chose is kept.
										if (mGson.time_from!=null && mGson.time_to!=null) {
											if (mCalendarFrom.after(mCalendarTo)) {
												mTextSummaryBackTime.setText(R.string.order_backtime_summary);
												mGson.time_to = null;
												Toast.makeText(ActivityOrderSubmit.this, 
														R.string.time_chosen_incorrect, Toast.LENGTH_SHORT).show();
											}
										}
										if (mGson.time_from!=null && mGson.time_to!=null) {
											// A non-null result gives the start and end of the
											// clash. The handler returns here, so the duration
											// check and the recompute are skipped.
											Calendar[] conflict_part = mItem_Car.getCar().getPeriodRentableConflict(mCalendarFrom, mCalendarTo);
											if (conflict_part!=null) { // time period contains unrentable dates, force user to re-enter the back time
												Utils.Log.d("ActivityOrderSubmit time conflict from:"+conflict_part[0]+" to:"+conflict_part[1]);
												new AlertDialog.Builder(ActivityOrderSubmit.this)
													.setTitle(R.string.order_time_conflict_title)
													.setMessage(String.format(getString(R.string.order_time_conflict_msg), 
															Utils.Time.stringFrom(conflict_part[0]), Utils.Time.stringFrom(conflict_part[1])))
													.setPositiveButton(R.string.msg_err_known, 
															new DialogInterface.OnClickListener() {
																
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	dialog.dismiss();
																}
															})
													.show();
												mTextSummaryBackTime.setText(R.string.order_backtime_summary);
												mGson.time_to = null;
												return; // no more time duration constraint check for conflict time period time.
											}
										}
										if (mGson.time_from!=null && mGson.time_to!=null) {
											// Rejects rentals longer than the car allows; the
											// toast quotes the car's allowed duration.
											if (!mItem_Car.getCar().isRentTimeDuarationAcceptable(mCalendarFrom, mCalendarTo)) { // back time chosen too far
												mTextSummaryBackTime.setText(R.string.order_backtime_summary);
												mGson.time_to = null;
												String msg = String.format(getString(R.string.time_chosen_beyond), 
														mItem_Car.getCar().getRentTimeDurationString(ActivityOrderSubmit.this));
												Toast.makeText(ActivityOrderSubmit.this, 
														msg, Toast.LENGTH_LONG).show();
											}
										}
										
										// Reached with both times only when every check passed.
										// The pricing is recomputed and a notice is shown: the
										// returned insurance tip followed by fixed insurance text.
										if (mGson.time_from!=null && mGson.time_to!=null) {
											String msg = updateAccordingToTimes(); // call to update
											msg += "不受节假日影响，此保险中已包含不计免赔服务。租期内如果出险，您只需提供取还车时，出险时清晰的车辆照片证明此为租期内造成的事故，即可无需承担保险范围内的任何赔偿。";
											new AlertDialog.Builder(ActivityOrderSubmit.this)
												.setTitle("提示")
												.setMessage(msg)
												.setNeutralButton("知道了", null)
												.show();
										}
									}
								})
						.setNegativeButton(R.string.button_cancel, null)
						.show();
		} else {
			mDialogHourMinutePicker.setTitle(isFromOrTo?R.string.order_gettime_title:R.string.order_backtime_title);
			mDialogHourMinutePicker.show();
		}
	}
	
	/**
	 * Left empty on purpose. With rentable days pre-selected in MULTIPLE mode, tapping one
	 * unselects it, so picks arrive in onDateUnselected.
	 */
	@Override
	public void onDateSelected(Date date) {
	}

	@Override
	public void onDateUnselected(Date date) {
		Utils.Log.d("ActivityOrderSubmit onDateUnselected date:"+date);
		// A tap on a fully rentable, pre-selected day lands here. It is treated as the pick, and
		// selectDate puts the day back into the selected state so the calendar display is
		// unchanged.
		mDatePicked = date;
		mDialogDatePicker.dismiss();
		popupHourMinutePicker(mIsFromOrToTimePicker);
		mCalendarPickerView.selectDate(date);
	}

	@Override
	public boolean isDateSelectable(Date date) {
		Utils.Log.d("ActivityOrderSubmit isDateSelectable date:"+date);
		Calendar cal = Calendar.getInstance();
		Gson_Car car = mItem_Car.getCar();
		cal.setTime(date);
		// Only days the car reports as 1 can be selected. Partly rentable days fail this filter
		// and are handled by onInvalidDateSelected.
		int rentable = car.isDateRentable(cal);
		return (rentable==1);
	}
	
	@Override
	public void onInvalidDateSelected(Date date) {
		Calendar cal = Calendar.getInstance();
		Gson_Car car = mItem_Car.getCar();
		cal.setTime(date);
		// A partly rentable day is still accepted and goes on to the hour picker; the conflict
		// check after confirmation catches clashing hours.
		if (car.isDateRentable(cal) == 2) { // rentable-partially
			mDatePicked = date;
			mDialogDatePicker.dismiss();
			popupHourMinutePicker(mIsFromOrToTimePicker);
		} else // other cases of unrentable
			Toast.makeText(this, R.string.picker_date_invalid, Toast.LENGTH_LONG).show();
	}
	
	/**
	 *  Popup for choose dates 
	 */
	private void popupDatePicker(boolean fromOrTo) {
		// hold value for later use
		mIsFromOrToTimePicker = fromOrTo;
		if (mDialogDatePicker==null) {
			// calendar from today to two months later
			mCalendarFrom = Calendar.getInstance();
			mCalendarTo = Calendar.getInstance();
			ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_time_picker,
				    null, false);
			mCalendarPickerView = (CalendarPickerView) layout.findViewById(R.id.calendar_view);
			mCalendarPickerView.setOnDateSelectedListener(this);
			Calendar calFrom = Calendar.getInstance();
			Calendar calTo = Calendar.getInstance();
			// The calendar covers today through two months ahead.
			calTo.add(Calendar.MONTH, 2);
			Gson_Car car = mItem_Car.getCar();
			List<Date> available = car.dateListFromTimeList(car.available_time_list);
			List<Date> available_partial = new ArrayList<Date>();
			List<Date> not_available = new ArrayList<Date>();
			Calendar cal = Calendar.getInstance();
			// Each available day is classed by isDateRentable. Days reporting 2 move to the
			// highlighted list, days reporting 3 are removed, and the rest stay selected as fully
			// rentable.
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
			mCalendarPickerView
					.init(calFrom.getTime(), calTo.getTime())
					.inMode(CalendarPickerView.SelectionMode.MULTIPLE)
					.withSelectedDates(available)
					.withHighlightedDates(available_partial);
			mCalendarPickerView.setDateSelectableFilter(this);
			mCalendarPickerView.setOnInvalidDateSelectedListener(this);
			mDialogDatePicker = new AlertDialog.Builder(this)
					.setView(layout)
					.setNeutralButton(R.string.button_close, 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					})
					.create();
			mDialogDatePicker.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					// Lets the calendar recompute its size once it sits inside the shown dialog.
					mCalendarPickerView.fixDialogDimens();
				}
			});
		}
		mDialogDatePicker.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The gas type comes back as a string extra and is shown through the order's own
		// formatting.
		if (requestCode == 300 && data!=null) { // for GAS TYPE
			mGson.gas_pay_type = data.getExtras().getString("gastype");
			mTextSummaryGasType.setText(mGson.getGasTypeString(this));
		} else if (requestCode == 400 && data!=null) { // for COUPON
			/* Get chosen coupon */
			String coupon_no = data.getExtras().getString("coupon_no");
			// The coupon is looked up by number in the list Item_Others already holds; an unknown
			// number leaves the current coupon untouched.
			Gson_CouponList.Coupon coupon = mItem_Others.findCoupon(coupon_no);
			if (coupon!=null) {
				Utils.Log.d("ActivityOrderSubmit onActivityResult coupon:"+coupon);
				/* Attach coupon */
				mCouponAttached = coupon;
				mTextSummaryCoupon.setText(mCouponAttached.getCouponTitle(this));
				/* Data binding */
				mGson.coupon_no = mCouponAttached.coupon_no;
				/* Update balances */
				updateAccordingToTimes();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * ITEM ORDER observation
	 */
	@Override
	public void onOrderSubmitOK(String order_no) {
		Utils.Log.d("ActivityOrderSubmit onOrderSubmitted no:"+order_no);
		// mDialogProgress was created by popupProgress before submitOrder, so it exists whenever a
		// submit result arrives.
		mDialogProgress.dismiss();
		ActivityOrderDetail.launchMe(this, order_no);
		// The order detail screen replaces this one, so going back from it skips the submit form.
		finish(); // no need to reserve ActivityOrderSubmit on stack!
	}

	@Override
	public void onOrderSubmitFailed(String reason) {
		Utils.Log.d("ActivityOrderSubmit onOrderSubmitFailed...");
		mDialogProgress.dismiss();
		// The progress dialog is closed and the form stays filled in, so the user can retry.
		Utils.ErrHandler.toastErrMsg(this, reason);
	}

	@Override
	public void onOrderGetBackCarAckOK() {}

	@Override
	public void onOrderGetBackCarAckFailed(String reason) {}

	@Override
	public void onOrderStatusOK(Gson_OrderStatusResult status) {}

	@Override
	public void onOrderStatusFailed(String reason) {}
	
	@Override
	public void onOrderCancelOK(String order_no) {
	}

	@Override
	public void onOrderCancelFailed(String order_no, String reason) {
	}
	
	@Override
	public void onOrderPayOK(String order_no, String tn) {
	}

	@Override
	public void onOrderPayFailed(String order_no, String reason) {
	}
	
	/**
	 * ITEM OTHERS observations
	 */
	@Override
	public void onFeedbackSent() {
	}

	@Override
	public void onFeedbackFailed(String reason) {
	}

	@Override
	public void onOTAUpgradable(boolean byUser) {
	}

	@Override
	public void onOTANoUpgradable(boolean byUser) {
	}

	@Override
	public void onCouponListGot(int cursor) {
		Utils.Log.d("ActivityOrderSubmit onCouponListGot cursor:"+cursor);
		// The count is refreshed only while no coupon is attached; that title replaces the count
		// text otherwise.
		mTextSummaryCoupon.setText(
				String.format(getString(R.string.order_coupon_summary), 
				mItem_Others.countCouponAvailable()));
	}

	@Override
	public void onCouponAddedOK() {}

	@Override
	public void onCouponAddedFailed(String reason) {}
	
	/**
	 * ITEM error observation
	 */
	@Override
	public void onItemError(IItem item, AppConstants.ErrorNO err) {
		Utils.Log.d("ActivityOrderSUbmit onItemError item:"+item+", err:"+err);
		// Only errors from the order item are shown here. The null check covers errors that arrive
		// before any submit created the progress dialog.
		if (item instanceof Item_Order) {
			Utils.ErrHandler.toastErrMsg(this, err);
			if (mDialogProgress!=null) 
				mDialogProgress.dismiss();
		}
	}
	
	
	
	/**
	 * Indications
	 */
	private void popupProgress(String msg) {
		// The spinner is built once, cannot be cancelled, and stays up until a submit callback or
		// an order error closes it.
		if (this.mDialogProgress == null) {
			this.mDialogProgress = new ProgressDialog(this);
			this.mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.mDialogProgress.setCancelable(false);
		}
		this.mDialogProgress.setMessage(msg);
		this.mDialogProgress.show();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.bar_gettime:
			popupDatePicker(true);
			break;
		case R.id.bar_backtime:
			// The return time needs a pickup time first, which also guarantees the date dialog and
			// both calendars already exist.
			if (mGson.time_from==null) {
				Toast.makeText(this, R.string.picker_date_from_first, Toast.LENGTH_SHORT).show();
				break;
			}
			Utils.Log.d("ActivityOrderSubmit time_from:"+mGson.time_from);
			popupDatePicker(false);
			break;
		case R.id.bar_gastype:
			ActivityGasType.launchMeForGasType(this, mGson.gas_pay_type); // start for result
			break;
		case R.id.view_pay_deposite:
			// Each missing field stops the submit with its own prompt, checked in the order pickup
			// time, return time, gas type.
			if (mGson.time_from == null) {
				Toast.makeText(this, R.string.order_gettime_summary, Toast.LENGTH_SHORT).show();
				break;
			}
			if (mGson.time_to == null) {
				Toast.makeText(this, R.string.order_backtime_summary, Toast.LENGTH_SHORT).show();
				break;
			}
			if (mGson.gas_pay_type == null) {
				Toast.makeText(this, R.string.msg_pls_gas_type, Toast.LENGTH_SHORT).show();
				break;
			}
			/* Submit order */
			popupProgress(getString(R.string.msg_submitting_order));
			// The status is set just before sending; per the existing comment, the order is only
			// stored on the server here.
			mGson.order_status = "1";
			mItem_Order.submitOrder(mGson); // only store order into server
			break;
		case R.id.bar_coupon:
			ActivityCoupon.launchMeForCoupon(this);
			break;
		case R.id.bar_checkbox_agreement:
			// Tapping the row flips the checkbox, which fires onCheckedChanged and updates the pay
			// button.
			mCheckAgreement.setChecked(!mCheckAgreement.isChecked());
			break;
		case R.id.view_agreement_text:
			ActivityWebView.launchActivityAgreement(this);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.checkbox_agreement:
			// The pay button is enabled only while the agreement is ticked.
			mButtonPayDeposite.setEnabled(mCheckAgreement.isChecked());
		}
	}

	/**
	 * Launch me
	 * @param context
	 */
	public static void launchMe(Context context) {
		// Starts the screen with no extras; all its data comes from the shared model items.
		final Intent intent = new Intent();
		intent.setClass(context, ActivityOrderSubmit.class);
		context.startActivity(intent);
	}
}
