/*
 * Shows one car's details and lets the user favor it, view its rental calendar, read comments and
 * start booking. onCreate binds the views, then controller reads the "car_no" and "from" extras,
 * registers this activity as listener on the user and car actions, and requests the car details.
 * Results come back through onSuccess and onFailure, which branch on the tag string passed with
 * each request. When the detail request succeeds, the car held by mCarAction is stored in mCar and
 * initDataFromServer fills every section from it. The booking button may trigger a user-info
 * refresh whose verify status decides between the order screen and an authorization prompt.
 */
package com.bravario.car.ui.car;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.adapter.MBaseAdapter;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.CarAction;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CarBeanBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.ui.order.ActivitySubmitOrder;
import com.bravario.car.ui.personal.ActivityLogin;
import com.bravario.car.ui.personal.ActivityMemberAuth;
import com.bravario.car.ui.personal.ActivityTenantAuth;
import com.bravario.car.util.Utils;
import com.bravario.car.view.CautionDialog;
import com.example.touch.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.squareup.timessquare.CalendarPickerView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ActivityCarDetail extends BaseActivity implements AppConstants, ActionListener
, View.OnClickListener {

	/**
	 * Key under which launchAt stores the car number in the nested bundle; this activity itself
	 * reads the number from the plain "car_no" extra.
	 */
	public static final String ACTIVITYCARDETAIL_CARNO_KEY = "cardetail_at_carno";


	private TextView text_price_daily;
	private TextView text_price_hour_unit;
	private TextView text_price_week;
	private TextView tv_car_name;
	private TextView text_location_summary;

	private ImageView image_favor;
	private ProgressBar progress_bar_favor;
	private TextView text_basic_gearbox
	, text_basic_age
	, text_basic_volume
	, text_basic_carriable
	, text_basic_miles
	, text_basic_navi
	, text_basic_mp3;

	private TextView tv_describe_content, tv_describe_content_more, tv_submit,tv_comment_more;

	private TextView tv_describe_more;
	private ListView lv_comment;
	private TextView tv_comment_num;

	private AlertDialog mDialogTimePicker;
	private CalendarPickerView mCalendarPickerView;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	private PhotosAdapter mAdapter;

	private RatingBar ratingbar;

	private RelativeLayout lytBack;
	private TextView txtTitle;


	//=====================================================
	//							LOGIC DATA
	//=====================================================

	private UserAction mUserAction;
	private ConfigAction mConfigAction;
	private CarAction mCarAction;
	private CarBeanBean mCar;

	private String mLaunchedCarNO;
	/**
	 * Both come from the launching intent in controller(); car_no is sent with the detail request,
	 * and a from value of "collect_activity" marks the loaded car as favorited before it is shown.
	 */
	private String car_no, from;

	private ScrollView scroll_bar;

	private TextView tv_renter_time_more;

	/**
	 * initView must run before controller, because the detail request started there reports back
	 * into initDataFromServer, which writes to the views initView binds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHead(R.layout.head_base);
		setContent(R.layout.activity_car_detail);

		initView();
		controller();
	}



	private void initView() {


		lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
		lytBack.setOnClickListener(this);
		
		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(R.string.vehicle_detail);

		scroll_bar = (ScrollView) findViewById(R.id.scroll_bar);
		mPager = (ViewPager) findViewById(R.id.pager);


		// The pager is sized from the screen width to keep photos in a 4:3 box; a 1080-pixel-wide
		// screen, for example, gives 1080 by 810.
		ViewGroup.LayoutParams params = mPager.getLayoutParams();
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		params.width = screenWidth;
		params.height = screenWidth * 3 / 4; // ratio 4:3
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		// Building the adapter also attaches it to the pager and indicator; it shows no pages
		// until updateAccordingToCar supplies photos.
		mAdapter = new PhotosAdapter(this, mPager, mIndicator);

		tv_submit = (TextView) findViewById(R.id.tv_submit);

		tv_submit.setOnClickListener(this);
		text_basic_gearbox = (TextView) findViewById(R.id.text_basic_gearbox);
		text_basic_age = (TextView) findViewById(R.id.text_basic_age);
		text_basic_volume = (TextView) findViewById(R.id.text_basic_volume);
		text_basic_carriable = (TextView) findViewById(R.id.text_basic_carriable);
		text_basic_miles = (TextView) findViewById(R.id.text_basic_miles);
		text_basic_mp3 = (TextView) findViewById(R.id.text_basic_mp3);
		text_basic_navi = (TextView) findViewById(R.id.text_basic_navi);

		text_price_daily = (TextView) findViewById(R.id.text_price_daily);
		text_price_hour_unit = (TextView) findViewById(R.id.text_price_hour_unit);
		text_price_week = (TextView) findViewById(R.id.text_price_week);

		tv_car_name = (TextView) findViewById(R.id.tv_car_name);
		text_location_summary = (TextView) findViewById(R.id.text_location_summary);

		image_favor = (ImageView) findViewById(R.id.image_favor);
		progress_bar_favor = (ProgressBar) findViewById(R.id.progress_bar_favor);
		ratingbar = (RatingBar) findViewById(R.id.ratingbar);

		lv_comment = (ListView) findViewById(R.id.lv_comment);
		tv_describe_content = (TextView) findViewById(R.id.tv_describe_content);
		tv_comment_num = (TextView) findViewById(R.id.tv_comment_num);

		tv_renter_time_more = (TextView) findViewById(R.id.tv_renter_time_more);
		tv_describe_more = (TextView) findViewById(R.id.tv_describe_more);
		tv_comment_more = (TextView) findViewById(R.id.tv_comment_more);
		tv_describe_content_more = (TextView) findViewById(R.id.tv_describe_content_more);
		tv_renter_time_more.setOnClickListener(this);
		tv_describe_more.setOnClickListener(this);
		tv_comment_more.setOnClickListener(this);
		image_favor.setOnClickListener(this);
	}

	/**
	 * Requires mCar to be set, so it is only called from the detail-success branch of onSuccess;
	 * it pushes the loaded car into every section of the screen.
	 */
	private void initDataFromServer() {
		mAdapter.updateAccordingToCar(mCarAction);

		text_price_daily.setText(mCar.getPricePerDay());
		text_price_hour_unit.setText(mCar.getPricePerHour());
		text_price_week.setText(mCar.getPricePerWeek());
		tv_car_name.setText(mCar.getCarNameBrandCarno());
		ratingbar.setRating(mCar.rating);
		text_location_summary.setText(mCar.location);

		{
			String gearbox_str = mCar.getGearBoxString(this);
			text_basic_gearbox.setText(gearbox_str);

			Drawable drawable ;

			// The icon is chosen by comparing the displayed text with the auto-gearbox string, so
			// any other gearbox text gets the manual icon.
			if (getString(R.string.car_gearbox_auto).equals(gearbox_str)) {
				drawable = getResources().getDrawable(R.drawable.ic_auto);
			} else {
				drawable = getResources().getDrawable(R.drawable.ic_no_auto);
			}

			// Show the gearbox icon above the text
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

			text_basic_gearbox.setCompoundDrawables(null, drawable, null, null);
		}

		text_basic_age.setText(String.format(getString(R.string.cardetail_age), mCar.getAge()));

		text_basic_volume.setText(mCar.getVolumeString(this));

		text_basic_carriable.setText( getString(R.string.cardetail_carriable) + mCar.getCarriableString(this));

		text_basic_miles.setText(mCar.getMilesString(this));

		if (!mCar.hasOptionalNavigator()) {
			text_basic_navi.setVisibility(View.GONE);
		}

		if (!mCar.hasOptionalMP3()) {
			text_basic_mp3.setVisibility(View.GONE);
		}

		{
			// Builds a seven-day strip starting today: each child of bar_time_center is a group
			// whose first child shows the weekday and second the day of month. The weekday array
			// is indexed by DAY_OF_WEEK minus one, so Sunday (1) reads index 0 and Saturday (7)
			// index 6.
			ViewGroup bar = (ViewGroup) findViewById(R.id.bar_time_center);
			Calendar cal = Calendar.getInstance();
			String weeks[] = getResources().getStringArray(R.array.items_week_which);

			for (int i = 0 ; i < 7; i++) {
				TextView week = (TextView) ((ViewGroup)bar.getChildAt(i)).getChildAt(0);
				TextView date = (TextView) ((ViewGroup)bar.getChildAt(i)).getChildAt(1);

				week.setText(weeks[cal.get(Calendar.DAY_OF_WEEK) - 1]);
				date.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));

				// A result of 1 gets the full blue marker, 2 the partial marker, and any other
				// value clears the background, since the same view could otherwise keep an earlier
				// marker.
				int r = mCar.isDateRentable(cal);
				if (r == 1) {
					date.setBackgroundResource(R.drawable.ic_rentable_blue);
				} else if (r == 2) {
					date.setBackgroundResource(R.drawable.ic_rentable_blue_part);
				} else {
					date.setBackgroundResource(0);
				}
				// Advancing one day per pass carries across month ends, so the strip may run from
				// the 30th to the 6th.
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
		}

		// Both views get the same text with the short one shown; MyOpenTask later decides whether
		// the long view and the expand link replace it.
		tv_describe_content.setText(mCar.description);
		tv_describe_content_more.setText(mCar.description);
		tv_describe_content.setVisibility(View.VISIBLE);
		tv_describe_content_more.setVisibility(View.GONE);

		// The task does no background work; its onPostExecute runs later on the UI thread, giving
		// the description a chance to be laid out before its line count is read.
		MyOpenTask open = new MyOpenTask();
		open.execute();

		tv_comment_num.setText(mCar.getCommentCount());
		tv_comment_more.setVisibility(mCar.isShowCommentMore() ? View.VISIBLE : View.GONE);

		AdapterComment adapter2 = new AdapterComment(this);
		lv_comment.setAdapter(adapter2);

		// The list height is recomputed from its children after the items are added, so this call
		// has to follow addItems.
		adapter2.addItems(mCar.comment_list);
		image_favor.setSelected(mCar.isFavor());

		Utils.setListViewHeightBasedOnChildren(lv_comment);
	}

	/**
	 * The tag string must match the one onSuccess and onFailure test, or the result is ignored;
	 * listeners attached here are detached in onDestroy.
	 */
	private void controller() {

		Intent intent = getIntent();
		car_no = intent.getStringExtra("car_no");
		from = intent.getStringExtra("from");
		mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
		mUserAction.attach(this);

		mCarAction = (CarAction) mAppModel.getAction(AppModel.ActionType.CarAction);
		mCarAction.attach(this);

		mConfigAction = (ConfigAction) mAppModel.getAction(AppModel.ActionType.ConfigAction);

		mLaunchedCarNO = null;

		String tag = "CarAction_detailCar";

		showProgress();
		mCarAction.detailCar(car_no, tag);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCarAction.detach(this);
		mUserAction.detach(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.image_favor:

			// Acts on the car held by mCarAction and ignores the tap before it is loaded. The icon
			// is swapped for a spinner until the favorCar callback restores it, and the request
			// asks for the opposite of the current favor state.
			CarBeanBean car = mCarAction.getCar();

			if (car != null) {
				if (mUserAction.isLoggedOn()) {
					image_favor.setVisibility(View.GONE);
					progress_bar_favor.setVisibility(View.VISIBLE);

					mCarAction.favorCar(mUserAction.getUser().getPhone(), mUserAction.getUser().getToken()
							, car.car_no, !car.isFavor(), "CarAction_favorCar");
				} else {
					// Without a login no request is sent; the login screen opens instead.
					startActivity(new Intent(this, ActivityLogin.class));
				}
			}

			break;
		case R.id.tv_renter_time_more:

			// The calendar dialog is built once on first use and reused afterwards; with no dialog
			// yet and no car loaded, the tap is ignored.
			if (mDialogTimePicker == null && mCarAction.getCar() == null) {
				break;
			}
			if (mDialogTimePicker == null) {
				ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_time_picker, null, false);
				mCalendarPickerView = (CalendarPickerView) layout.findViewById(R.id.calendar_view);

				// The calendar covers today through two months ahead.
				Calendar calFrom = Calendar.getInstance();
				Calendar calTo = Calendar.getInstance();
				calTo.add(Calendar.MONTH, 2);
				CarBeanBean b = mCarAction.getCar();
				// Dates from the car's time list are sorted by isDateRentable: 2 goes to the
				// yellow list, 3 to the gray list, and the rest stay as selected dates. For dates
				// A (1), B (2) and C (3), A ends up selected, B highlighted, and C is removed from
				// the selected list.
				List<Date> localTimeList = b.dateListFromTimeList();
				List<Date> highlightYellow = new ArrayList<Date>();
				List<Date> highlightGray = new ArrayList<Date>();

				Calendar cal = Calendar.getInstance();
				for(Iterator<Date> iter = localTimeList.iterator(); iter.hasNext(); ) {
					Date d = iter.next();
					cal.setTime(d);
					int r = b.isDateRentable(cal);
					if (r == 2) {
						highlightYellow.add(d);
					} else if (r == 3) {
						highlightGray.add(d);
					}
				}

				localTimeList.removeAll(highlightYellow);
				localTimeList.removeAll(highlightGray);

				// displayOnly keeps the calendar read-only, so the dialog only shows availability
				// and returns no picked dates.
				mCalendarPickerView
				.init(calFrom.getTime(), calTo.getTime())
				.inMode(CalendarPickerView.SelectionMode.MULTIPLE)
				.displayOnly()
				.withSelectedDates(localTimeList)
				.withHighlightedDates(highlightYellow);

				mDialogTimePicker = new AlertDialog.Builder(this)
				.setView(layout)
				.setNeutralButton(R.string.button_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}).create();

				mDialogTimePicker.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						// Resizing waits for onShow, when the dialog's window exists.
						mCalendarPickerView.fixDialogDimens();
					}
				});
			}
			mDialogTimePicker.show();

			break;
		case R.id.tv_describe_more:
			tv_describe_content.setVisibility(View.GONE);
			tv_describe_content_more.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_comment_more:
			startActivity(new Intent(this,ActivityCarComments.class));
			break;
		case R.id.tv_submit:

			// Users authorized as both tenant and member go straight to the order screen; anyone
			// else gets a user-info refresh, handled in onSuccess under this tag, so the decision
			// uses current status.
			if(mUserAction.getUser().isAuthTenant()&&mUserAction.getUser().isAuthMember()){
				startActivity(new Intent(this, ActivitySubmitOrder.class));
			}else{
				showProgress();
				mUserAction.updateUserInfo("UserAction_updateUserInfo_check_member");
			}
			break;
		case R.id.lyt_back:
			this.finish();
			break;
		}

	}
	/**
	 * Its onPostExecute checks the short description's line count: above two lines it shows the
	 * long view and the expand link with its label, otherwise only the short view.
	 * initDataFromServer runs it through execute() directly rather than start().
	 */
	private class MyOpenTask extends AsyncTask<Integer, Integer, Integer> {
		private int[] location=new int[2];
		@Override
		protected void onCancelled() {
			super.onCancelled();


		}
		public void start(){
			this.execute(0);
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			int linecount=tv_describe_content.getLineCount();
			Log.e("MvDetail", "linecount1::"+linecount);

			if (linecount>2) {

				tv_describe_more.setVisibility(View.VISIBLE);
				tv_describe_content.setVisibility(View.GONE);
				tv_describe_content_more.setVisibility(View.VISIBLE);
				tv_describe_more.setText("展开全部");



			}else{
				tv_describe_content.setVisibility(View.VISIBLE);
				tv_describe_more.setVisibility(View.GONE);
				tv_describe_content_more.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Each branch first hides the progress indicator or spinner shown when its request began.
	 */
	@Override
	public void onSuccess(String operation) {

		if ("CarAction_detailCar".equals(operation)) {
			dismissProgress();

			mCar = mCarAction.getCar();

			// Coming from the favorites screen, the car is marked favorited before the views are
			// filled, so the heart shows selected.
			if("collect_activity".equals(from)){
				mCar.setFavor(true);
			}
			initDataFromServer();
		} else if ("UserAction_updateUserInfo_check_member".equals(operation)) {

			dismissProgress();
			// The tenant verify status decides the flow: IDLE or REJECTED prompts tenant
			// authorization; PENDING shows an auditing toast for members and a member-auth prompt
			// otherwise; PASS opens the order screen for members and a member-auth prompt
			// otherwise. Any other status does nothing.
			String verifyStatus = mUserAction.getUser().getVerify_status();


			if(!("IDLE".equals(verifyStatus))&&!("REJECTED".equals(verifyStatus))){


				if("PENDING".equals(verifyStatus)){
					if(mUserAction.getUser().isAuthMember()){
						Toast.makeText(this, R.string.tenant_auth_is_auditing, Toast.LENGTH_SHORT).show();
					}else{
						new CautionDialog(this, getString(R.string.member_auth), getString(R.string.you_have_not_auth_your_member_identity2), getString(R.string.ignore),
								getString(R.string.auth_immediately), new CautionDialog.DialogTwoButtonOnClickListener() {

							@Override
							public void onPositiveClick() {
								startActivity(new Intent(ActivityCarDetail.this, ActivityMemberAuth.class));
							}

							@Override
							public void onNegativeClick() {

							}
						}, true).show();
					}

				}else if("PASS".equals(verifyStatus)){
					if(mUserAction.getUser().isAuthMember()){
						startActivity(new Intent(this, ActivitySubmitOrder.class));
					}else{
						new CautionDialog(this, getString(R.string.member_auth), getString(R.string.you_have_not_auth_your_member_identity2), getString(R.string.ignore),
								getString(R.string.auth_immediately), new CautionDialog.DialogTwoButtonOnClickListener() {

							@Override
							public void onPositiveClick() {
								startActivity(new Intent(ActivityCarDetail.this, ActivityMemberAuth.class));
							}

							@Override
							public void onNegativeClick() {

							}
						}, true).show();
					}
				}
			}else{

				String msg;
				// Only the message differs between the IDLE and REJECTED cases; both offer the
				// same tenant-auth action.
				if("IDLE".equals(verifyStatus)){
					msg = getString(R.string.you_have_not_auth_your_tenant_qualification);
				}else{
					msg = getString(R.string.your_tenant_qualification_have_been_rejected);
				}

				CautionDialog dialog = new CautionDialog(this, getString(R.string.tenant_auth), msg, getString(R.string.ignore),
						getString(R.string.auth_immediately), new CautionDialog.DialogTwoButtonOnClickListener() {

					@Override
					public void onPositiveClick() {
						// Members go straight to tenant auth; non-members go through
						// launchActivityForMemberAuth.
						if(mUserAction.getUser().isAuthMember()){
							startActivity(new Intent(ActivityCarDetail.this, ActivityTenantAuth.class));
						}else{
							ActivityTenantAuth.launchActivityForMemberAuth(ActivityCarDetail.this);
						}
					}

					@Override
					public void onNegativeClick() {

					}
				}, true);


				dialog.show();
			}

		} else if ("CarAction_favorCar".equals(operation)) {

			image_favor.setVisibility(View.VISIBLE);
			progress_bar_favor.setVisibility(View.GONE);

			CarBeanBean car = mCarAction.getCar();
			// The server accepted the opposite of the old value, so the local flag is flipped to
			// match before the icon is refreshed.
			car.setFavor(!car.isFavor());
			image_favor.setSelected(car.isFavor());
		}
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		if ("CarAction_detailCar".equals(operation)) {

			dismissProgress();

			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();

		} else if ("UserAction_updateUserInfo_check_member".equals(operation)) {
			dismissProgress();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		} else if ("CarAction_favorCar".equals(operation)) {

			// The flag was never changed on failure, so the icon is reset from the current value
			// and the spinner removed.
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
			CarBeanBean car = mCarAction.getCar();
			image_favor.setSelected(car.isFavor());

			image_favor.setVisibility(View.VISIBLE);
			progress_bar_favor.setVisibility(View.GONE);
		}
	}

	/**
	 * Pager adapter over the car's photo URLs that recycles TouchImageView pages: destroyItem
	 * resets zoom, clears the image and pools the view, and instantiateItem reuses the last pooled
	 * view or makes a new one. getItemPosition returns POSITION_NONE so notifyDataSetChanged
	 * rebuilds every page when the photo list changes. Tapping a page opens the photo screen at
	 * the current index.
	 */
	class PhotosAdapter extends PagerAdapter implements View.OnClickListener {
		private ViewPager mViewPager;
		private CirclePageIndicator mIndicator;
		private DisplayImageOptions mDisplayOptions;
		private Context mContext;
		private ArrayList<String> mPhotos;
		private ArrayList<TouchImageView> mPoolImageViews;
		public PhotosAdapter(Context context, ViewPager viewPager, CirclePageIndicator indicator) {
			mContext = context;
			mViewPager = viewPager;
			mIndicator = indicator;

			mDisplayOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.drawable_image_loader_default)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
			mViewPager.setAdapter(this);
			mIndicator.setViewPager(mViewPager);


			mPoolImageViews = new ArrayList<TouchImageView>();
		}

		public void updateAccordingToCar(CarAction item) {
			CarBeanBean car = item.getCar();
			if (car != null) {
				// A null car leaves the previous list and page count unchanged.
				mPhotos = car.getValidPhotos();
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return mPhotos == null ? 0 : mPhotos.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			TouchImageView imageView;
			// Taking from the end of the pool avoids shifting the rest of the list on removal.
			if (mPoolImageViews.size() > 0) {
				int out = mPoolImageViews.size() - 1;
				imageView = mPoolImageViews.get(out);
				mPoolImageViews.remove(out);
			} else {
				imageView = new TouchImageView(mContext);
				// Only new views are configured here; pooled views keep their size, zoom limit,
				// scale type and click listener from when they were made.
				imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				imageView.setMaxZoom(4f);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setOnClickListener(this);
			}

			ImageLoader.getInstance().displayImage(mPhotos.get(position), imageView, mDisplayOptions);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			TouchImageView imageView = (TouchImageView) object;
			if (imageView.isZoomed()) {
				imageView.resetZoom();
			}
			container.removeView(imageView);

			// Clearing the image means a reused page starts blank rather than showing the previous
			// photo while the loader fetches the new one.
			imageView.setImageBitmap(null);
			mPoolImageViews.add(imageView);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}



		@Override
		public void onClick(View v) {
			ActivityCarPhotos.launchAt(mContext, mViewPager.getCurrentItem());
		}
	}



	/**
	 * Each getView call inflates a fresh row and fills it with the comment's commenter, time and
	 * content.
	 */
	class AdapterComment extends MBaseAdapter<CarBeanBean.CarComment> {

		AdapterComment(Activity context) {
			super(context);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View view1 = inflater.inflate(R.layout.item_comment_layout,null);
			ImageView imghead = (ImageView)view1.findViewById(R.id.img_head);
			TextView tvrealname = (TextView)view1.findViewById(R.id.tv_real_name);
			TextView tvtime = (TextView)view1.findViewById(R.id.tv_time);
			TextView tvcommentcontent = (TextView)view1.findViewById(R.id.tv_comment_content);
			CarBeanBean.CarComment commentList = (CarBeanBean.CarComment) getItem(i);
			tvrealname.setText(commentList.getCommenter());
			tvtime.setText(commentList.time);
			tvcommentcontent.setText(commentList.content);               
			return view1;
		}
	}

	/**
	 * Does nothing when carNO is null. The number travels as the "car_no" extra, and also inside
	 * a nested bundle under the constant key.
	 */
	public static final void launchAt(Context context, String carNO) {
		if (carNO != null) {
			Intent intent = new Intent();
			intent.setClass(context, ActivityCarDetail.class);
			Bundle extras = new Bundle();
			extras.putString(ACTIVITYCARDETAIL_CARNO_KEY, carNO);
			intent.putExtra("bundle_extra_activity", extras);
			intent.putExtra("car_no", carNO);
			context.startActivity(intent);
		}
	}
}
