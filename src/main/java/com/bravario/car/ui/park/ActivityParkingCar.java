/*
 * Collects an airport parking booking and submits it through ParkAction, and it listens to
 * UserAction, LocationAction and ParkAction for results. On creation, a logged-on user's existing
 * park info is requested. A successful reply opens the appointment screen and finishes this one. A
 * failed reply leaves the form open and fills the city from a cached or newly started location.
 * The user picks city, then store, then parking time, then pickup time, and each earlier pick
 * clears or gates the later ones. Submit validates the form in a fixed order before calling
 * freeparkCar, and success again leads to the appointment screen.
 */
package com.bravario.car.ui.park;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.LocationAction;
import com.bravario.car.model.action.ParkAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.FreeParkInfoBean;
import com.bravario.car.model.bean.StoreBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.ui.other.ActivityCarBrand;
import com.bravario.car.ui.other.ActivitySelectCity;
import com.bravario.car.ui.other.ActivitySelectStore;
import com.bravario.car.ui.other.ActivityWebView;
import com.bravario.car.ui.personal.ActivityLogin;
import com.bravario.car.util.Utils;
import com.bravario.car.view.CarNumberDialog;
import com.bravario.car.view.TimeDialog;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityParkingCar extends BaseActivity implements ActionListener,
        CarNumberDialog.OnCarNumberSelectedListener, TimeDialog.OnTimePopupWindowListener, View.OnClickListener {

	/**
	 * Booking bean filled field by field by the pickers and by submit, then sent as a whole to
	 * freeparkCar.
	 */
	private FreeParkInfoBean mFreeParkInfo;

	private LinearLayout mLl_city;
	private LinearLayout mLl_shop;
	private LinearLayout mLl_parking_car;
	private LinearLayout mLl_take_car;
	private TextView mTv_city;
	private TextView mTv_shop_location;
	private TextView mTv_parking_car;
	private TextView mTv_take_car;
	private TextView tv_car_no_front;
	private TextView mTv_brand;
	private EditText mEt_car_no;
	private EditText mEt_flight_no;

	/**
	 * 是否已阅读协议
	 */
	private CheckBox checkbox_agreement;
	private TextView txt_agreement_text;
	private Button tv_submit;

	private UserAction mUserAction;
	private LocationAction mLocationAction;
	private ConfigAction mConfigAction;
	private ParkAction mParkAction;

	private CarNumberDialog mCarNumberDialog;
	/**
	 * Set from the city picker or from location results; while empty, store selection is refused.
	 */
	private String mSelectedCity;

	/**
	 * Passed to each TimeDialog and handed back in onTimeSelected, so one callback can tell the
	 * parking time from the pickup time.
	 */
	private static final int TAG_PARK_CAR_TIME = 1;
	private static final int TAG_TAKE_CAR_TIME = 2;

	private TextView txtTitle;
	private RelativeLayout lytBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHead(R.layout.head_base);
		setContent(R.layout.activity_free_parking_car);

		initView();
		controller();
	}

	private void initView() {
		lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
		lytBack.setOnClickListener(this);
		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(R.string.airport_park);

		mLl_city = (LinearLayout) findViewById(R.id.ll_city);
		mLl_city.setOnClickListener(this);
		mTv_city = (TextView) findViewById(R.id.tv_city);
		mLl_shop = (LinearLayout) findViewById(R.id.ll_shop);
		mLl_shop.setOnClickListener(this);
		mTv_shop_location = (TextView) findViewById(R.id.tv_shop_location);
		mLl_parking_car = (LinearLayout) findViewById(R.id.ll_parking_car);
		mLl_parking_car.setOnClickListener(this);
		mTv_parking_car = (TextView) findViewById(R.id.tv_parking_car);
		mLl_take_car = (LinearLayout) findViewById(R.id.ll_take_car);
		mLl_take_car.setOnClickListener(this);
		mTv_take_car = (TextView) findViewById(R.id.tv_take_car);
		tv_car_no_front = (TextView) findViewById(R.id.tv_car_no_front);
		tv_car_no_front.setOnClickListener(this);
		mEt_car_no = (EditText) findViewById(R.id.et_car_no);
		mEt_flight_no = (EditText) findViewById(R.id.et_flight_no);
		mTv_brand = (TextView) findViewById(R.id.tv_brand);
		mTv_brand.setOnClickListener(this);
		checkbox_agreement = (CheckBox) findViewById(R.id.checkbox_agreement);
		txt_agreement_text = (TextView) findViewById(R.id.txt_agreement_text);
		txt_agreement_text.setOnClickListener(this);
		tv_submit = (Button) findViewById(R.id.tv_submit);
		tv_submit.setOnClickListener(this);
	}

	private void controller() {
		mConfigAction = (ConfigAction) mAppModel
		        .getAction(AppModel.ActionType.ConfigAction);
		mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
		// ConfigAction is only read for store hours and is not attached, so only these three
		// actions are detached in onDestroy.
		mUserAction.attach(this);
		mLocationAction = (LocationAction) mAppModel
		        .getAction(AppModel.ActionType.LocationAction);
		mLocationAction.attach(this);
		mParkAction = (ParkAction) mAppModel.getAction(AppModel.ActionType.ParkAction);
		mParkAction.attach(this);

		mFreeParkInfo = new FreeParkInfoBean();
		mCarNumberDialog = new CarNumberDialog(this,
		        getString(R.string.carno_prov_select), this);
		// A user who is not logged on is sent to login instead of loading park info. A later
		// UserAction_login success that reaches this listener triggers the same request.
		if (mUserAction.isLoggedOn()) {
			initLoadStatus(Status.Loading);
			mParkAction.getParkInfo(mUserAction.getUser().getPhone(),
			        "ParkAction_getParkInfo");
		} else {
			startActivity(new Intent(this, ActivityLogin.class));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUserAction.detach(this);
		mParkAction.detach(this);
		mLocationAction.detach(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit:
			if (!mUserAction.isLoggedOn()) {
				Intent intent = new Intent();
				intent.setClass(this, ActivityLogin.class);
				startActivity(intent);
			} else {
				submit();
			}
			break;
		case R.id.ll_city:
			ActivitySelectCity.launchMeForAllCity(this, 1);
			break;
		case R.id.ll_shop:
			// Stores are listed per city, so a city must be chosen first.
			if (TextUtils.isEmpty(mSelectedCity)) {
				Toast.makeText(this, R.string.msg_select_city_first,
				        Toast.LENGTH_SHORT).show();
				return;
			}
			ActivitySelectStore.launchMeForAirportStore(this, 1, mSelectedCity);
			break;
		case R.id.ll_parking_car:
			// The parking time needs a store because that store's open and close hours bound the
			// dialog; the selectable range runs from now to two months ahead.
			if (TextUtils.isEmpty(mFreeParkInfo.store)) {
				Toast.makeText(this,
				        R.string.please_choose_park_car_store_first,
				        Toast.LENGTH_SHORT).show();
			} else {
				Calendar timeNow = Calendar.getInstance();
				Calendar timeStop = Calendar.getInstance();
				timeStop.add(Calendar.MONTH, 2);
				StoreBean store = mConfigAction.getmGlobalConfig().getStore(
				        mFreeParkInfo.store);
				TimeDialog timeDialog = new TimeDialog(this,
				        getString(R.string.order_gettime_title), timeNow,
				        store.getStoreOpenHour(), store.getStoreOpenMinute(),
				        store.getStoreCloseHour(), store.getStoreCloseMinute(),
				        timeNow, timeStop, this, TAG_PARK_CAR_TIME, true);
				timeDialog.show();
			}
			break;
		case R.id.ll_take_car:
			// The pickup range starts one minute after the chosen parking time and ends two months
			// after that start; for example, parking at 10:00 makes 10:01 the earliest pickup.
			if (TextUtils.isEmpty(mFreeParkInfo.time_from)) {
				Toast.makeText(this,
				        R.string.please_choose_park_car_time_first,
				        Toast.LENGTH_SHORT).show();
			} else {
				Calendar timeNow = Calendar.getInstance();
				Calendar timeStart = Utils.Time
				        .calendarFrom(mFreeParkInfo.time_from);
				timeStart.add(Calendar.MINUTE, 1);

				Calendar timeStop = Calendar.getInstance();
				timeStop.setTime(timeStart.getTime());
				timeStop.add(Calendar.MONTH, 2);

				StoreBean store = mConfigAction.getmGlobalConfig().getStore(
				        mFreeParkInfo.store);
				TimeDialog timeDialog = new TimeDialog(this,
				        getString(R.string.order_backtime_title), timeNow,
				        store.getStoreOpenHour(), store.getStoreOpenMinute(),
				        store.getStoreCloseHour(), store.getStoreCloseMinute(),
				        timeStart, timeStop, this, TAG_TAKE_CAR_TIME, true);
				timeDialog.show();
			}
			break;
		case R.id.tv_car_no_front:
			// The dialog opens with the currently shown plate prefix preselected.
			mCarNumberDialog.show(tv_car_no_front.getText().toString());
			break;
		case R.id.tv_brand:
			ActivityCarBrand.launchMeForResult(this, mFreeParkInfo.brand,
			        mFreeParkInfo.model, 100);
			break;
		case R.id.txt_agreement_text:
		    ActivityWebView.launchActivityDelegatePark(this);
			break;
        case R.id.lyt_back:
            finish();
            break;
		default:
			break;
		}
	}

	/**
	 * Checks run in the order agreement, plate, store, parking time and pickup time, and the first
	 * failure shows a toast and stops. Phone, plate and flight number are written into the bean
	 * before the checks, so a rejected attempt still leaves them set.
	 */
	private void submit() {
		if (!checkbox_agreement.isChecked()) {
			Toast.makeText(this, R.string.please_read_protocol_and_agree_it,
					Toast.LENGTH_SHORT).show();
		} else {
			String carnumber = mEt_car_no.getText().toString();
			mFreeParkInfo.phone = mUserAction.getUser().getPhone();
			mFreeParkInfo.car_no = tv_car_no_front.getText().toString()
					+ carnumber;
			mFreeParkInfo.flight_no = mEt_flight_no.getText().toString();

			// Accepts exactly five ASCII letters or digits after the prefix; "AB123" passes,
			// "AB12" and "AB-12" fail.
			Pattern pattern = Pattern.compile("^[A-Za-z0-9]{5}$");
			Matcher matcher = pattern.matcher(carnumber);
			if (!matcher.matches()) {
				Toast.makeText(this, R.string.mycar_pls_correct_carno,
						Toast.LENGTH_SHORT).show();
			} else {
				if (TextUtils.isEmpty(mFreeParkInfo.store)) {
					Toast.makeText(this,
							R.string.please_select_park_store_first,
							Toast.LENGTH_SHORT).show();
				} else {
					if (TextUtils.isEmpty(mFreeParkInfo.time_from)) {
						Toast.makeText(this, R.string.please_select_park_time,
								Toast.LENGTH_SHORT).show();
					} else {
						if (TextUtils.isEmpty(mFreeParkInfo.time_to)) {
							Toast.makeText(this,
									R.string.please_select_take_car_time,
									Toast.LENGTH_SHORT).show();
						} else {
							showProgress();
							mParkAction.freeparkCar(mFreeParkInfo,
									"ParkAction_freeparkCar");
						}
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is shared by the city and store pickers, and the result code tells them
		// apart: 10 carries a city and 29 a store.
		if (requestCode == 1 && data != null) {
			switch (resultCode) {
			case 10:
				String temp = data.getStringExtra("city");
				// Only a different city resets the store, since the old store may not belong to
				// it; picking the same city keeps the current choice.
				if (!TextUtils.equals(mSelectedCity, temp)) {
					mSelectedCity = temp;
					mTv_city.setText(mSelectedCity);
					mFreeParkInfo.store = null;
					mTv_shop_location.setText(R.string.str_please_choose);
				}
				break;
			case 29:
				mFreeParkInfo.store = data.getStringExtra("store");
				mTv_shop_location.setText(mFreeParkInfo.store);
				break;
			default:
				break;
			}
		} else if (requestCode == 100 && data != null) {
			mFreeParkInfo.brand = data.getStringExtra("brand");
			mFreeParkInfo.model = data.getStringExtra("model");
			mTv_brand.setText(mFreeParkInfo.brand + " " + mFreeParkInfo.model);
		}
	}

	@Override
	public void onTimeSelected(Calendar cal, int tag) {
		String temp = Utils.Time.stringFrom(cal);
		switch (tag) {
		case TAG_PARK_CAR_TIME:
			// A new parking time clears the pickup time, because the pickup range is derived from
			// it; picking the same value again changes nothing.
			if (!temp.equals(mFreeParkInfo.time_from)) {
				mFreeParkInfo.time_from = temp;
				mTv_parking_car.setText(Utils.Time.TimeFormat(temp));
				mFreeParkInfo.time_to = null;
				// 取消上面选择的值要清空
				mTv_take_car.setText(R.string.str_please_choose_time);
			}
			break;
		case TAG_TAKE_CAR_TIME:
			if (!temp.equals(mFreeParkInfo.time_to)) {
				mFreeParkInfo.time_to = temp;
				mTv_take_car.setText(Utils.Time.TimeFormat(temp));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCarNumberSelected(String carNumber) {
		tv_car_no_front.setText(carNumber);
	}

	@Override
	public void onSuccess(String operation) {
		// After booking, the listener detaches from ParkAction before refreshing the info.
		// Otherwise that reply would reach the getParkInfo branch below and start the appointment
		// screen a second time.
		if ("ParkAction_freeparkCar".equals(operation)) {
			dismissProgress();
			Intent intent = new Intent(ActivityParkingCar.this, ActivityParkInfo.class);
	        startActivity(intent);
			mParkAction.detach(this);
			mParkAction.getParkInfo(mUserAction.getUser().getPhone(), "ParkAction_getParkInfo");
			finish();
		} else if ("ParkAction_getParkInfo".equals(operation)) {
			initLoadStatus(Status.Success);
			// 申请订单信息
			Intent intent = new Intent(ActivityParkingCar.this, ActivityParkInfo.class);
			startActivity(intent);

			finish();
		} else if ("UserAction_login".equals(operation)) {
			initLoadStatus(Status.Loading);
			mParkAction.getParkInfo(mUserAction.getUser().getPhone(), "ParkAction_getParkInfo");
		} else if ("LocationAction_location".equals(operation)) {
			initLoadStatus(Status.Success);
			mSelectedCity = mLocationAction.getLocation().city;
			mTv_city.setText(mSelectedCity);
		}
	}

	@Override
	public void onFailure(String operation, int errCode, String reason) {
		if ("ParkAction_freeparkCar".equals(operation)) {
			dismissProgress();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		} else if ("ParkAction_getParkInfo".equals(operation)) {
			if (mLocationAction.getLocation() == null) {
				mLocationAction
				        .startLocation("LocationAction_location");
			} else {
				initLoadStatus(Status.Success);
				mSelectedCity = mLocationAction.getLocation().city;
				mTv_city.setText(mSelectedCity);
			}
		} else if (!"UserAction_login".equals(operation)
		        && "LocationAction_location".equals(operation)) {
			initLoadStatus(Status.Success);
			if (mLocationAction.getLocation() != null) {
				mSelectedCity = mLocationAction.getLocation().city;
				mTv_city.setText(mSelectedCity);
			}
		}
	}
}
