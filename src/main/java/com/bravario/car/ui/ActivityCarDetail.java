/*
 * Shows the details of one rental car, identified by a car number passed in through launchAt.
 * setupViews reads that number from the launching intent and asks the shared car item to fetch the
 * car, with a loading bar shown in the meantime. The answer comes back through the
 * Item_CarObserver callbacks. onCarGotOK then fills the photo pager, prices, a seven-day
 * availability strip and the basic, owner, description, pickup and comment groups. Clicks toggle
 * the favorite, start the rent flow according to the user's auth state, and open the location,
 * calendar, comments and customer-service screens. The car and user items come from the
 * application-wide model; this activity attaches to them in onCreate and detaches in onDestroy.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_Car;
import com.bravario.car.model.item.Item_CarModelConfig;
import com.bravario.car.model.item.Item_GlobalConfig;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_Car;
import com.bravario.car.util.Utils;
import com.example.touch.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.squareup.timessquare.CalendarPickerView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ActivityCarDetail extends Activity implements View.OnClickListener, AppConstants, Item_Car.Item_CarObserver, Item_User.Item_UserObserver {
	/**
	 * Key for the car number inside the nested bundle that launchAt stores under the extra
	 * "bundle_extra_activity". setupViews reads the same two names, so both ends must change
	 * together.
	 */
	public final static String ACTIVITYCARDETAIL_CARNO_KEY = "cardetail_at_carno";

	private BravarioApplication mApp;
	private AppModel mModel;
	private Item_User mItem_User;
	/**
	 * Holds the car being viewed. getCar is checked for null in the click handlers because a click
	 * can come before the detail request has answered.
	 */
	private Item_Car mItem_Car;
	private Item_CarModelConfig mItem_CarModelConfig;
	
	private CirclePageIndicator mIndicator;
	private ViewPager mPager;
	private PhotosAdapter mAdapter;
	
	private ImageView mImageFavor;

	private TextView mTextPriceDaily;
	
	private TextView mTextPriceHour;
	
	private TextView mTextPriceWeek;
	
	private TextView mTextSave;
	
	private TextView mTextLocation;
	
	private View mProgressBarFavor;
	
	/**
	 * Group View: 基本信息/角色信息/描述
	 */
	private ViewGroup mGroupBasic;
	private ViewGroup mGroupBasicBelow;
	private ViewGroup mGroupOwner;
	private ViewGroup mGroupOwnerBelow;
	private ViewGroup mGroupDescBelow;
	private ViewGroup mGroupHowGetBelow;
	
	private ViewGroup mGroupComments;
	private ViewGroup mGroupCommentsBelow;
	private AlertDialog mDialogCustomService;
	private AlertDialog mDialogTimePicker;
	private CalendarPickerView mCalendarPickerView;
	
	/**
	 * Stays null when the intent carries no car number, and setupViews then finishes the activity.
	 */
	private String mLaunchedCarNO;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		
		mItem_User = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		// Registers this activity for user callbacks such as onUserInfoUpdated; onDestroy detaches
		// it again, so attach and detach stay paired.
		mItem_User.attach(this);
		 
		mItem_Car = (Item_Car) mModel.getOrNewItem(IItem.ItemType.ITEM_CAR);
		mItem_Car.attach(this);
		// Only read, in calcPriceSavingPercent, and never attached, so it sends no callbacks here.
		mItem_CarModelConfig = (Item_CarModelConfig) mModel.getOrNewItem(IItem.ItemType.ITEM_CARMODELCONFIG);
		
		mLaunchedCarNO = null;
		
		// Runs after both attaches because setupViews issues the detailCar request, whose result
		// arrives through onCarGotOK or onCarGotFailed.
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
		// Detaches in the reverse order of attaching, so the items no longer call back into a
		// destroyed activity and its views.
		mItem_Car.detach(this);
		mItem_User.detach(this);
	}
	
	/**
	 * Created lazily by popupProgress and dismissed in onUserInfoUpdated, so it stays null until
	 * the rent flow first needs it.
	 */
	protected ProgressDialog mDialogProgress;
	 
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_car_detail_bars);
		 	
		findViewById(R.id.title_back).setOnClickListener(this);
		((TextView)findViewById(R.id.title_text)).setText(R.string.title_car_detail);

		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// The adapter binds itself to the pager and the indicator. It reports zero pages until
		// onCarGotOK hands it the photo list.
		mAdapter = new PhotosAdapter(this, mPager, mIndicator);
		
		mTextSave = (TextView)findViewById(R.id.text_save);
		mImageFavor = (ImageView)findViewById(R.id.image_favor);
		mImageFavor.setOnClickListener(this);
		
		mProgressBarFavor = (View)findViewById(R.id.progress_bar_favor);
		
		mTextPriceDaily = (TextView)findViewById(R.id.text_price_daily);
		mTextPriceHour = (TextView)findViewById(R.id.text_price_hour);
		mTextPriceWeek = (TextView)findViewById(R.id.text_price_week);
		
		findViewById(R.id.button_render_now).setOnClickListener(this);
		mTextLocation = (TextView)findViewById(R.id.text_location_summary);
		findViewById(R.id.bar_location).setOnClickListener(this);
		findViewById(R.id.bar_time).setOnClickListener(this);
		
		/**
		 * Group basic information:
		 */
		mGroupBasic = (ViewGroup) findViewById(R.id.bar_basic);
		mGroupOwner = (ViewGroup) findViewById(R.id.bar_owner);
		mGroupComments = (ViewGroup) findViewById(R.id.bar_comments);
		
		mGroupBasicBelow = (ViewGroup) findViewById(R.id.bar_basic_below);
		mGroupOwnerBelow = (ViewGroup) findViewById(R.id.bar_owner_below);
		mGroupDescBelow = (ViewGroup) findViewById(R.id.bar_desc_below);
		mGroupHowGetBelow = (ViewGroup) findViewById(R.id.bar_attention_below);
		
		mGroupCommentsBelow = (ViewGroup) findViewById(R.id.bar_comments_below);
		findViewById(R.id.bar_more_comments).setOnClickListener(this);
		
		TextView textCustomService = (TextView)findViewById(R.id.text_custom_service);
		textCustomService.setOnClickListener(this);
		
		Item_GlobalConfig gc = (Item_GlobalConfig) mModel.getOrNewItem(IItem.ItemType.ITEM_GLOBALCONFIG);
		// The customer-service number from the global config is appended to the button label;
		// popupCustomService dials the same value.
		textCustomService.setText(new StringBuilder(getString(R.string.btn_custom_service)).append(" ")
								.append(gc.mGson_GlobalConfig.custom_service).toString()
								);
		
		// Reads the nested bundle that launchAt builds. A missing bundle leaves mLaunchedCarNO
		// null.
		Bundle bundle = getIntent().getBundleExtra("bundle_extra_activity");
		if (bundle != null) {
			mLaunchedCarNO = bundle.getString(ACTIVITYCARDETAIL_CARNO_KEY);
			Utils.Log.d("ActivityCarDetail setupViews launched at carno:" + mLaunchedCarNO);
		}
		
		if (mLaunchedCarNO == null) {
			// With no car number there is nothing to load, so the screen closes at once.
			finish();
		} else {
			// Hides the content and shows the loading bar until a car callback reverses this. The
			// user's phone is sent along with the car number.
			findViewById(R.id.scroll_bar).setVisibility(View.GONE);
			findViewById(R.id.loading_bar).setVisibility(View.VISIBLE);
			mItem_Car.detailCar(mLaunchedCarNO, mItem_User.getUserPhone());
		}
	}

	/**
	 * Fills the basic-info group from the loaded car. The navigator and MP3 rows are only ever
	 * hidden here, never shown again.
	 */
	private void updateGroupBasic(Gson_Car car) {
		String text =  String.format(getString(R.string.cardetail_carno), car.getFormattedCarNo());
		((TextView)mGroupBasic.findViewById(R.id.text_basic_carno)).setText(text);
		
		((TextView)mGroupBasicBelow.findViewById(R.id.text_basic_gearbox)).setText(car.getGearBoxString(this));
		((TextView)mGroupBasicBelow.findViewById(R.id.text_basic_volume)).setText(car.getVolumeString(this));
		
		((TextView)mGroupBasicBelow.findViewById(R.id.text_basic_howget)).setText(car.isTrust()?"门店取车":"自主取车");
		
		text = String.format(getString(R.string.cardetail_age), car.getAge());
		((TextView)mGroupBasicBelow.findViewById(R.id.text_basic_age)).setText(text);
		
		((TextView)mGroupBasicBelow.findViewById(R.id.text_basic_miles)).setText(car.getMilesString(this));
		
		text = new StringBuilder(getString(R.string.cardetail_carriable)).append(car.getCarriableString(this)).toString();
		((TextView)mGroupBasicBelow.findViewById(R.id.text_basic_carriable)).setText(text);
		
		if (!car.hasOptionalNavigator()) {
			mGroupBasicBelow.findViewById(R.id.text_basic_navi).setVisibility(View.GONE);
		}
		
		if (!car.hasOptionalMP3()) {
			mGroupBasicBelow.findViewById(R.id.text_basic_mp3).setVisibility(View.GONE);
		}

	}
	
	/**
	 * Fills the owner group. An accept_rate of 0 shows the "none" string instead of "0%"; a rate
	 * of 85 becomes "85%" inside the accept-rate format. The response time goes through two
	 * formats: first the minute string, then the sentence around it.
	 */
	private void updateGroupOwner(Gson_Car car) {
		((TextView)mGroupOwner.findViewById(R.id.text_owner_name)).setText(car.getCarOwnerName());
		
		String percent = car.accept_rate == 0 ? getString(R.string.cardetail_accept_rate_none) : (String.valueOf(car.accept_rate)+"%");
		String text = String.format(getString(R.string.cardetail_accept_rate), percent);
		((TextView)mGroupOwnerBelow.findViewById(R.id.text_accept_rate)).setText(text);
		
		String minute = String.format(getString(R.string.cardetail_responsive_minute), car.responsive);
		text = String.format(getString(R.string.cardetail_responsive), minute);
		((TextView)mGroupOwnerBelow.findViewById(R.id.text_responsive)).setText(text);
		
	}
	
	private void updateGroupDesc(Gson_Car car) {
		((TextView)mGroupDescBelow.findViewById(R.id.text_desc_summary)).setText(car.description);
	}
	
	private void updateGroupHowGet(Gson_Car car) {
		((TextView)mGroupHowGetBelow.findViewById(R.id.text_attention_summary)).setText(car.how_get);
	}
	
	/**
	 * Shows the comment count in the title and the overall rating from the first element of
	 * parseOwnerRating, both as stars and as "(x)". It then lists up to three comment rows.
	 */
	private void updateGroupComments(Gson_Car car) {
		TextView text = (TextView)mGroupComments.findViewById(R.id.text_comments_title);
		text.setText(String.format(getString(R.string.cardetail_comment), car.comment_count));
		
		RatingBar ratingBar = (RatingBar)mGroupComments.findViewById(R.id.ratingbarId);
		float[] f = Utils.Rating.parseOwnerRating(car.rating);
		ratingBar.setRating(f[0]);
		TextView text1 = (TextView)mGroupComments.findViewById(R.id.text_rating);
		text1.setText(String.format("(%s)", String.valueOf(f[0])));
		
		// Counts the rows inflated below, so the last row can be found afterwards.
		int added_count = 0;
		
		if (car.comment_list != null && car.comment_list.size() > 0) {
			// Old rows are cleared only when new comments exist. An empty list leaves any earlier
			// rows in place.
			mGroupCommentsBelow.removeAllViews();
			// show at most 3 comments here
			for (Gson_Car.CarComment comment : car.comment_list) {
				// Inflated without a parent; the layout params are supplied in addView.
				View item = (View) getLayoutInflater().inflate(R.layout.comment_cardetail_item, null, false);
				TextView text2 = (TextView)item.findViewById(R.id.text_time);
				text2.setText(new StringBuilder(String.valueOf(comment.getCommenter())).append(" ").append(comment.time).toString());
				TextView text3 = (TextView)item.findViewById(R.id.text_content);
				text3.setText(comment.content);
				RatingBar rbar = (RatingBar)item.findViewById(R.id.ratingbarId);
				rbar.setRating(Utils.Rating.parseOwnerRating(comment.rating)[0]);
			
				added_count ++;
				
				item.setBackgroundResource(R.drawable.item_bar_center);
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// The one-pixel top margin, in pixels, leaves a thin gap between stacked rows.
				lp.setMargins(0, 1, 0, 0);
				mGroupCommentsBelow.addView(item, lp);

				// Stops after the third row. A list of five comments shows only three.
				if (added_count == 3) break;
			}
		}
		
		// Uses comment_count, not the list size. With at most three comments everything is shown,
		// so the last row gets the bottom background and the "more comments" bar is hidden. With
		// five, the third row keeps the center background and the bar stays.
		if (car.comment_count <= 3) {
			if (added_count > 0) {
				mGroupCommentsBelow.getChildAt(added_count - 1).setBackgroundResource(R.drawable.item_bar_bottom);
			}
			findViewById(R.id.bar_more_comments).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called only from onCarGotOK, so getCar is taken to hold the loaded car.
	 */
	private void updateAccordingToCar() {
		Gson_Car car = mItem_Car.getCar();
		
		mImageFavor.setSelected(car.isFavor());
		
		mTextPriceDaily.setText(String.valueOf(car.price_per_day));
		mTextPriceWeek.setText(String.valueOf(car.price_per_week));
		mTextPriceHour.setText(String.valueOf(car.price_per_hour));
		// A saving of 0 or less hides the label with INVISIBLE, which keeps its space. A saving of
		// 15 formats cardetail_save with 15 and appends "%".
		int saving = mItem_CarModelConfig.calcPriceSavingPercent(car.price_per_day, car.brand, car.model);
		if (saving <= 0) {
			mTextSave.setVisibility(View.INVISIBLE);
		} else {
			mTextSave.setText(new StringBuilder(String.format(getString(R.string.cardetail_save), saving)).append("%").toString());	
		}
		
		mTextLocation.setText(car.location);
		
		TextView timeSetting = (TextView)(((ViewGroup)findViewById(R.id.bar_time_top)).findViewById(R.id.text_time_request));
		timeSetting.setText(car.getRentTimeDurationString(this));
		
		ViewGroup bar = (ViewGroup)findViewById(R.id.bar_time_center);
		
		// Starts at today and moves forward one day per slot.
		Calendar cal = Calendar.getInstance();
		String[] weekItems = getResources().getStringArray(R.array.items_week_which);
		
		// rentable state of the next 7 days: 1 = whole day, 2 = part of the day
		for (int i = 0; i < 7; i++) {
			// bar_time_center must have at least seven children. Each child is a ViewGroup whose
			// child 0 shows the weekday and child 1 the day of the month.
			TextView week = (TextView) ((ViewGroup)bar.getChildAt(i)).getChildAt(0);
			TextView date = (TextView) ((ViewGroup)bar.getChildAt(i)).getChildAt(1);
			
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes the seven-item week
			// array. Monday is 2 and gives index 1.
			week.setText(weekItems[cal.get(Calendar.DAY_OF_WEEK) - 1]);
			date.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
			
			int rentable = car.isDateRentable(cal);
			if (rentable == 1) {
				date.setBackgroundResource(R.drawable.ic_rentable_blue);
			} else if (rentable == 2){
				date.setBackgroundResource(R.drawable.ic_rentable_blue_part);
			} else {
				// A resource id of 0 clears the background, which matters when the strip is
				// redrawn.
				date.setBackgroundResource(0);
			}
			
			// Adding to DAY_OF_MONTH rolls over month ends: Jan 31 plus one day is Feb 1.
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
	
		updateGroupBasic(car);		
		updateGroupOwner(car);
		updateGroupDesc(car);
		updateGroupHowGet(car);
		updateGroupComments(car);	
	}
	
	/**
	 * Builds the dialog once and reuses it afterwards. The phone number is captured when the
	 * dialog is first built. OK places the call with an ACTION_CALL "tel:" intent, which Android
	 * allows only with the CALL_PHONE permission. Cancel has no listener and just closes the
	 * dialog.
	 */
	public void popupCustomService() {
		if (mDialogCustomService == null) {
			Item_GlobalConfig gc = (Item_GlobalConfig) mModel.getOrNewItem(IItem.ItemType.ITEM_GLOBALCONFIG);
			final String phone = gc.mGson_GlobalConfig.custom_service;
			String msg = new StringBuilder(getString(R.string.msg_custom_service)).append("\n").append(phone).toString();
			// Builder.show() creates and shows the dialog in one step and returns it for reuse.
			mDialogCustomService = new AlertDialog.Builder(this)
									.setTitle(getString(R.string.title_custom_service))
									.setMessage(msg)
									.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)); 
											startActivity(intent);
											dialog.dismiss();
										}
									})
									.setNegativeButton(R.string.button_cancel, null)
									.show();
									
		} else {
			mDialogCustomService.show();
		}
	}
	
	@Override
	public void onClick(View v) {
		Utils.Log.d("ActivityCarDetail onClick id:" + v.getId());
		
		
		switch (v.getId()) {
			case R.id.image_favor: {
				Gson_Car car = mItem_Car.getCar();
				if (car != null) {
					// The icon swaps for a spinner until onCarFavorOK or onCarFavorFailed restores
					// it. The request asks for the opposite of the current favor state.
					mImageFavor.setVisibility(View.INVISIBLE);
					mProgressBarFavor.setVisibility(View.VISIBLE);
					mItem_Car.favorCar(car.car_no, mItem_User.getUserPhone(), !car.isFavor());
				}
			} break;
			
			case R.id.button_render_now: {
				// If auth info is filled and the status is "PASS", the order goes ahead. If it is
				// filled but the status is anything else, user info is refreshed under a progress
				// dialog and onUserInfoUpdated decides the next step. If it is not filled, a user
				// who is or was logged on goes to renter auth; anyone else goes to logon.
				if (mItem_User.getUser() != null && mItem_User.getUser().isAuthInfoFilled()) {
					if (mItem_User.getUserStatus().equals("PASS")) {
						ActivityOrderSubmit.launchMe(this);
					} else {
						popupProgress(getString(R.string.msg_is_handling));
						mItem_User.updateUserInfo();
					}
				} else {
					if (mItem_User.isLoggedOn() || mItem_User.wasLoggedOn()) {
						Intent intent = new Intent();
						intent.setClass(this, ActivityAuthRenter.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent();
						intent.setClass(this, ActivityLogon.class);
						startActivity(intent);
					}
				}
			} break;
			
			case R.id.bar_location: {
				Gson_Car car = mItem_Car.getCar();
				// Does nothing until the car has loaded.
				if (car == null) break;
				ActivityCarDetailLocation.launchMe(this, getString(R.string.mycar_location_title), car.location, car.longitude, car.latitude);
			} break;
			
			case R.id.bar_time: {
				// Built on the first click after the car loads and reused from then on, so the
				// calendar shows the availability as it was at that first build.
				if (mDialogTimePicker == null) {
					if (mItem_Car.getCar() == null) break;
					ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_time_picker, null, false);
					mCalendarPickerView = (CalendarPickerView)layout.findViewById(R.id.calendar_view);
					
					Calendar calFrom = Calendar.getInstance();
					Calendar calTo = Calendar.getInstance();
					// The calendar range runs from now to two months ahead.
					calTo.add(Calendar.MONTH, 2);
					
					Gson_Car car = mItem_Car.getCar();
					
					List<Date> available = car.dateListFromTimeList(car.available_time_list);
					List<Date> available_partial = new ArrayList<Date>();
					List<Date> not_available = new ArrayList<Date>();
					
					Calendar cal = Calendar.getInstance();
					
					// split dates: 2 = partly rentable, 3 = not rentable
					for (Date d : available) {
						cal.setTime(d);
						int r = car.isDateRentable(cal);
						if (r == 2) {
							available_partial.add(d);
						} else if (r == 3) {
							not_available.add(d);
						}
					}
					
					// Both lists were filled from available itself, so removeAll takes out every
					// sorted date. Only dates rated neither 2 nor 3 stay, and these show as
					// selected.
					available.removeAll(available_partial);
					available.removeAll(not_available);
					
					// displayOnly makes the multi-select calendar a read-only view of the
					// availability.
					mCalendarPickerView.init(calFrom.getTime(), calTo.getTime())
										.inMode(CalendarPickerView.SelectionMode.MULTIPLE)
										.displayOnly()
										.withSelectedDates(available)
										.withHighlightedDates(available_partial);
					
					mDialogTimePicker = new AlertDialog.Builder(this)
										.setView(layout)
										.setNeutralButton(R.string.button_close, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												dialogInterface.dismiss();
											}
										})
							.create();
					
					mDialogTimePicker.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {
							// Recomputes the calendar's size once the dialog window exists, so it
							// lays out inside the dialog.
							mCalendarPickerView.fixDialogDimens();
						}
					});
				}
				
				mDialogTimePicker.show();
			} break;
			case R.id.bar_more_comments: {
				Intent intent = new Intent();
				intent.setClass(this, ActivityOwnerComments.class);
				startActivity(intent);
			} break;
			case R.id.text_custom_service: {
				popupCustomService();
			} break;
			case R.id.title_back: {
				finish();
			} break;
		}
	}

	
	@Override
	public void onCarGotOK() {
		Utils.Log.d("ActivityCarDetail onCarGotOK");
		// Reveals the content and fills the pager before the rest of the views.
		findViewById(R.id.scroll_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.loading_bar).setVisibility(View.GONE);
		
		mAdapter.updateAccordingToCar(mItem_Car);
		updateAccordingToCar();
	}

	@Override
	public void onCarGotFailed(String reason) {
		Utils.Log.d("ActivityCarDetail onCarGotFailed");
		// Reveals the content even on failure and toasts the reason. Unlike onItemError, it does
		// not close the screen.
		findViewById(R.id.scroll_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.loading_bar).setVisibility(View.GONE);
		
		Utils.ErrHandler.toastErrMsg(this, reason);
	}

	@Override
	public void onCarFavorOK() {
		Utils.Log.d("ActivityCarDetail onCarFavorOK");
		mImageFavor.setVisibility(View.VISIBLE);
		mProgressBarFavor.setVisibility(View.INVISIBLE);
		
		Gson_Car car = mItem_Car.getCar();
		// Flips the local flag instead of fetching the car again. This matches the opposite state
		// that the favor click requested.
		car.setFavor( !car.isFavor());
		Utils.Log.d("ActivityCarDetail onCarFavorOK isFavor:" + car.isFavor());
		
		mImageFavor.setSelected(car.isFavor());
	}
	
	@Override
	public void onCarFavorFailed(String reason) {
		Utils.Log.d("ActivityCarDetail onCarFavorFailed");
		mImageFavor.setVisibility(View.VISIBLE);
		// Restores the icon and leaves the favor state as it was.
		mProgressBarFavor.setVisibility(View.INVISIBLE);
		Utils.ErrHandler.toastErrMsg(this, reason);
	}
	
	/**
	 * The remaining user callbacks, down to onUpdateFailed, are required by Item_UserObserver and
	 * do nothing on this screen.
	 */
	@Override
	public void onUserLoggedOn() {
	}

	@Override
	public void onUserLoggedFailed(String reason) {
	}

	@Override
	public void onUserLoggedOff() {
	}

	@Override
	public void onResetOK() {
	}

	@Override
	public void onResetFailed(String reason) {
	}

	@Override
	public void onVeriCodeGot(int valid_period) {
		
	}

	@Override
	public void onVeriCodePass() {
 
	}

	@Override
	public void onVeriCodeFailed() {
	 
	}
	
	@Override
	public void onUpdateOK() {
	
	}
	
	@Override
	public void onUpdateFailed() {
	
	}


	@Override
	public void onUserInfoUpdated(boolean success) {
		Utils.Log.d("ActivityCarDetail onUserInfoUpdate success:" + success);
		// The check is needed because the dialog exists only after popupProgress has run.
		if (mDialogProgress != null)
			mDialogProgress.dismiss();
		if (success) {
			moveToNextStep();
		} else {
			Toast.makeText(this, R.string.msg_err_normal, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Maps the user status string: "PASS" opens order submission, "PENDING" and "REJECTED" show a
	 * toast, and "IDLE" opens renter auth. Any other value shows the empty-status toast.
	 */
	private void moveToNextStep() {
		if (mItem_User.getUserStatus().equals("PASS")) {
			ActivityOrderSubmit.launchMe(this);
		} else if (mItem_User.getUserStatus().equals("PENDING")) {
			// toast pending message
			Toast.makeText(this, R.string.msg_status_renter_pending, Toast.LENGTH_SHORT).show();
		} else if (mItem_User.getUserStatus().equals("REJECTED")) {
			// toast reject message
			Toast.makeText(this, R.string.msg_status_renter_rejected, Toast.LENGTH_SHORT).show();
		} else if (mItem_User.getUserStatus().equals("IDLE")) {
			Intent intent = new Intent();
			intent.setClass(this, ActivityAuthRenter.class);
			startActivity(intent);
		} else {
			// should never come to this branch
			Toast.makeText(this, R.string.msg_status_renter_empty, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * A single spinner dialog that cannot be cancelled; later calls reuse it with a new message.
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
	
	/**
	 * An inner class that pages through the car's photos. Each page is a zoomable TouchImageView
	 * loaded by Universal Image Loader. Removed pages go to a pool and are reused by
	 * instantiateItem.
	 */
	class PhotosAdapter extends PagerAdapter implements View.OnClickListener {
		private Context mContext;
		private ViewPager mViewPager;
		private CirclePageIndicator mIndicator;
		private ArrayList<String> mPhotos;
		private ArrayList<TouchImageView> mPoolImageViews;

		private DisplayImageOptions mDisplayOptions;
		
		public PhotosAdapter(Context context, ViewPager pager, CirclePageIndicator indicator) {
			mContext = context;
			mViewPager = pager;
			mIndicator = indicator;
			
			// Shows a placeholder for empty URIs, caches in memory and on disk, and downsamples by
			// powers of two. RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888. Images fade
			// in over 300 ms.
			mDisplayOptions = new DisplayImageOptions.Builder()
									.showImageForEmptyUri(R.drawable.ic_outback)
									.cacheInMemory(true)
									.cacheOnDisk(true)
									.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
									.bitmapConfig(Bitmap.Config.RGB_565)
									.displayer(new FadeInBitmapDisplayer(300))
									.build();
			
			// The pager gets its adapter first because CirclePageIndicator.setViewPager throws
			// when the pager has no adapter.
			mViewPager.setAdapter(this);
			mIndicator.setViewPager(mViewPager);
			
			mPoolImageViews = new ArrayList<TouchImageView>();
		}
		
		public void updateAccordingToCar(Item_Car item) {
			Gson_Car car = item.getCar();
			// A null car leaves the current photos in place.
			if (car != null) {
				mPhotos = car.getValidPhotos();
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			// Before any car data arrives the list is null and the pager has no pages.
			return mPhotos == null ? 0 : mPhotos.size() ;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TouchImageView imageView;
			// reuse a recycled view if one is available
			if (mPoolImageViews.size() > 0) {
				int out = mPoolImageViews.size() - 1;
				imageView = mPoolImageViews.get(out);
				mPoolImageViews.remove(out);
			} else {
				imageView = new TouchImageView(mContext);
				imageView.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// Allows zooming up to 4x, and CENTER_CROP fills the page.
				imageView.setMaxZoom(4f);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setOnClickListener(this);
			}
			
			// The image loads asynchronously; the view is added to the container at once and shows
			// the image when it arrives.
			ImageLoader.getInstance().displayImage(mPhotos.get(position), imageView, mDisplayOptions);
			
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			TouchImageView imageView = (TouchImageView) object;
			
			// A recycled view is unzoomed and its bitmap cleared, so it starts fresh when reused.
			if (imageView.isZoomed()) 
				imageView.resetZoom();
			
			container.removeView(imageView);
			imageView.setImageBitmap(null);
			
			mPoolImageViews.add(imageView);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged destroy and re-create every page. A new
			// photo list therefore replaces all old views, which go back into the pool through
			// destroyItem.
			return POSITION_NONE;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its view.
			return view == object;
		}

		@Override
		public void onClick(View v) {
			// Tapping any page opens the photo viewer at the current page index.
			ActivityCarPhotos.launchAt(mContext, mViewPager.getCurrentItem());
		}

	}
	
	@Override
	public void onItemError(IItem item, AppConstants.ErrorNO err) {
		Utils.Log.d("ActivityCarDetail onItemError err:" + err);
		// Only errors from the car item are handled; the toast uses the application context
		// because the activity finishes straight after. Errors from other items are only logged.
		if (item instanceof Item_Car) {
			Utils.ErrHandler.toastErrMsg(getApplicationContext(), err);
			finish();
		}
	}
	
	public static final void launchAt(Context context, String carno) {
		// A null car number launches nothing. Otherwise the number is nested in a bundle under
		// "bundle_extra_activity", the shape setupViews expects.
		if (carno != null) {
			Intent intent = new Intent();
			intent.setClass(context, ActivityCarDetail.class);
			Bundle bundle = new Bundle();
			bundle.putString(ACTIVITYCARDETAIL_CARNO_KEY, carno);
			intent.putExtra("bundle_extra_activity", bundle);
			context.startActivity(intent);
		}
	}
}
