/*
 * Shows a dialog anchored to the bottom of the screen with three linked wheels (date, hour,
 * minute) for picking a time inside a store's daily opening hours. The picked time must fall
 * between the given start time and the given stop time. The constructor copies the times and may
 * push the stop time later, depending on how the trip length compares with the opening length and
 * on the weekday the stop falls on. It then fills the date list, then the hours for the selected
 * date, then the minutes for the selected hour; each list reads the previous selection, so this
 * order must hold. onChanged refills the dependent lists when a wheel moves, and Confirm turns the
 * three selections into a Calendar that goes to the listener together with the tag.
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
import com.bravario.car.util.TimeUtil;
import com.bravario.car.util.TimeUtil.TimeDuration;
import com.bravario.car.util.Utils;
import com.bravario.car.util.Utils.Time;

import java.util.ArrayList;
import java.util.Calendar;

import wheel.ArrayWheelAdapter;
import wheel.OnWheelChangedListener;
import wheel.WheelView;

/**
 * The class is its own click listener for both buttons and its own change listener for all three
 * wheels, so the lists and the selected indices are shared fields rather than parameters.
 */
public class TimeDialog implements View.OnClickListener, OnWheelChangedListener {
    private final static String TAG = "TimeDialog";
	private Button btnConfirm;
	private Button btnCancel;
	private TextView txtTitle;
	
	private WheelView mWheelDate;
	private WheelView mWheelHour;
	private WheelView mWheelMinute;
	
	private Activity mActivity;
	private Calendar mCalendarStart; // 取车时间
	private Calendar mCalendarStop; // 还车时间
	private Calendar mCalendarNow; // 现在时间
	
	/**
	 * Taken from the constructor and passed back unchanged with the chosen time in onTimeSelected.
	 */
	private int mTag;
	private int mStoreTimeStartHour; // 门店上班的时间
	private int mStoreTimeStartMinute;
	private int mStoreTimeEndHour; // 门店下班的时间
	private int mStoreTimeEndMinute;
	
	/**
	 * mDays holds the labels shown on the date wheel. mDayValues is kept in step with it index by
	 * index and holds each label's offset in days from now's date; the hour and minute fills and
	 * onClick read it at the selected index.
	 */
	private ArrayList<String> mDays = new ArrayList<String>();
	private ArrayList<Integer> mDayValues = new ArrayList<Integer>();
	private ArrayList<String> mHours = new ArrayList<String>();
	private ArrayList<String> mMinutes = new ArrayList<String>();
	/**
	 * These are the current indices into mDayValues, mHours and mMinutes. Each is reset to 0
	 * whenever the list it indexes is refilled.
	 */
	private int mWheelDateValue = 0;
	private int mWheelHourValue = 0;
	private int mWheelMinuteValue = 0;
	
	private Dialog promptDialog;
	
	private OnTimePopupWindowListener mOnTimePopupWindowListener;
	/**
	 * Called with the confirmed time and the constructor's tag only when a listener was supplied,
	 * just before the dialog is dismissed.
	 */
	public interface OnTimePopupWindowListener {
		public void onTimeSelected(Calendar calendar, int tag);
	}
	
	// 门店营业时间段的长度
	private TimeDuration openTime;
	// 行程的时长
	private TimeDuration timeLong;


	/**
	 * Store hours are used to index a 24-entry label array, so they must stay within 0–23.
	 * ifSupportAHour chooses fillWHEELDATES2, which keeps weekends and adjusts the stop time less,
	 * instead of fillWHEELDATES.
	 */
	public TimeDialog(Activity activity, String title, Calendar calendarNow, 
			int storeTimeStartHour, int storeTimeStartMinute, int storeTimeEndHour, int storeTimeEndMinute, 
			Calendar calendarStart, Calendar calendarStop, 
			OnTimePopupWindowListener onClickTimePickerListener,
			final int tag, boolean ifSupportAHour) {	
		// 计算开门时间段的长度
		Calendar calendar = Calendar.getInstance();
		// openTime is the length of one day's opening period, measured on today's date with
		// seconds and milliseconds zeroed; for example, 09:00 to 18:00 gives 9 hours. It uses the
		// raw start minute, before the rounding below.
		calendar.set(Calendar.HOUR_OF_DAY, storeTimeStartHour);
		calendar.set(Calendar.MINUTE, storeTimeStartMinute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Calendar calendar1 = Calendar.getInstance();
		calendar1.set(Calendar.HOUR_OF_DAY, storeTimeEndHour);
		calendar1.set(Calendar.MINUTE, storeTimeEndMinute);
		calendar1.set(Calendar.SECOND, 0);
		calendar1.set(Calendar.MILLISECOND, 0);
		openTime = TimeUtil.calculateTimeDiff(calendar, calendar1);
		
		mActivity = activity;
        LogUtil.d(TAG, "now time:" + Time.stringFrom(calendarNow));

		mTag = tag;
		mCalendarNow = calendarNow; // 当前时间
		mStoreTimeStartHour = storeTimeStartHour;
		mStoreTimeStartMinute = storeTimeStartMinute;
		// For example, an opening time of 08:55 becomes 09:00. Without this, a start minute of
		// 51–59 would leave no ten-minute slot at or after it in the first hour.
		if (mStoreTimeStartMinute > 50) { // 分钟超过50时进到下一个整点
		    mStoreTimeStartHour++;
		    mStoreTimeStartMinute = 0;
		}
		mStoreTimeEndHour = storeTimeEndHour;
		mStoreTimeEndMinute = storeTimeEndMinute;
		// The new Calendar objects keep later changes to mCalendarStop away from the caller's
		// objects. Seconds and milliseconds are zeroed so that before/after/equals comparisons
		// against the ten-minute slots, which also have zero seconds, are exact.
		mCalendarStart = Calendar.getInstance();
        mCalendarStop = Calendar.getInstance();
        mCalendarStart.set(calendarStart.get(Calendar.YEAR), calendarStart.get(Calendar.MONTH),
                calendarStart.get(Calendar.DAY_OF_MONTH), calendarStart.get(Calendar.HOUR_OF_DAY),
                calendarStart.get(Calendar.MINUTE), 0);
		mCalendarStart.set(Calendar.MILLISECOND, 0);
        LogUtil.d(TAG, "start time:" + Time.stringFrom(mCalendarStart));

        mCalendarStop.set(calendarStop.get(Calendar.YEAR), calendarStop.get(Calendar.MONTH),
                calendarStop.get(Calendar.DAY_OF_MONTH), calendarStop.get(Calendar.HOUR_OF_DAY),
                calendarStop.get(Calendar.MINUTE), 0);
        mCalendarStop.set(Calendar.MILLISECOND, 0);
        LogUtil.d(TAG, "stop time:" + Time.stringFrom(mCalendarStop));
	
		mOnTimePopupWindowListener = onClickTimePickerListener;
	
		// timeLong, the gap from pickup to return, decides how the date-fill methods may move
		// mCalendarStop.
		timeLong = TimeUtil.calculateTimeDiff(mCalendarStart, mCalendarStop);
		
		promptDialog = new Dialog(activity, R.style.caution_dialog);
		promptDialog.setContentView(R.layout.layout_time_popupwindow);
		
		// 适配屏幕大小
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();      
		int screenWidth = dm.widthPixels;        
		int screenHeight = dm.heightPixels;     
						
		// The window is pinned to the bottom and stretched to the full screen width; the layout
		// decides its height.
		Window dialogWindow = promptDialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = screenWidth;
		dialogWindow.setAttributes(lp);
		dialogWindow.setWindowAnimations(R.style.timepopwindow_anim_style); // 添加动画
		 		
		btnConfirm = (Button) promptDialog.findViewById(R.id.btnConfirm);
		btnCancel = (Button) promptDialog.findViewById(R.id.btnCancel);
		// Both buttons route to onClick, which tells them apart by view id.
		btnConfirm.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		txtTitle = (TextView)promptDialog.findViewById(R.id.txtTitle);
		txtTitle.setText(title);

		// The division is done first, as integer division: a 1920-pixel-high screen gives 19*3 =
		// 57, which is applied to all three wheels.
		int textSize = (screenHeight/100)*3; 
		LogUtil.d(TAG, "TimeDialog screenHeight:" + screenHeight + " textSize" + textSize);
		mWheelDate = (WheelView)promptDialog.findViewById(R.id.wheelDate);
		mWheelDate.TEXT_SIZE = textSize;
		mWheelDate.addChangingListener(this);
		// Date filling must run first because it may move mCalendarStop, which bounds the hour and
		// minute lists, and because it fills mDayValues, which those lists read. If no date
		// qualifies, mDayValues.get in fillWHEELHOURS throws IndexOutOfBoundsException.
		if (ifSupportAHour) {
            fillWHEELDATES2();
		} else {
		    fillWHEELDATES();
		}
		mWheelDate.setAdapter(new ArrayWheelAdapter<String>(mDays, 6));

		mWheelHour = (WheelView)promptDialog.findViewById(R.id.wheelHour);
		mWheelHour.TEXT_SIZE = textSize;
		mWheelHour.addChangingListener(this);
		// Hours are built for the first date and minutes for the first hour (indices 0), matching
		// the wheels' starting positions.
		fillWHEELHOURS();
		mWheelHour.setAdapter(new ArrayWheelAdapter<String>(mHours, 6));

		mWheelMinute = (WheelView)promptDialog.findViewById(R.id.wheelMinute);
		mWheelMinute.TEXT_SIZE = textSize;
		mWheelMinute.addChangingListener(this);
		fillWHEELMINUTES();
		mWheelMinute.setAdapter(new ArrayWheelAdapter<String>(mMinutes, 6));
	}

	public void show() {
		promptDialog.show();
	}


	/**
	 * This is the working-days variant. It first may push mCalendarStop later when the trip is
	 * under seven days, then lists every day from the first usable one up to the stop day, leaving
	 * out Saturday and Sunday.
	 */
	private void fillWHEELDATES(){
		// Trips of 7 days or more keep their stop time unchanged.
		if (timeLong.day < 7) {
			// openTimeWeek is 4 days plus one opening period; with 09:00–18:00 that is 4 days 9
			// hours. A trip longer than this gets a stop exactly one week after pickup.
			TimeDuration openTimeWeek = new TimeDuration();
			openTimeWeek.day = 4;
			openTimeWeek.hour = openTime.hour;
			openTimeWeek.minute = openTime.minute;
			if (timeLong.largerThan(openTimeWeek)) {
				mCalendarStop.setTime(mCalendarStart.getTime());
                mCalendarStop.add(Calendar.DATE, 7);
			} else {
				// For trips longer than one day but within openTimeWeek, the stop moves only when
				// it falls on Saturday or Sunday, on Monday before opening, or on Friday after
				// closing.
				TimeDuration timeDay = new TimeDuration();
				timeDay.day = 1;
				if (timeLong.largerThan(timeDay)) {
					int day_start = mCalendarStop.get(Calendar.DAY_OF_WEEK);
					Calendar calendar1 = Calendar.getInstance();
					Calendar calendar2 = Calendar.getInstance();
					calendar1.add(Calendar.DATE, (int)openTimeWeek.day);
					calendar1.add(Calendar.HOUR_OF_DAY, (int)openTimeWeek.hour);
					calendar1.add(Calendar.MINUTE, (int)openTimeWeek.minute);
					calendar2.add(Calendar.DATE, 7);
					TimeDuration openTimeSave = null;
					// openTimeSave is the gap, measured from now, between 4 days plus one opening
					// period and 7 days. With 09:00–18:00 this is 2 days 15 hours, the amount the
					// stop is pushed in the weekend-related cases.
					openTimeSave = TimeUtil.calculateTimeDiff(calendar1, calendar2);
					if (day_start==Calendar.SATURDAY || day_start==Calendar.SUNDAY) {
						mCalendarStop.add(Calendar.DATE, (int)openTimeSave.day);
		                mCalendarStop.add(Calendar.HOUR_OF_DAY, (int)openTimeSave.hour);
		                mCalendarStop.add(Calendar.MINUTE, (int)openTimeSave.minute);
					} else if (day_start==Calendar.MONDAY) {
						if (mCalendarStop.get(Calendar.HOUR_OF_DAY) < mStoreTimeStartHour||
								(mCalendarStop.get(Calendar.HOUR_OF_DAY)==mStoreTimeStartHour &&
								mCalendarStop.get(Calendar.MINUTE)<mStoreTimeStartMinute)) {
							mCalendarStop.add(Calendar.DATE, (int)openTimeSave.day);
							mCalendarStop.add(Calendar.HOUR_OF_DAY, (int)openTimeSave.hour);
							mCalendarStop.add(Calendar.MINUTE, (int)openTimeSave.minute);
						}
					} else if (day_start==Calendar.FRIDAY) {
						if (mCalendarStop.get(Calendar.HOUR_OF_DAY) > mStoreTimeEndHour||
								(mCalendarStop.get(Calendar.HOUR_OF_DAY)==mStoreTimeEndHour &&
								mCalendarStop.get(Calendar.MINUTE)>mStoreTimeEndMinute)) {
							mCalendarStop.add(Calendar.DATE, (int)openTimeSave.day);
							mCalendarStop.add(Calendar.HOUR_OF_DAY, (int)openTimeSave.hour);
							mCalendarStop.add(Calendar.MINUTE, (int)openTimeSave.minute);
						}
					}
				} else if (timeLong.largerThan(openTime)) {
					mCalendarStop.setTime(mCalendarStart.getTime());
	                mCalendarStop.add(Calendar.DATE, 1);
	                int day_start = mCalendarStop.get(Calendar.DAY_OF_WEEK);
	                if (day_start==Calendar.SATURDAY || day_start==Calendar.SUNDAY) {
	                	mCalendarStop.add(Calendar.DATE, 2);
	                }
				} else {
					// Trips no longer than one opening period keep the stop's date but, when the
					// stop is outside opening hours, push it by openTimeSave near weekends or by
					// openTimeNight otherwise.
					int day_start = mCalendarStop.get(Calendar.DAY_OF_WEEK);
					Calendar calendar1 = Calendar.getInstance();
					Calendar calendar2 = Calendar.getInstance();
					calendar1.add(Calendar.DATE, (int)openTimeWeek.day);
					calendar1.add(Calendar.HOUR_OF_DAY, (int)openTimeWeek.hour);
					calendar1.add(Calendar.MINUTE, (int)openTimeWeek.minute);
					calendar2.add(Calendar.DATE, 7);
					TimeDuration openTimeSave = null;
					openTimeSave = TimeUtil.calculateTimeDiff(calendar1, calendar2);
					Calendar calendar3 = Calendar.getInstance();
					Calendar calendar4 = Calendar.getInstance();
					calendar3.add(Calendar.HOUR_OF_DAY, (int)openTime.hour);
					calendar3.add(Calendar.MINUTE, (int)openTime.minute);
					calendar4.add(Calendar.DATE, 1);
					TimeDuration openTimeNight = null;
					// openTimeNight is the gap from one opening period to 24 hours; with
					// 09:00–18:00 it is 15 hours, the store's closed time per day. Only its hour
					// and minute fields are applied.
					openTimeNight = TimeUtil.calculateTimeDiff(calendar3, calendar4);
					if (day_start==Calendar.SATURDAY || day_start==Calendar.SUNDAY) {
						mCalendarStop.add(Calendar.DATE, (int)openTimeSave.day);
		                mCalendarStop.add(Calendar.HOUR_OF_DAY, (int)openTimeSave.hour);
		                mCalendarStop.add(Calendar.MINUTE, (int)openTimeSave.minute);
					} else if (day_start==Calendar.MONDAY) {
						if (mCalendarStop.get(Calendar.HOUR_OF_DAY) < mStoreTimeStartHour||
								(mCalendarStop.get(Calendar.HOUR_OF_DAY)==mStoreTimeStartHour &&
								mCalendarStop.get(Calendar.MINUTE)<mStoreTimeStartMinute)) {
                            mCalendarStop.add(Calendar.DATE, (int)openTimeSave.day);
                            mCalendarStop.add(Calendar.HOUR_OF_DAY, (int)openTimeSave.hour);
                            mCalendarStop.add(Calendar.MINUTE, (int)openTimeSave.minute);
						} else if (mCalendarStop.get(Calendar.HOUR_OF_DAY) > mStoreTimeEndHour||
								(mCalendarStop.get(Calendar.HOUR_OF_DAY)==mStoreTimeEndHour &&
								mCalendarStop.get(Calendar.MINUTE)>mStoreTimeEndMinute)) {
                            // Monday after closing gets only the overnight push; for example,
                            // 19:00 plus 15 hours is 10:00 on Tuesday.
                            mCalendarStop.add(Calendar.HOUR_OF_DAY, (int)openTimeNight.hour);
                            mCalendarStop.add(Calendar.MINUTE, (int)openTimeNight.minute);
						}
					} else if(day_start==Calendar.FRIDAY) {
						if (mCalendarStop.get(Calendar.HOUR_OF_DAY) > mStoreTimeEndHour||
								(mCalendarStop.get(Calendar.HOUR_OF_DAY)==mStoreTimeEndHour &&
								mCalendarStop.get(Calendar.MINUTE)>mStoreTimeEndMinute)) {
							mCalendarStop.add(Calendar.DATE, (int)openTimeSave.day);
							mCalendarStop.add(Calendar.HOUR_OF_DAY, (int)openTimeSave.hour);
							mCalendarStop.add(Calendar.MINUTE, (int)openTimeSave.minute);
						} else if (mCalendarStop.get(Calendar.HOUR_OF_DAY) < mStoreTimeStartHour||
								(mCalendarStop.get(Calendar.HOUR_OF_DAY)==mStoreTimeStartHour &&
								mCalendarStop.get(Calendar.MINUTE)<mStoreTimeStartMinute)) {
                            // Friday before opening gets only the overnight push instead of
                            // openTimeSave.
                            mCalendarStop.add(Calendar.HOUR_OF_DAY, (int)openTimeNight.hour);
                            mCalendarStop.add(Calendar.MINUTE, (int)openTimeNight.minute);
						}
					} else {
						// Tuesday to Thursday: a stop before opening or after closing gets the
						// overnight push.
						if (mCalendarStop.get(Calendar.HOUR_OF_DAY) > mStoreTimeEndHour||
								(mCalendarStop.get(Calendar.HOUR_OF_DAY)==mStoreTimeEndHour &&
								mCalendarStop.get(Calendar.MINUTE)>mStoreTimeEndMinute)||
								(mCalendarStop.get(Calendar.HOUR_OF_DAY) < mStoreTimeStartHour||
								(mCalendarStop.get(Calendar.HOUR_OF_DAY)==mStoreTimeStartHour &&
								mCalendarStop.get(Calendar.MINUTE)<mStoreTimeStartMinute))) {
                            mCalendarStop.add(Calendar.HOUR_OF_DAY, (int)openTimeNight.hour);
                            mCalendarStop.add(Calendar.MINUTE, (int)openTimeNight.minute);
						}
					}
				}
			}
		}
		
		// today 取车和还车的时间点
		Calendar temp = Calendar.getInstance();
		// temp starts at today's closing time, and the loop counts days until a closing time that
		// is after neither now nor pickup. Example: now is Friday 19:00 and closing is 18:00, so
		// i_day becomes 1 because Saturday 18:00 is after both.
		temp.set(mCalendarNow.get(Calendar.YEAR), mCalendarNow.get(Calendar.MONTH), mCalendarNow.get(Calendar.DATE), mStoreTimeEndHour, mStoreTimeEndMinute, 0);
		temp.set(Calendar.MILLISECOND, 0);
		String[] week = mActivity.getResources().getStringArray(R.array.items_week);
		
		int i_day = 0;	
		int day = 0;
		mDays.clear();
		mDayValues.clear();
		//判断此时时间是否在门店下班时间之后
		while (mCalendarNow.after(temp) || mCalendarStart.after(temp)) { // 还车之后到明天
			temp.add(Calendar.DATE, 1);
			i_day++;
		}
		// temp then moves to the opening time of that first day, which is the lower end of the
		// list. i_day stays the offset in days from now's date, the value stored in mDayValues.
		temp.set(mCalendarNow.get(Calendar.YEAR), mCalendarNow.get(Calendar.MONTH), mCalendarNow.get(Calendar.DATE), mStoreTimeStartHour, mStoreTimeStartMinute, 0);
       	temp.add(Calendar.DATE, i_day);
		temp.set(Calendar.MILLISECOND, 0);
		
		// The loop stops once a day's opening time is after mCalendarStop, so the stop day is
		// listed when the stop is at or after that day's opening.
		while(true){
			if (mCalendarStop.before(temp))
				break;

			day = temp.get(Calendar.DAY_OF_WEEK);

			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this keeps Monday to Friday,
			// and week[] is read at DAY_OF_WEEK - 1. Skipped days still advance i_day, so the
			// stored offsets stay real calendar offsets. In the Friday example, Saturday and
			// Sunday are skipped and Monday is added with offset 3.
			if (day > 1 && day < 7) { // 工作日
				String item = "";
				// Offsets 0 and 1 get the today/tomorrow labels. Later days show month, day and
				// weekday, with +1 because Calendar months start at 0.
				if (i_day > 1)
					item = String.format(mActivity.getString(R.string.picker_date_with_week),
							temp.get(Calendar.MONTH) + 1, temp.get(Calendar.DAY_OF_MONTH),
							week[temp.get(Calendar.DAY_OF_WEEK) - 1]);
				else if (i_day == 0){
				    item = String.format(mActivity.getString(R.string.string_picker_date_with_week),
				            mActivity.getString(R.string.today),
							week[day - 1]);
				} else if (i_day==1) {
                    item = String.format(mActivity.getString(R.string.string_picker_date_with_week),
                            mActivity.getString(R.string.tomorrow),
							week[temp.get(Calendar.DAY_OF_WEEK) - 1]);
				}

				mDayValues.add(i_day);
				mDays.add(item);
			}
			
			temp.add(Calendar.DATE, 1);
			i_day++;
		}
	}

	/**
	 * This is the all-days variant. Only a trip of less than one whole day may move mCalendarStop,
	 * and weekends stay in the date list.
	 */
	private void fillWHEELDATES2(){
		if (timeLong.day == 0) {
			// A same-day trip longer than one opening period gets a stop one day after pickup. A
			// shorter trip whose stop is outside opening hours is pushed by the closed-hours gap,
			// for example 15 hours for 09:00–18:00.
			if (timeLong.largerThan(openTime)) {
				mCalendarStop.setTime(mCalendarStart.getTime());
                mCalendarStop.add(Calendar.DATE, 1);
			} else {
				Calendar calendar3 = Calendar.getInstance();
				Calendar calendar4 = Calendar.getInstance();
				calendar3.add(Calendar.HOUR_OF_DAY, (int)openTime.hour);
				calendar3.add(Calendar.MINUTE, (int)openTime.minute);
				calendar4.add(Calendar.DATE, 1);
				TimeDuration openTimeNight = null;
				openTimeNight = TimeUtil.calculateTimeDiff(calendar3, calendar4);
				if (mCalendarStop.get(Calendar.HOUR_OF_DAY) > mStoreTimeEndHour||
						(mCalendarStop.get(Calendar.HOUR_OF_DAY)==mStoreTimeEndHour &&
						mCalendarStop.get(Calendar.MINUTE)>mStoreTimeEndMinute)||
						(mCalendarStop.get(Calendar.HOUR_OF_DAY) < mStoreTimeStartHour||
						(mCalendarStop.get(Calendar.HOUR_OF_DAY)==mStoreTimeStartHour &&
						mCalendarStop.get(Calendar.MINUTE)<mStoreTimeStartMinute))) {
					mCalendarStop.add(Calendar.HOUR_OF_DAY, (int)openTimeNight.hour);
					mCalendarStop.add(Calendar.MINUTE, (int)openTimeNight.minute);
				}
			}
		}
		
		// today 取车和还车的时间点
		Calendar temp = Calendar.getInstance();
		// The first-day search and the listing are the same as in fillWHEELDATES but without the
		// weekday filter, so the offsets in mDayValues rise by one per entry.
		temp.set(mCalendarNow.get(Calendar.YEAR), mCalendarNow.get(Calendar.MONTH), mCalendarNow.get(Calendar.DATE), mStoreTimeEndHour, mStoreTimeEndMinute, 0);
		temp.set(Calendar.MILLISECOND, 0);
		String[] week = mActivity.getResources().getStringArray(R.array.items_week);
		
		int i_day = 0;	
		int day = 0;
		mDays.clear();
		mDayValues.clear();
		//判断此时时间是否在门店下班时间之后
		while (mCalendarNow.after(temp) || mCalendarStart.after(temp)) { // 还车之后到明天
			temp.add(Calendar.DATE, 1);
			i_day++;
		}
		temp.set(mCalendarNow.get(Calendar.YEAR), mCalendarNow.get(Calendar.MONTH), mCalendarNow.get(Calendar.DATE), mStoreTimeStartHour, mStoreTimeStartMinute, 0);
       	temp.add(Calendar.DATE, i_day);
		temp.set(Calendar.MILLISECOND, 0);
		
		while(true){
			if (mCalendarStop.before(temp))
				break;

			day = temp.get(Calendar.DAY_OF_WEEK);

			String item = "";
			if (i_day > 1)
				item = String.format(mActivity.getString(R.string.picker_date_with_week),
						temp.get(Calendar.MONTH) + 1, temp.get(Calendar.DAY_OF_MONTH),
						week[temp.get(Calendar.DAY_OF_WEEK) - 1]);
			else if (i_day == 0){
			    item = String.format(mActivity.getString(R.string.string_picker_date_with_week),
			            mActivity.getString(R.string.today),
						week[day - 1]);
			} else if (i_day==1) {
                item = String.format(mActivity.getString(R.string.string_picker_date_with_week),
                        mActivity.getString(R.string.tomorrow),
						week[temp.get(Calendar.DAY_OF_WEEK) - 1]);
			}

			mDayValues.add(i_day);
			mDays.add(item);
			
			temp.add(Calendar.DATE, 1);
			i_day++;
		}
	}
	
	/**
	 * Lists hour labels for the selected date from the opening hour to the closing hour. An hour
	 * is kept only if its :50 slot is not before pickup and its :00 is not after the stop.
	 */
	private void fillWHEELHOURS() {
		Calendar temp = Calendar.getInstance();
		
		temp.set(mCalendarNow.get(Calendar.YEAR), mCalendarNow.get(Calendar.MONTH), mCalendarNow.get(Calendar.DATE), mStoreTimeStartHour, 0, 0);
		temp.add(Calendar.DATE, mDayValues.get(mWheelDateValue));
		temp.set(Calendar.MILLISECOND, 0);

		mHours.clear();
		String items[] = { "00", "01", "02", "03", "04", "05", "06", "07", "08", "09",
				"10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21",
				"22", "23" };
		int indexStart = 0, indexEnd = 0;
		indexStart = mStoreTimeStartHour;
		indexEnd = mStoreTimeEndHour;
		
		LogUtil.d("DialogTimeSelect", "hour temp time:" + Time.stringFrom(temp));
		LogUtil.d("DialogTimeSelect", "mCalendarStop time:" + Time.stringFrom(mCalendarStop));
		// Example with pickup at 10:35 on the selected day: hour 09 is dropped because 09:50 is
		// before 10:35, and hour 10 is kept. The closing hour itself is listed; its minutes are
		// cut in fillWHEELMINUTES.
		for(int i=indexStart; i<=indexEnd; i++){
			if (temp.after(mCalendarStop))
				break;
			// The 50-minute probe is undone right after the check, so temp stays on the full hour
			// before stepping on by one.
			temp.add(Calendar.MINUTE, 50);
			if (temp.after(mCalendarStart) || temp.equals(mCalendarStart))
				mHours.add(items[i]);
			temp.add(Calendar.MINUTE, -50);
			temp.add(Calendar.HOUR_OF_DAY, 1);
		}
	}

	/**
	 * Lists ten-minute labels for the selected date and hour. The first and last store hours are
	 * trimmed by the opening and closing minutes, and every slot must also lie between pickup and
	 * stop.
	 */
	private void fillWHEELMINUTES() {
		
		Calendar temp = Calendar.getInstance();
		
		temp.set(mCalendarNow.get(Calendar.YEAR), mCalendarNow.get(Calendar.MONTH), mCalendarNow.get(Calendar.DATE), 0, 0, 0);
		temp.set(Calendar.MILLISECOND, 0);
		temp.add(Calendar.DATE, mDayValues.get(mWheelDateValue));
		temp.add(Calendar.HOUR_OF_DAY, Utils.stringToInt(mHours.get(mWheelHourValue), mCalendarStart.get(Calendar.HOUR_OF_DAY)));
		
		LogUtil.d("DialogTimeSelect", "minute temp time:" + Time.stringFrom(temp));
		mMinutes.clear();
		String items[] = { "00", "10", "20", "30", "40", "50" };
		int indexStart = 0, indexEnd = 0;

		// In the opening hour, indexStart is the first slot at or after the opening minute; for
		// example, 35 gives index 4 ("40"). If no slot qualifies it stays at 6 and no minutes are
		// listed.
		if (temp.get(Calendar.HOUR_OF_DAY) == mStoreTimeStartHour) { // 第一个小时
			indexStart = items.length;
			for (int i = 0; i < items.length; i++) {
				if (Utils.stringToInt(items[i], 0) == mStoreTimeStartMinute) {
					indexStart = i;
					break;
				} else if (Utils.stringToInt(items[i], 0) > mStoreTimeStartMinute) {
					indexStart = i;
					break;
				}
			}
		} else {
			indexStart = 0;
		}

		// In the closing hour, indexEnd counts the slots at or before the closing minute: 30 gives
		// 4 (00 to 30) and 05 gives 1. In other hours all six slots are candidates.
		if (temp.get(Calendar.HOUR_OF_DAY) == mStoreTimeEndHour) { // 最后一个小时
			for (int i = 0; i < items.length; i++) {
				if (Utils.stringToInt(items[i], 0) <= mStoreTimeEndMinute) {
					indexEnd = i + 1;
				}else{
					break;
				}
			}
		} else {
			indexEnd = 6;
		}
		
		// temp moves to the first candidate slot so that it tracks items[i] in the loop. Slots
		// before pickup are skipped, and the loop stops at the first slot after the stop.
		temp.add(Calendar.MINUTE, indexStart * 10);
		
		for(int i=indexStart; i<indexEnd; i++){
			if (temp.after(mCalendarStop))
				break;
			if (!temp.before(mCalendarStart))
				mMinutes.add(items[i]);
			
			temp.add(Calendar.MINUTE, 10);
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btnConfirm :
            // The time is built from now's date with the selected hour and minute. The day offset
            // is added after set, so Calendar handles month and year rollover; an offset of 3 from
            // 30 January gives 2 February.
            Calendar calendar = Calendar.getInstance();
			calendar.set(mCalendarNow.get(Calendar.YEAR), mCalendarNow.get(Calendar.MONTH), mCalendarNow.get(Calendar.DATE), 
					Utils.stringToInt(mHours.get(mWheelHourValue), mCalendarNow.get(Calendar.HOUR_OF_DAY)), 
					Utils.stringToInt(mMinutes.get(mWheelMinuteValue), mCalendarNow.get(Calendar.MINUTE)), 0);
            calendar.set(Calendar.MILLISECOND, 0);
			calendar.add(Calendar.DATE, mDayValues.get(mWheelDateValue));
			
            // Cancel dismisses without calling the listener.
            if (mOnTimePopupWindowListener != null) {
                mOnTimePopupWindowListener.onTimeSelected(calendar, mTag);
            }
		    promptDialog.dismiss();
            break;
		case R.id.btnCancel :
		    promptDialog.dismiss();
			break;
		}
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// A date change refills hours and then minutes, in that order because fillWHEELMINUTES
		// reads the new hour list. Both selections go back to the first item so the stored indices
		// match the wheels.
		if (wheel==mWheelDate) {
			mWheelDateValue = newValue;
			fillWHEELHOURS();
			mWheelHour.setAdapter(new ArrayWheelAdapter<String>(mHours));
			mWheelHourValue = 0;
			mWheelHour.setCurrentItem(mWheelHourValue);
			
			fillWHEELMINUTES();
			mWheelMinute.setAdapter(new ArrayWheelAdapter<String>(mMinutes));
			mWheelMinuteValue = 0;
			mWheelMinute.setCurrentItem(0);
		} else if (wheel==mWheelHour) {
			mWheelHourValue = newValue;
			fillWHEELMINUTES();
			mWheelMinute.setAdapter(new ArrayWheelAdapter<String>(mMinutes));
			mWheelMinuteValue = 0;
			mWheelMinute.setCurrentItem(0);
		} else {
			// A minute change just records the index that onClick reads.
			mWheelMinuteValue = newValue;
		}
	}
}
