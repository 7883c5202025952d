/*
 * Lets the owner mark days in the next two months as unavailable for their car, using a
 * multi-select calendar. onCreate registers the activity as an observer of the shared car item and
 * requests the car's time list. The observer callbacks then switch between the loading, content
 * and error panels. When the list arrives, updateAccordingToMyCar pre-selects the marked days and
 * highlights the days on renting, which the date filter keeps the user from toggling. Save merges
 * the selected and rented days into one sorted list, converts it and submits it, with a progress
 * dialog shown until a result callback arrives.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.model.item.gson.Gson_MyCarOrderBadge;
import com.bravario.car.util.Utils;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ActivityMyCarUnavailableTime extends Activity 
	implements View.OnClickListener, AppConstants, CalendarPickerView.DateSelectableFilter,
	Item_MyCar.Item_MyCarObserver {
	// App data
	private BravarioApplication mApp;
	private AppModel mModel;
	/**
	 * Shared car item from the model; it supplies the car data and calls back into this activity
	 * from onCreate until onDestroy detaches it.
	 */
	private Item_MyCar mItem_MyCar;
	
	// activity status
	private static final int ASTATUS_LOADING = 0;
	private static final int ASTATUS_CONTENT = 1;
	private static final int ASTATUS_ERROR = 2;
	/**
	 * -1 matches no status, so the first switchTo call always applies the panel visibility.
	 */
	private int mCurrentStatus = -1;
	
	// widgets
	protected ProgressDialog mDialogProgress;
	private CalendarPickerView mCalendarPickerView;
	private View mCheckWorkingDay;
	private View mCheckWeekend6;
	private View mCheckWeekend7;
	/**
	 * Calendar window bounds, both at midnight: today and the same day two months later; they
	 * limit the picker and the day loops.
	 */
	private Calendar mCalendarMin;
	private Calendar mCalendarMax;
	/**
	 * Days the car reports as on renting. They are rebuilt on each time-list load, highlighted,
	 * and appended to the dates sent on save.
	 */
	private List<Date> mOnRentingDateList;
	
	// launching input
	private int mLaunchedUnavailableDays = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		mItem_MyCar = (Item_MyCar) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
		// Attaching before the request below ensures the time-list result is delivered here.
		mItem_MyCar.attach(this);
		
		mOnRentingDateList = new ArrayList<Date>();
		
		Bundle bundle = getIntent().getBundleExtra("bundle_extra_activity");
		if (bundle != null) {
			mLaunchedUnavailableDays = bundle.getInt("unavailable_days");
		}
		
		// setupViews must run first, because switchTo looks up panels in the layout it inflates.
		setupViews(savedInstanceState);
		switchTo(ASTATUS_LOADING);

		Gson_MyCar mycar = mItem_MyCar.getMyCar();
		// The answer arrives through onMyCarTimeListOK or onMyCarTimeListFailed, or onItemError.
		mItem_MyCar.mycarTimeList(mycar.owner_phone, mycar.car_no);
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
		// Detaching stops the shared item from calling back into a destroyed activity.
		mItem_MyCar.detach(this);
	}
	
	/**
	 * Shows exactly one of the content, loading and error panels; calling it again with the
	 * current status does nothing.
	 */
	private void switchTo(int status) {
		if (mCurrentStatus != status) {
			mCurrentStatus = status;
			switch (mCurrentStatus) {
			case ASTATUS_LOADING:
				findViewById(R.id.bar_content).setVisibility(View.INVISIBLE);
				findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
				findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
				break;
			case ASTATUS_CONTENT:
				findViewById(R.id.bar_content).setVisibility(View.VISIBLE);
				findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar_network_err).setVisibility(View.INVISIBLE);
				break;
			case ASTATUS_ERROR:
				findViewById(R.id.bar_content).setVisibility(View.INVISIBLE);
				findViewById(R.id.loading_bar).setVisibility(View.INVISIBLE);
				findViewById(R.id.bar_network_err).setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * Walks every day from mCalendarMin to mCalendarMax inclusive and maps each day's status onto
	 * the picker; if there is no car it does nothing.
	 */
	private void updateAccordingToMyCar() {
		Gson_MyCar mycar = mItem_MyCar.getMyCar();
		if (mycar != null) {
			Utils.Log.d("ActivityMyCarTime updateAccordingToMyCar mycar:" + mycar);
			// The filter is removed while days are selected in code below and installed again at
			// the end.
			mCalendarPickerView.setDateSelectableFilter(null);
			// Cleared so a refresh does not add the same rented days twice.
			mOnRentingDateList.clear();
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(mCalendarMin.getTime());
			Utils.Time.setMidnight(cal);
			
			// "Not after" includes the last day: with min 10 Mar and max 10 May, 10 May is still
			// checked.
			while (!cal.after(mCalendarMax)) {
				// Any status other than those handled below leaves the day untouched.
				int status = mycar.getDateStatus(cal);
				switch (status) {
				// on renting
				case 1:
				case 2:
					mOnRentingDateList.add(cal.getTime());
					break;
				// marked unavailable
				case 8:
					// The check matters because selecting an already selected date in MULTIPLE
					// mode unselects it.
					if (!mCalendarPickerView.getSelectedDates().contains(cal.getTime())) {
						mCalendarPickerView.selectDate(cal.getTime());
					}
					break;
				}
				
				cal.add(Calendar.DATE, 1);
			}
			mCalendarPickerView.highlightDates(mOnRentingDateList);
			mCalendarPickerView.setDateSelectableFilter(this);
		}
	}
	
	/**
	 * Inflates the layout, wires the title, refresh, save and weekday toggle bars to onClick, and
	 * opens the calendar for multi-select.
	 */
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mycar_unavailable_time);

		findViewById(R.id.title_back).setOnClickListener(this);
		((TextView)findViewById(R.id.title_text)).setText(R.string.time_available);
		
		findViewById(R.id.button_refresh).setOnClickListener(this);
		
		mCheckWorkingDay = findViewById(R.id.bar_working_day);
		mCheckWorkingDay.setOnClickListener(this);
		mCheckWeekend6 = findViewById(R.id.bar_weekend_saturday);
		mCheckWeekend6.setOnClickListener(this);
		mCheckWeekend7 = findViewById(R.id.bar_weekend_sunday);
		mCheckWeekend7.setOnClickListener(this);
		
		findViewById(R.id.button_save).setOnClickListener(this);
		
		mCalendarPickerView = (CalendarPickerView) findViewById(R.id.calendar_view);
		mCalendarMin = Calendar.getInstance();
		Utils.Time.setMidnight(mCalendarMin);
		mCalendarMax = Calendar.getInstance();
		Utils.Time.setMidnight(mCalendarMax);
		// Two-month window: opened on 10 Mar, the picker runs to 10 May.
		mCalendarMax.add(Calendar.MONTH, 2);
		mCalendarPickerView.init(mCalendarMin.getTime(),
				mCalendarMax.getTime())
				.inMode(CalendarPickerView.SelectionMode.MULTIPLE);
		mCalendarPickerView.setDateSelectableFilter(this);
	}

	@Override
	public boolean isDateSelectable(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return !mItem_MyCar.getMyCar().isDateOnRenting(cal);
	}

	/**
	 * Day numbers are Calendar.DAY_OF_WEEK minus 1, so Sunday is 0 and Saturday is 6, and the
	 * range is inclusive. Selecting walks from today up to, but not including, mCalendarMax.
	 * Unselecting toggles off each selected date that falls in the range.
	 */
	public void selectDayWeekly(int day_of_week_min, int day_of_week_max, boolean select) {
		Calendar cal = Calendar.getInstance();
		Utils.Time.setMidnight(cal);

		List<Date> selectedDates = mCalendarPickerView.getSelectedDates();
		if (select) {
			while (cal.before(mCalendarMax)) {
				// Example: a Monday has DAY_OF_WEEK 2, giving 1, which is inside the working-day
				// range 1..5.
				int day_of_week = cal.get(Calendar.DAY_OF_WEEK) - 1;
				if (day_of_week >= day_of_week_min && day_of_week <= day_of_week_max) {
					if (!selectedDates.contains(cal.getTime())) {
						mCalendarPickerView.selectDate(cal.getTime());
					}
				}
				cal.add(Calendar.DATE, 1);
			}
		} else {
			for (Date date : selectedDates) {
				cal.setTime(date);
				int day_of_week = cal.get(Calendar.DAY_OF_WEEK) - 1;
				if (day_of_week >= day_of_week_min && day_of_week <= day_of_week_max) {
					// In MULTIPLE mode, selecting a selected date unselects it.
					mCalendarPickerView.selectDate(date);
				}
			}
		}
	}
	
	/**
	 * The dialog is created once and reused. It cannot be cancelled, so it stays up until a result
	 * callback dismisses it.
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
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.button_refresh:
			Gson_MyCar mycar = mItem_MyCar.getMyCar();
			mItem_MyCar.mycarTimeList(mycar.owner_phone, mycar.car_no);
			// The reply drives the panels through onMyCarTimeListOK or onMyCarTimeListFailed.
			switchTo(ASTATUS_LOADING);
			break;
		case R.id.button_save:
			mycar = mItem_MyCar.getMyCar();
			List<Date> dates = mCalendarPickerView.getSelectedDates();
			// Rented days are added back so the submitted list covers them as well as the user's
			// picks, then sorted ascending.
			dates.addAll(mOnRentingDateList);
			Collections.sort(dates);
			Calendar cal = Calendar.getInstance();
			for (Date date : dates) {
				cal.setTime(date);
				Utils.Log.d("ActivityMyCarUnavailableTime save date:" + Utils.Time.stringFrom(cal));
			}
			Gson_MyCar update = new Gson_MyCar();
			update.car_no = mycar.car_no;
			update.owner_phone = mycar.owner_phone;
			// Only the car number, owner phone and converted time list are filled in the update
			// object.
			update.available_time_list = update.timeListFromDateList(dates);
			Utils.Log.d("ActivityMyCarUnavailableTime new available list:" + update.available_time_list);
			popupProgress(getString(R.string.msg_submitting_info));
			// The result comes back through onMyCarUpdateOK or onMyCarUpdateFailed, and both
			// dismiss the dialog.
			mItem_MyCar.updateMyCar(update);
			break;
		case R.id.bar_working_day:
		{
			// The bar's first child carries the checked state; it is flipped, and the new state
			// decides whether to select or unselect.
			View text = ((ViewGroup)mCheckWorkingDay).getChildAt(0);
			text.setSelected(!text.isSelected());
			// 1..5 covers Monday to Friday.
			selectDayWeekly(1, 5, text.isSelected());
			break;
		}
		case R.id.bar_weekend_saturday:
		{
			View text = ((ViewGroup)mCheckWeekend6).getChildAt(0);
			text.setSelected(!text.isSelected());
			// 6 is Saturday.
			selectDayWeekly(6, 6, text.isSelected());
			break;
		}
		case R.id.bar_weekend_sunday:
		{
			View text = ((ViewGroup)mCheckWeekend7).getChildAt(0);
			text.setSelected(!text.isSelected());
			// 0 is Sunday.
			selectDayWeekly(0, 0, text.isSelected());
			break;
		}
		}
	}

	// Item_MyCarObserver
	@Override
	public void onCoverUpdated() {
		
	}

	@Override
	public void onItemError(IItem item, ErrorNO err) {
		Utils.Log.d("ActivityMyCarUnavailableTime onItemError err:" + err);
		if (item instanceof Item_MyCar) {
			Utils.ErrHandler.toastErrMsg(this, err);
			if (mDialogProgress != null) {
				mDialogProgress.dismiss();
			}
			if (mCurrentStatus == ASTATUS_LOADING) {
				switchTo(ASTATUS_ERROR);
			}
		}
	}

	@Override
	public void onMyCarUpdateOK(boolean isAdd) {
		Utils.Log.d("ActivityMyCarPrice onMyCarUpdateOK...");
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		Toast.makeText(this, R.string.msg_submit_info_ok, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onMyCarUpdateFailed(String reason) {
		Utils.Log.d("ActivityMyCarPrice onMyCarUpdateFailed...");
		if (mDialogProgress != null) {
			mDialogProgress.dismiss();
		}
		Utils.ErrHandler.toastErrMsg(this, reason);
	}

	@Override
	public void onMyCarTimeListOK() {
		Utils.Log.d("ActivityMyCarAvailableTime onMyCarTimeListOK");
		switchTo(ASTATUS_CONTENT);
		updateAccordingToMyCar();
	}

	@Override
	public void onMyCarTimeListFailed(String reason) {
		Utils.Log.d("ActivityMyCarAvailableTime onMyCarTimeListFAILED");
		switchTo(ASTATUS_ERROR);
		Utils.ErrHandler.toastErrMsg(this, reason);
	}

	@Override
	public void onMyCarOrderBadgeOK(Gson_MyCarOrderBadge gson_MyCarOrderBadge) {
		
	}

	@Override
	public void onMyCarOrderBadgeFailed(String reason) {
		
	}

	/**
	 * Packs the day count into the bundle under the keys onCreate reads.
	 */
	public static void launchMe(Context context, int unavailableDays) {
		Intent intent = new Intent();
		intent.setClass(context, ActivityMyCarUnavailableTime.class);

		Bundle bundle = new Bundle();
		bundle.putInt("unavailable_days", unavailableDays);
		
		intent.putExtra("bundle_extra_activity", bundle);
		
		context.startActivity(intent);
	}
}
