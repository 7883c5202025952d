/*
 * Shows a map of rental stores for one service, lets the user pick a store, city and start time,
 * and hands the choice to the rent screen. Start-up reads intent extras, takes one AMap location
 * fix and asks TimeSplitCityAndStoreAction for the stores in the current city at a rounded start
 * time. The flags isLocationUpdated and isStoreGet let whichever arrives second, the fix or the
 * store list, draw the markers. mStores and mMarkers are index-aligned, and mSelectedStoreIndex
 * links the tapped marker to its store. The subscribe button in the info window either launches
 * ActivityRentTimeSplit directly or first refreshes the user through UserAction to check tenant
 * verification.
 */
package com.bravario.car.ui.car;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.R;
import com.bravario.car.model.AppModel.ActionType;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.LocationAction;
import com.bravario.car.model.action.TimeSplitCityAndStoreAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.StoreBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.ui.order.ActivityRentTimeSplit;
import com.bravario.car.ui.other.ActivitySelectCity;
import com.bravario.car.ui.personal.ActivityTenantAuth;
import com.bravario.car.util.LogUtil;
import com.bravario.car.util.SharedPreferencesUtil;
import com.bravario.car.util.Utils;
import com.bravario.car.view.CautionDialog;
import com.bravario.car.view.CautionDialog.DialogTwoButtonOnClickListener;
import com.bravario.car.view.TimeDialog;
import com.bravario.car.view.TimeDialog.OnTimePopupWindowListener;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.InfoWindowAdapter;
import com.amap.api.maps2d.AMap.OnMarkerClickListener;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.LocationSource.OnLocationChangedListener;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ActivityTimeSplitStoreMap extends BaseActivity implements
		LocationSource, AMapLocationListener, ActionListener,
		OnMarkerClickListener, InfoWindowAdapter, OnTimePopupWindowListener, OnClickListener {

	private static final String TAG = "ActivityTimeSplitStoreMap";
	private String mTitle;
	private String mImgUrl;
	/**
	 * Starts as the "price" extra and is overwritten with the chosen store's price just before the
	 * rent screen is launched.
	 */
	private double mPrice;
	
	private int mScreenWidth;
	/**
	 * Used only to place the first-run guide image and button relative to the screen height.
	 */
	private int mScreenHeight;

	private MapView mMapView;
	private AMap mAmap;
	private OnLocationChangedListener mListener;
	/**
	 * Non-null only while location updates are requested; activate creates it and deactivate
	 * destroys and clears it.
	 */
	private LocationManagerProxy aMapManager;

	private Handler mHandler;
	private ConfigAction mConfigAction;
	private UserAction mUserAction;
	private LocationAction mLocationAction;
	private TimeSplitCityAndStoreAction mTimeSplitCityAndStoreAction;
	private View viewHeadMaskLayer;
	private RelativeLayout lytContentMaskLayer;
	private ImageView imgGuideChooseStore;
	private Button btnIknow;
	private View viewFootMaskLayer;
	private RelativeLayout lytBack;
	private TextView txtTitle;
	private LinearLayout lytLocation;
	private TextView txtCityIcon;
	private TextView txtCity;
	private RelativeLayout lytSubscribe;
	private LinearLayout lytTimeSelect;
	private TextView txtTimeSelect;
	
	/**
	 * Set by the first successful fix; together with isStoreGet it decides whether markers can be
	 * drawn yet.
	 */
	private boolean isLocationUpdated;
	private boolean isStoreGet;
	/**
	 * Replaced on each store-list response; marker i in mMarkers always stands for store i here.
	 */
	private List<StoreBean> mStores;
	private List<Marker> mMarkers;
	/**
	 * -1 means no store is selected; otherwise it indexes both mStores and mMarkers.
	 */
	private int mSelectedStoreIndex;
	/**
	 * Starts empty so that the first located city always differs from it and triggers a store
	 * fetch.
	 */
	private String mCity = "";
	/**
	 * Rounded start time sent with every store request and passed on to the rent screen.
	 */
	private String selectedTime;
	private String mServiceType;
	private String mAreaType;
    	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHead(R.layout.head_time_split_store_map);
		setContent(R.layout.activity_time_split_store_map);

		mMapView = (MapView) findViewById(R.id.aMap);
		// Must run with the saved state before getMap is called in controller, or the map has no
		// restored state.
		mMapView.onCreate(savedInstanceState);// 此方法必须重写

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		
		isLocationUpdated = false;
		isStoreGet = false;
		
		initView();
		
		controller();

	}

	private void initView() {
		mTitle = getIntent().getStringExtra("title");
		mImgUrl = getIntent().getStringExtra("photo_url");
		mPrice = getIntent().getDoubleExtra("price", 0);
		mServiceType = getIntent().getStringExtra("service_type");
		mAreaType = getIntent().getStringExtra("area_type");
		
		lytBack = (RelativeLayout)findViewById(R.id.lyt_back);
		lytBack.setOnClickListener(this);
		
		txtTitle = (TextView)findViewById(R.id.txt_title);
		txtTitle.setText(mTitle);
		
		lytLocation = (LinearLayout)findViewById(R.id.lyt_location);
        txtCity = (TextView)findViewById(R.id.txt_city);
        txtCityIcon = (TextView)findViewById(R.id.txt_city_icon);
        Typeface font = Typeface.createFromAsset( getAssets(), "fontawesome-webfont.ttf" );
        txtCityIcon.setTypeface(font);
        
        lytSubscribe = (RelativeLayout)findViewById(R.id.lyt_subscribe);
        
        lytTimeSelect = (LinearLayout)findViewById(R.id.lyt_time_select);
        txtTimeSelect = (TextView)findViewById(R.id.txt_time_select);
        
		if(SharedPreferencesUtil.GuideMaskLayer.isShowTimeSplitMaskLayer(this)){
			viewHeadMaskLayer = findViewById(R.id.view_head_mask_Layer);
			viewHeadMaskLayer.setVisibility(View.VISIBLE);
			viewHeadMaskLayer.setOnClickListener(this);
			
			lytContentMaskLayer = (RelativeLayout)findViewById(R.id.lyt_content_mask_layer);
			lytContentMaskLayer.setVisibility(View.VISIBLE);
			lytContentMaskLayer.setOnClickListener(this);
			
	        imgGuideChooseStore = (ImageView)findViewById(R.id.img_guide_choose_store);
	        btnIknow = (Button)findViewById(R.id.btn_i_know);
	        btnIknow.setOnClickListener(this);
	        
	        LayoutParams layoutParams = (LayoutParams) imgGuideChooseStore.getLayoutParams();  
	        // Places the guide image a quarter of the way down, e.g. 480 px on a 1920 px high
	        // screen, and the button halfway, at 960 px.
	        int margin = mScreenHeight/4;
	        layoutParams.setMargins(0, margin, 0, 0);
	        imgGuideChooseStore.setLayoutParams(layoutParams);
	        
	        layoutParams = (LayoutParams) btnIknow.getLayoutParams();  
	        margin = mScreenHeight/2;
	        layoutParams.setMargins(0, margin, 0, 0);
	        btnIknow.setLayoutParams(layoutParams);
	        
	        viewFootMaskLayer = findViewById(R.id.view_foot_mask_layer);
	        viewFootMaskLayer.setVisibility(View.VISIBLE);
	        
		} else {
			lytLocation.setOnClickListener(this);
			lytTimeSelect.setOnClickListener(this);
		}
	}

	private void controller() {
		mHandler = new Handler();

		mUserAction = (UserAction) mAppModel.getAction(ActionType.UserAction);
		mUserAction.attach(this);
		
		mConfigAction = (ConfigAction) mAppModel
				.getAction(ActionType.ConfigAction);

		mLocationAction = (LocationAction) mAppModel
				.getAction(ActionType.LocationAction);
		mLocationAction.attach(this);
		
		mTimeSplitCityAndStoreAction = (TimeSplitCityAndStoreAction) mAppModel
				.getAction(ActionType.TimeSplitCityAndStoreAction);
		mTimeSplitCityAndStoreAction.attach(this);
		
		// No store is selected until a marker is tapped.
		mSelectedStoreIndex = -1;
		
		if (mAmap == null) {
			mAmap = mMapView.getMap();
			mAmap.setLocationSource(this);// 设置定位监听
			mAmap.getUiSettings().setMyLocationButtonEnabled(false);// 设置完成定位不出现默认的按钮
			mAmap.getUiSettings().setZoomControlsEnabled(false);// 设置改变地图大小的插件
			mAmap.getUiSettings().setScaleControlsEnabled(false);// 控制比例尺控件是否显示
			MyLocationStyle myLocationStyle = new MyLocationStyle();
			myLocationStyle.myLocationIcon(BitmapDescriptorFactory
					.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
			mAmap.setMyLocationStyle(myLocationStyle);
			mAmap.setMyLocationEnabled(true);

			mAmap.setOnMarkerClickListener(this);
			mAmap.setInfoWindowAdapter(this);
		}

		// With a cached location the camera centres on it at zoom 16 and stores are fetched at
		// once. Otherwise the fetch waits for onLocationChanged or the location-action callback.
		if (mLocationAction.getLocation() != null) {
			mCity = mLocationAction.getLocation().city;
			txtCity.setText(mCity);
			mAmap.moveCamera(CameraUpdateFactory
					.newLatLngZoom(new LatLng(mLocationAction.getLocation().latitude,mLocationAction.getLocation().longitude)
					, 16));
			
			selectedTime = getTime(Calendar.getInstance());
			mTimeSplitCityAndStoreAction.getStoreInfo(mCity, selectedTime, mServiceType, "TimeSplitCityAndStoreAction_getStoreInfo");
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		// Stops location updates whenever the screen leaves the foreground; the map can call
		// activate again later to restart them.
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// Undoes the attach calls in controller so the shared actions stop calling back into a
		// destroyed activity.
		mLocationAction.detach(this);
		mTimeSplitCityAndStoreAction.detach(this);
		mUserAction.detach(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lyt_back:
			finish();
			break;
		case R.id.lyt_location:
			ActivitySelectCity.launchMeForAllCity(this, 1);
			break;
		case R.id.lyt_time_select:
			final Calendar timeNow = Calendar.getInstance();
			Calendar timeStop = Calendar.getInstance();
			// The picker runs from now to now plus booking_advanced hours; a value of 48 allows
			// picking up to two days ahead, within the store's opening hours.
			timeStop.add(Calendar.HOUR_OF_DAY, mConfigAction.getmGlobalConfig().booking_advanced);

			TimeDialog timeDialog = new TimeDialog(
					this, getString(R.string.order_gettime_title), timeNow,
					mConfigAction.getStoreOpenHour(), mConfigAction
							.getStoreOpenMinute(), mConfigAction
							.getStoreCloseHour(), mConfigAction
							.getStoreCloseMinute(), timeNow, timeStop,
					(OnTimePopupWindowListener) this, 0, true);
			timeDialog.show();
			break;
		case R.id.btn_i_know:
			// Turns on the picker listeners held back in initView, hides the three mask views and
			// saves the choice so later launches skip the guide.
			lytLocation.setOnClickListener(this);
			lytTimeSelect.setOnClickListener(this);
			viewHeadMaskLayer.setVisibility(View.GONE);
			lytContentMaskLayer.setVisibility(View.GONE);
			viewFootMaskLayer.setVisibility(View.GONE);
			SharedPreferencesUtil.GuideMaskLayer.hideTimeSplitMaskLayer(this);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// Request code 1 is shared by the city picker and the rent screen, so the result code
		// tells them apart: 2 carries a time and 10 carries a city.
		case 1:
			switch(resultCode){
			case 2:// 时间已选择
				String temp = data.getStringExtra("time");
				LogUtil.d(TAG, "onActivityResult temp:"+temp+" selectedTime:"+selectedTime);
				if(!selectedTime.equals(temp)){
					selectedTime = temp;
					txtTimeSelect.setText(Utils.Time.TimeFormat(selectedTime));
					// A new time only redraws markers from the cached store list without asking
					// the server again, and the selection is reset.
					mStores = mTimeSplitCityAndStoreAction.getTimeSplitCityStore().store_cars_list;
					mSelectedStoreIndex = -1;
					addMarkersToMap();
				}
				break;
			case 10:// 城市已选择
				String tempCity = data.getStringExtra("city");
				if (!mCity.equals(tempCity)) {
					mCity = tempCity;
					txtCity.setText(mCity);
					// The camera is recentred only when the chosen city is the located one; for
					// other cities setMapArea fits the stores after the fetch.
					if(mCity.equals(mLocationAction.getLocation().city)){
						mAmap.moveCamera(CameraUpdateFactory
								.newLatLngZoom(new LatLng(mLocationAction.getLocation().latitude,mLocationAction.getLocation().longitude)
								, 15));
					}
					selectedTime = getTime(Calendar.getInstance());
					mTimeSplitCityAndStoreAction.getStoreInfo(mCity, selectedTime, mServiceType, "TimeSplitCityAndStoreAction_getStoreInfo");
				}
				break;
			}
			break;
		}
	}
	
	/**
	 * Requires mStores to be non-null. Removes every old marker, then adds one unselected marker
	 * per store labelled with its car count, keeping list positions aligned.
	 */
	private void addMarkersToMap() {
		if (mMarkers != null) {
			for (Marker marker : mMarkers) {
				marker.remove();
			}
		}
		mMarkers = new ArrayList<Marker>();
		for (int i = 0; i < mStores.size(); i++) {
			MarkerOptions markerOption = new MarkerOptions();
			markerOption.position(new LatLng(mStores.get(i).getLatitude(),
					mStores.get(i).getLongitude()));
			View viewMarker = getLayoutInflater().inflate(
					R.layout.layout_marker, null);
			((TextView) viewMarker.findViewById(R.id.txt_car_number))
					.setText(mStores.get(i).getCar_nums()
							+ getString(R.string.unit_vehicle));
			markerOption.icon(BitmapDescriptorFactory.fromView(viewMarker));
			mMarkers.add(mAmap.addMarker(markerOption));
		}
	}

	/**
	 * Fits the camera to all store positions with a 6 px padding; with no stores the camera is
	 * left where it is.
	 */
	private void setMapArea() {
		if(mStores != null){
			if(mStores.size() > 0){
			    LatLngBounds.Builder builder = new LatLngBounds.Builder();
			    for(StoreBean store:mStores){
			    	builder.include(new LatLng(store.getLatitude(), store.getLongitude()));
			    }
			    mAmap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 6));
			}
		}
	}
	
	/**
	 * Rounds the time up to the next ten minutes and moves it into opening hours. A weekday 14:07
	 * within hours becomes 14:10:00 that day, and 14:55 becomes 15:00. Minute 0 stays as it is,
	 * and the passed Calendar is changed in place.
	 */
	private String getTime(Calendar cal) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int minute = cal.get(Calendar.MINUTE);
		if (minute > 0) {
			if (minute <= 10) {
				cal.set(Calendar.MINUTE, 10);
			} else if (minute <= 20) {
				cal.set(Calendar.MINUTE, 20);
			} else if (minute <= 30) {
				cal.set(Calendar.MINUTE, 30);
			} else if (minute <= 40) {
				cal.set(Calendar.MINUTE, 40);
			} else if (minute <= 50) {
				cal.set(Calendar.MINUTE, 50);
			} else {
				cal.set(Calendar.MINUTE, 0);
				cal.add(Calendar.HOUR, 1);
			}
		}
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Calendar storeOpenTime = Calendar.getInstance();
		storeOpenTime.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH),
				mConfigAction.getStoreOpenHour(),
				mConfigAction.getStoreOpenMinute(), 0);
		storeOpenTime.set(Calendar.MILLISECOND, 0);
		Calendar storeCloseTime = Calendar.getInstance();
		storeCloseTime.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH),
				mConfigAction.getStoreCloseHour(),
				mConfigAction.getStoreCloseMinute(), 0);
		storeOpenTime.set(Calendar.MILLISECOND, 0);
		// DAY_OF_WEEK 7 is Saturday and 1 is Sunday. Both jump to the next Monday's opening time:
		// 2 days and 1 day ahead.
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		String s;
		if (dayOfWeek == 7) {// 周六
			storeOpenTime.add(Calendar.DAY_OF_MONTH, 2);
			s = sdf.format(storeOpenTime.getTime());
		} else if (dayOfWeek == 1) {// 周日
			storeOpenTime.add(Calendar.DAY_OF_MONTH, 1);
			s = sdf.format(storeOpenTime.getTime());
		} else {// 周一至周五
			// On a weekday, a time before opening gives that day's opening time, and a time up to
			// closing is kept as it is.
			if (cal.before(storeOpenTime)) {
				s = sdf.format(storeOpenTime.getTime());
			} else if (cal.before(storeCloseTime)
					|| cal.equals(storeCloseTime)) {
				s = sdf.format(cal.getTime());
			} else {
				// After closing on a Friday (6) the next opening is Monday, 3 days ahead; other
				// weekdays use the next day.
				if (dayOfWeek == 6) {
					storeOpenTime.add(Calendar.DAY_OF_MONTH, 3);
				} else {
					storeOpenTime.add(Calendar.DAY_OF_MONTH, 1);
				}
				s = sdf.format(storeOpenTime.getTime());
			}
		}
		return s;
	}
	
	/**
	 * 激活定位
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		if (aMapManager == null) {
			// Creates the manager only once per activation and asks the "lbs" provider for fixes
			// every 10000 ms or 15 m of movement.
			aMapManager = LocationManagerProxy.getInstance(this);
			aMapManager.requestLocationData("lbs",
					10000, 15, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		mListener = null;
		if (aMapManager != null) {
			aMapManager.removeUpdates(this);
			aMapManager.destroy();
		}
		// Clearing the field lets the next activate build a fresh manager instead of reusing a
		// destroyed one.
		aMapManager = null;
	}

	/**
	 * 定位变化回调
	 */
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Error code 0 marks a good fix; any other code, or a null fix, only shows the
		// network-failure toast.
		if (aMapLocation != null
				&& aMapLocation.getAMapException().getErrorCode() == 0) {
			mListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
			String city = aMapLocation.getCity();
			// Strips the suffix character only when the name is longer than two characters, so a
			// three-character name ending in it keeps two characters.
			if (city.length() > 2 && city.contains("市")) {
				city = city.replaceAll("市", "");
			}
			// Writes the fix into the shared LocationAction so controller and onActivityResult see
			// it later.
			mLocationAction.getLocation().latitude = aMapLocation.getLatitude();
			mLocationAction.getLocation().longitude = aMapLocation.getLongitude();
			mLocationAction.getLocation().city = city;
			isLocationUpdated = true;
			if (!city.equals(mCity)) {// 当前定位城市与所选城市不同时
				mCity = city;
				txtCity.setText(mCity);
				// Posting the fetch lets this callback finish before the store request goes out.
				mHandler.post(runnable);
			}
			// If the store list came first, this fix is the second event, so the markers are drawn
			// here; with no stores it falls back to a fixed city and fetches again.
			if(isStoreGet){
				if(mStores.size() > 0){
					mSelectedStoreIndex = -1;
					addMarkersToMap();
					if(!mCity.equals(mLocationAction.getLocation().city)){
						setMapArea();
					}
				} else {
					Toast.makeText(this, getString(R.string.current_city_have_no_service),
							Toast.LENGTH_SHORT).show();
					mCity = "深圳";
					txtCity.setText(mCity);
					selectedTime = getTime(Calendar.getInstance());
					mTimeSplitCityAndStoreAction.getStoreInfo(mCity, selectedTime, mServiceType, "TimeSplitCityAndStoreAction_getStoreInfo");
				}
			}
			LogUtil.d(TAG, "onLocationChanged city:" + city + " latitude:"
					+ aMapLocation.getLatitude() + " longitude:"
					+ aMapLocation.getLongitude());
			// Only one good fix is used; later movement does not refetch stores.
			deactivate();// 第一次定位成功后,关闭定位
		} else {
			Toast.makeText(
					this,
					getString(R.string.location_fail_please_check_network),
					Toast.LENGTH_SHORT).show();
			LogUtil.w(TAG, "onLocationChanged location failed!");
		}
	}
	
	/**
	 * Fetches stores for mCity with the current time rounded by getTime; it is posted from both
	 * location paths.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			selectedTime = getTime(Calendar.getInstance());
			mTimeSplitCityAndStoreAction.getStoreInfo(mCity, selectedTime, mServiceType, "TimeSplitCityAndStoreAction_getStoreInfo");
		}
	};

	/**
	 * Left empty: fixes arrive through the AMapLocation overload above.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onSuccess(String operation) {
		// A store-list reply slides in the subscribe panel the first time. Visibility is set when
		// the animation starts, so the panel appears as it begins.
		if("TimeSplitCityAndStoreAction_getStoreInfo".equals(operation)){
			if(!lytSubscribe.isShown()){
		        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
		        animation.setAnimationListener(new AnimationListener(){
					@Override
					public void onAnimationStart(Animation animation) {
						lytSubscribe.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationEnd(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
	
		        });
		        lytSubscribe.startAnimation(animation);
			}
			
			dismissProgress();
			mStores = mTimeSplitCityAndStoreAction.getTimeSplitCityStore().store_cars_list;
			
			isStoreGet = true;
			// If the fix came first, the markers are drawn here. An empty list gives a toast and a
			// request for the fixed fallback city, whose reply comes back through this same
			// branch.
			if(isLocationUpdated){
				if(mStores.size() > 0){
					mSelectedStoreIndex = -1;
					addMarkersToMap();
					if(!mCity.equals(mLocationAction.getLocation().city)){
						setMapArea();
					}
				} else {
					Toast.makeText(this, getString(R.string.current_city_have_no_service),
							Toast.LENGTH_SHORT).show();
					mCity = "深圳";
					txtCity.setText(mCity);
					selectedTime = getTime(Calendar.getInstance());
					mTimeSplitCityAndStoreAction.getStoreInfo(mCity, selectedTime, mServiceType, "TimeSplitCityAndStoreAction_getStoreInfo");
				}
			}
		} else if("LocationAction_location".equals(operation)){
			// Another screen updated the shared location; if its city differs, the shown city
			// follows and stores are fetched again.
			if (!mLocationAction.getLocation().city.equals(mCity)) {// 当前定位城市与所选城市不同时
				mCity = mLocationAction.getLocation().city;
				txtCity.setText(mCity);
				mHandler.post(runnable);
			}
		} else if("UserAction_updateUserInfo_check_tenant".equals(operation)){
			dismissProgress();
			String verifyStatus = mUserAction.getUser().getVerify_status();
			// IDLE and REJECTED offer a dialog that leads to tenant authentication, PENDING only
			// shows a toast, and PASS opens the rent screen with the same extras as the direct
			// path in getInfoWindow.
			if("IDLE".equals(verifyStatus)||"REJECTED".equals(verifyStatus)){
				String msg;
				if("IDLE".equals(verifyStatus)){
					msg = getString(R.string.you_have_not_auth_your_tenant_qualification);
				} else {
					msg = getString(R.string.your_tenant_qualification_have_been_rejected);
				}
				final CautionDialog dialog = new CautionDialog(this,
					getString(R.string.tenant_auth),
					msg,
					getString(R.string.ignore),
					getString(R.string.auth_immediately),
					new DialogTwoButtonOnClickListener() {
						
						@Override
						public void onPositiveClick() {
							startActivity(new Intent(ActivityTimeSplitStoreMap.this, ActivityTenantAuth.class));
						}
						
						@Override
						public void onNegativeClick() {
						}
					},true);
				dialog.show();
			} else if("PENDING".equals(verifyStatus)){
				Toast.makeText(this, R.string.tenant_auth_is_auditing, Toast.LENGTH_SHORT).show();
			} else if("PASS".equals(verifyStatus)){
				Intent intent = new Intent(this, ActivityRentTimeSplit.class);
				intent.putExtra("title", mTitle);
				intent.putExtra("photo_url", mImgUrl);
				intent.putExtra("time", selectedTime);
				// Uses the store chosen before the user refresh was requested, so
				// mSelectedStoreIndex must still point to a valid store.
				intent.putExtra("store", mStores.get(mSelectedStoreIndex).getStore());
				intent.putExtra("city", mCity);
				mPrice = mStores.get(mSelectedStoreIndex).getPrice();
				intent.putExtra("price", mPrice);
				intent.putExtra("service_type", mServiceType);
				startActivityForResult(intent, 1);
			}
		}
	}
	
	@Override
	public void onFailure(String operation, int errCode, String reason) {
		// Only the two requests this screen starts close the progress dialog and show the server's
		// reason; other failures are ignored.
		if("TimeSplitCityAndStoreAction_getStoreInfo".equals(operation)){
			dismissProgress();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		} else if("UserAction_updateUserInfo_check_tenant".equals(operation)){
			dismissProgress();
			Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		}
			
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// A marker that is not found falls back to index 0.
		int temp = 0;
		for (int i = 0; i < mMarkers.size(); i++) {
			if (marker.equals(mMarkers.get(i))) {
				temp = i;
				break;
			}
		}
		LogUtil.d(TAG, "onMarkerClick clickIndex:" + temp + " lastIndex:"
				+ mSelectedStoreIndex);
		// Tapping the marker that is already selected changes nothing. Otherwise the old marker is
		// rebuilt unselected and the new one selected, since marker icons are replaced rather than
		// changed in place.
		if (mSelectedStoreIndex != temp) {
			if (mSelectedStoreIndex >= 0
					&& mSelectedStoreIndex < mMarkers.size()) {// 将上一个点击的Marker变回去
				mMarkers.get(mSelectedStoreIndex).remove();
				MarkerOptions markerOption = new MarkerOptions();
				markerOption.position(new LatLng(
						mStores.get(mSelectedStoreIndex).getLatitude(), mStores
								.get(mSelectedStoreIndex).getLongitude()));
				View viewMarker = getLayoutInflater().inflate(
						R.layout.layout_marker, null);
				((TextView) viewMarker.findViewById(R.id.txt_car_number))
						.setText(mStores.get(mSelectedStoreIndex)
								.getCar_nums()
								+ getString(R.string.unit_vehicle));
				((ImageView) viewMarker.findViewById(R.id.img_marker_icon))
						.setSelected(false);
				markerOption.icon(BitmapDescriptorFactory.fromView(viewMarker));
				mMarkers.set(mSelectedStoreIndex, mAmap.addMarker(markerOption));
			}
			if (temp >= 0 && temp < mMarkers.size()) {// 改变当前点击的Marker
				mMarkers.get(temp).remove();
				MarkerOptions markerOption = new MarkerOptions();
				markerOption.position(new LatLng(mStores.get(temp)
						.getLatitude(), mStores.get(temp).getLongitude()));
				// Only the selected marker gets a title and snippet, and its info window is opened
				// right away.
				markerOption.title(mStores.get(temp).getStore()).snippet(
						mStores.get(temp).getAddress());
				View viewMarker = getLayoutInflater().inflate(
						R.layout.layout_marker, null);
				((TextView) viewMarker.findViewById(R.id.txt_car_number))
						.setText(mStores.get(temp).getCar_nums()
								+ getString(R.string.unit_vehicle));
				((ImageView) viewMarker.findViewById(R.id.img_marker_icon))
						.setSelected(true);
				markerOption.icon(BitmapDescriptorFactory.fromView(viewMarker));
				mMarkers.set(temp, mAmap.addMarker(markerOption));
				mMarkers.get(temp).showInfoWindow();
			}
			mSelectedStoreIndex = temp;
		}
		// Returning false leaves the map's default marker-click handling in place after this
		// method has swapped the icons.
		return false;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		LogUtil.d(TAG, "getInfoWindow");
		View infoWindow = null;

		// An empty StoreBean is the default when the marker matches no store; the window is built
		// only if the matched store's name is non-empty, otherwise null is returned.
		StoreBean store = new StoreBean();
		for (int i = 0; i < mMarkers.size(); i++) {
			if (marker.equals(mMarkers.get(i))) {
				store = mStores.get(i);
				break;
			}
		}
		if (!store.getStore().isEmpty()) {
			infoWindow = getLayoutInflater().inflate(
					R.layout.layout_amap_infowindow, null);
			((TextView) infoWindow
					.findViewById(R.id.txt_store_name))
					.setText(store.getStore());
			((TextView) infoWindow
					.findViewById(R.id.txt_car_number))
					.setText(store.getCarNumStr());
			((TextView) infoWindow.findViewById(R.id.txt_store_address))
					.setText(store.getAddress2());
			((TextView) infoWindow.findViewById(R.id.txt_subscribe))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reads the selection made in onMarkerClick. Stores with no cars give
							// a toast, and users not marked as authorised tenants are first
							// refreshed through UserAction, whose reply is handled in onSuccess.
							if (mStores.get(mSelectedStoreIndex).getCar_nums() > 0) {
								if (mUserAction.getUser().isAuthTenant()) {
									Intent intent = new Intent(ActivityTimeSplitStoreMap.this, ActivityRentTimeSplit.class);
									intent.putExtra("title", mTitle);
									intent.putExtra("photo_url", mImgUrl);
									intent.putExtra("time", selectedTime);
									intent.putExtra("store", mStores.get(mSelectedStoreIndex).getStore());
									intent.putExtra("city", mCity);
									mPrice = mStores.get(mSelectedStoreIndex).getPrice();
									intent.putExtra("price", mPrice);
									intent.putExtra("service_type", mServiceType);
									startActivityForResult(intent, 1);
								} else {
									showProgress();
									mUserAction.updateUserInfo("UserAction_updateUserInfo_check_tenant");
								}
							} else {
								Toast.makeText(ActivityTimeSplitStoreMap.this,
										R.string.no_vehicle_msg,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
		return infoWindow;
	}

	@Override
	public View getInfoContents(Marker marker) {
		LogUtil.d(TAG, "getInfoContents");
		// Always null, because getInfoWindow supplies the whole window.
		View infoContent = null;
		return infoContent;
	}

	@Override
	public void onTimeSelected(Calendar cal, int tag) {
		String temp = Utils.Time.stringFrom(cal);
		// The label is refreshed even when the time is unchanged. Only a new time shows progress
		// and fetches stores, and the reply comes back through onSuccess.
		txtTimeSelect.setText(Utils.Time.TimeFormat(temp));
		if (!temp.equals(selectedTime)) {
			selectedTime = temp;
			txtTimeSelect.setText(Utils.Time.TimeFormat(selectedTime));
			showProgress();
			mTimeSplitCityAndStoreAction.getStoreInfo(mCity, selectedTime, mServiceType, "TimeSplitCityAndStoreAction_getStoreInfo");
		}
	}
	
	
}
