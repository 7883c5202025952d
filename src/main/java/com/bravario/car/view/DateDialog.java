/*
 * Shows a full-width dialog anchored to the bottom of the screen with year, month and day wheels,
 * and passes the chosen date to a listener when confirm is pressed. The constructor fills the
 * years from a start year up to the given calendar's year, all twelve months, and the days for the
 * current selection. Each year or month change refills the dependent lists in place. Months and
 * days are then cut off at the calendar's own month and day when those are reached, and day counts
 * follow month length and leap years. Callers set the listener, then call show.
 */
package com.bravario.car.view;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import wheel.ArrayWheelAdapter;
import wheel.OnWheelChangedListener;
import wheel.WheelView;

/**
 * One instance is both the button click listener and the change listener for all three wheels, and
 * it owns the lists they display.
 */
public class DateDialog implements View.OnClickListener,
		OnWheelChangedListener
{
	private static final String TAG = "DateDialog";
	private Dialog dateDialog;
	private Activity mActivity;
	private WheelView mWheelYear;
	private WheelView mWheelMonth;
	private WheelView mWheelDay;
	private Button btnCancel;
	private Button btnConfirm;
	private TextView txtTitle;
	/**
	 * Wheel index i on the year wheel stands for year mYearStart + i.
	 */
	private int mYearStart;
	private Calendar mCalendarNow;
	private OnDateDialogListener mOnDateDialogListener;
	private String[] mItems = { "1月", "2月", "3月", "4月", "5月", "6月", "7月",
			"8月", "9月", "10月", "11月", "12月" };
	/**
	 * Days per zero-based month in a common year; leap-year February is handled in fillWHEELDAYS.
	 */
	private int[] mDayNum = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	private List<String> mYears = new ArrayList<String>();
	private List<String> mMonths = new ArrayList<String>();
	private List<String> mDays = new ArrayList<String>();

	/**
	 * @param yearForward
	 *            第一年到当前的前几年
	 */
	public DateDialog(Activity activity, String title, Calendar calendarNow,
			int yearForward)
	{
		mActivity = activity;
		mCalendarNow = calendarNow;
		int yearNow = mCalendarNow.get(Calendar.YEAR);
		// Unclamped, the year wheel holds yearForward + 1 entries; e.g. 3 gives four years ending
		// at the calendar's year.
		mYearStart = yearNow - yearForward;
		if (mYearStart < 0)
		{
			mYearStart = 0;
		}
		dateDialog = new Dialog(activity, R.style.caution_dialog);
		dateDialog.setContentView(R.layout.dialog_date);
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		Window dialogWindow = dateDialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
		layoutParams.width = screenWidth;
		dialogWindow.setAttributes(layoutParams);
		dialogWindow.setWindowAnimations(R.style.timepopwindow_anim_style); // 添加动画

		btnConfirm = (Button) dateDialog.findViewById(R.id.btnConfirm);
		btnCancel = (Button) dateDialog.findViewById(R.id.btnCancel);
		btnConfirm.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		txtTitle = (TextView) dateDialog.findViewById(R.id.txtTitle);
		txtTitle.setText(title);
		int textSize;
		// Integer division comes first, so a 1920-pixel-high screen gives 19 * 3 = 57.
		textSize = (int) ((screenHeight / 100) * 3);
		LogUtil.d(TAG, "TimeDialog"
				+ " screenHeight:" + screenHeight + " textSize" + textSize);

		mWheelYear = (WheelView) dateDialog.findViewById(R.id.wheelYear);
		mWheelYear.TEXT_SIZE = textSize;
		mWheelYear.addChangingListener(this);
		fillWHEELYEARS(); // wheel year
		mWheelYear.setAdapter(new ArrayWheelAdapter<String>(mYears, 6));

		mWheelMonth = (WheelView) dateDialog.findViewById(R.id.wheelMonth);
		mWheelMonth.TEXT_SIZE = textSize;
		mWheelMonth.addChangingListener(this);
		for (int i = 0; i < mItems.length; i++)
		{
			mMonths.add(mItems[i]);
		}
		mWheelMonth.setAdapter(new ArrayWheelAdapter<String>(mMonths, 6));

		mWheelDay = (WheelView) dateDialog.findViewById(R.id.wheelDay);
		mWheelDay.TEXT_SIZE = textSize;
		mWheelDay.addChangingListener(this);
		// Reads the year and month wheels' current items, so it must run after their adapters are
		// set.
		fillWHEELDAYS(); // wheel day
		mWheelDay.setAdapter(new ArrayWheelAdapter<String>(mDays, 6));

		// With an unclamped start, index yearForward - 25 is the year 25 before the calendar's
		// year; e.g. yearForward 60 selects index 35.
		mWheelYear.setCurrentItem(yearForward - 25);
	}


	public void setDateSelectedListener(OnDateDialogListener dateSelectedListener)
	{
		this.mOnDateDialogListener = dateSelectedListener;
	}
	public void show()
	{
		dateDialog.show();
	}

	private void fillWHEELYEARS()
	{
		mYears.clear();
		int yearNow = mCalendarNow.get(Calendar.YEAR);
		for (int i = mYearStart; i <= yearNow; i++)
		{
			mYears.add(i + mActivity.getString(R.string.year));
		}
	}

	private void fillWHEELMONTHS(int oldYearValue, int newYearValue)
	{
		int yearNow = mCalendarNow.get(Calendar.YEAR);
		// Refills only when moving onto or off the calendar's year; between two other years the
		// twelve months stay as they are.
		if (mYearStart + newYearValue == yearNow)
		{
			mMonths.clear();
			int monNow = mCalendarNow.get(Calendar.MONTH);
			// Calendar.MONTH is zero-based, so monNow + 1 entries remain, up to and including the
			// calendar's month.
			for (int i = 0; i <= monNow; i++)
			{
				mMonths.add(mItems[i]);
			}
		} else if (mYearStart + oldYearValue == yearNow)
		{
			mMonths.clear();
			for (int i = 0; i < mItems.length; i++)
			{
				mMonths.add(mItems[i]);
			}
		}
	}

	private void fillWHEELDAYS()
	{
		mDays.clear();
		int yearValue = mWheelYear.getCurrentItem();
		int monValue = mWheelMonth.getCurrentItem();
		int yearNow = mCalendarNow.get(Calendar.YEAR);
		int monNow = mCalendarNow.get(Calendar.MONTH);
		int year = mYearStart + yearValue;
		if (year == yearNow && monValue == monNow)
		{
			// current month: only days up to today
			int dayNow = mCalendarNow.get(Calendar.DAY_OF_MONTH);
			for (int i = 1; i <= dayNow; i++)
			{
				mDays.add(i + mActivity.getString(R.string.day));
			}
		} else if (monValue == 1
				&& ((year % 100 == 0 && year % 400 == 0) || (year % 100 != 0 && year % 4 == 0)))
		{
			for (int i = 1; i <= 29; i++)
			{
				mDays.add(i + mActivity.getString(R.string.day));
			}
		} else
		{
			for (int i = 1; i <= mDayNum[monValue]; i++)
			{
				mDays.add(i + mActivity.getString(R.string.day));
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnCancel:
			dateDialog.dismiss();
			break;

		case R.id.btnConfirm:
			int yearValue = mWheelYear.getCurrentItem();
			int monValue = mWheelMonth.getCurrentItem();
			int dayValue = mWheelDay.getCurrentItem();
			Calendar calendar = Calendar.getInstance();
			// Day labels start at 1, hence the + 1; only date fields are set, so the time of day
			// stays as getInstance returned it.
			calendar.set(mYearStart + yearValue, monValue, dayValue + 1);
			if (mOnDateDialogListener != null)
			{
				mOnDateDialogListener.onDateSelected(calendar);
			}
			dateDialog.dismiss();
			break;
		}
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue)
	{
		if (wheel == mWheelYear)
		{
			fillWHEELMONTHS(oldValue, newValue);
			mWheelMonth
					.setAdapter(new ArrayWheelAdapter<String>((List<String>) mMonths));
			// The month list may have shrunk, so an index past its end is pulled back to the last
			// month.
			if (mWheelMonth.getCurrentItem() >= mMonths.size())
			{
				mWheelMonth.setCurrentItem(mMonths.size() - 1);
			}
			// Read before refilling so it can be clamped to the new length, e.g. index 30 in a
			// 30-day month becomes 29.
			int dayValue = mWheelDay.getCurrentItem();
			fillWHEELDAYS();
			mWheelDay.setAdapter(new ArrayWheelAdapter<String>((List<String>) mDays));
			if (dayValue >= mDays.size())
			{
				dayValue = mDays.size() - 1;
				mWheelDay.setCurrentItem(dayValue);
			}
		} else if (wheel == mWheelMonth)
		{
			int dayValue = mWheelDay.getCurrentItem();
			fillWHEELDAYS();
			mWheelDay.setAdapter(new ArrayWheelAdapter<String>((List<String>) mDays));
			if (dayValue >= mDays.size())
			{
				dayValue = mDays.size() - 1;
				mWheelDay.setCurrentItem(dayValue);
			}
		}
	}

	public interface OnDateDialogListener
	{
		public void onDateSelected(Calendar calendar);
	}

}
