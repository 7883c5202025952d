/*
 * Shows the stores of one city and category as markers on an AMap 2D map and returns the store
 * whose info window the user taps. controller picks the store list from the Intent extras,
 * configures the map once, adds one marker per store and fits the camera around them. The activity
 * is also the map's location source: activate and deactivate start and stop network location
 * updates. Each good fix feeds the map's own position marker and is copied into the shared
 * LocationAction. The MapView must receive this activity's lifecycle calls, and the picked store
 * name comes back with result code 29 under "store".
 */
package com.bravario.car.ui.other;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.LocationAction;
import com.bravario.car.model.action.TimeSplitCityAndStoreAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.model.bean.StoreBean;
import com.bravario.car.ui.BaseActivity;
import com.bravario.car.util.LogUtil;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class ActivitySelectStoreByMap extends BaseActivity implements
									                             LocationSource, 
									                             AMapLocationListener,
													             AMap.OnMarkerClickListener,
																 AMap.OnInfoWindowClickListener,
																 View.OnClickListener {

	private static final int ALL_STORE = 1;
	private static final int AIRPORT_STORE = 2;
	private static final int TIME_SPLIT_STORE = 3;

	private static final String TAG = "ActivitySelectStoreByMap";
	private AMap mAMap;
	private MapView mMapView;
	/**
	 * Callback handed over by the map in activate; location fixes are pushed to it so the map can
	 * draw the current position.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * Non-null only between activate and deactivate; deactivate destroys it, so the next activate
	 * creates a fresh one.
	 */
	private LocationManagerProxy aMapManager;
	private List<StoreBean> mStores;// 所有门店
	private String mCity;// 所有门店所属的城市
	private UserAction mUserAction;
	private LocationAction mLocationAction;
	private ConfigAction mConfigAction;
	
	private RelativeLayout lytBack;
	private TextView txtTitle;
	
	private TimeSplitCityAndStoreAction mTimeSplitCityAndStoreAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHead(R.layout.head_base);
		setContent(R.layout.activity_map_layout);
		
		mMapView = (MapView) findViewById(R.id.map);
		// The MapView must get onCreate with the saved state before controller calls getMap, so
		// this call stays ahead of controller.
		mMapView.onCreate(savedInstanceState);
		initView();
		controller();
	}
	
	private void initView() {
		lytBack = (RelativeLayout) findViewById(R.id.lyt_back);
		lytBack.setOnClickListener(this);
		
		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(R.string.store_select);
	}

	private void controller() {
		mUserAction = (UserAction) mAppModel.getAction(AppModel.ActionType.UserAction);
		mLocationAction = (LocationAction) mAppModel.getAction(AppModel.ActionType.LocationAction);
		mConfigAction = (ConfigAction) mAppModel.getAction(AppModel.ActionType.ConfigAction);
		mTimeSplitCityAndStoreAction = (TimeSplitCityAndStoreAction) mAppModel.getAction(AppModel.ActionType.TimeSplitCityAndStoreAction);
		mCity = getIntent().getStringExtra("city");
		// Unlike the list screen, a missing category yields 0, which falls to the default branch
		// below: an empty list, no markers and no camera move.
		int category = getIntent().getIntExtra("category", 0); // 默认为0
		// 获取该城市所有门店的信息
		switch (category) {
		case ALL_STORE:
			mStores = mConfigAction.getStores(mCity);
			break;
		case AIRPORT_STORE:
			mStores = mConfigAction.getAirportStores(mCity);
			break;
		case TIME_SPLIT_STORE:
			mStores = mTimeSplitCityAndStoreAction.getStores(mCity);
			break;
		default:
			mStores = new ArrayList<StoreBean>();
			break;
		}
		
		LogUtil.d(TAG, "city:" + mCity + " category :" + TIME_SPLIT_STORE);
		
		// Setting this activity as location source and enabling my-location makes the map call
		// activate; the built-in location button and zoom controls are hidden.
		if (mAMap == null) {
			mAMap = mMapView.getMap();
			mAMap.setLocationSource(this);
			mAMap.setMyLocationEnabled(true);
			mAMap.getUiSettings().setMyLocationButtonEnabled(false);
			mAMap.getUiSettings().setZoomControlsEnabled(false);
			mAMap.setOnMarkerClickListener(this);
			mAMap.setOnInfoWindowClickListener(this);	
		}
		 
		// Markers are added before the camera is fitted; both only read mStores.
		addMarkersToMap();// 往地图上添加marker
		setMapArea();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
		// Stopping updates here means no fixes arrive while paused; aMapManager is created again
		// only when activate runs.
		deactivate();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lyt_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 在地图上添加Markers
	 */
	private void addMarkersToMap() {
		for (int i = 0; i < mStores.size(); i++) {

			MarkerOptions markerOption = new MarkerOptions();
			
			// Anchor (0.5, 1) puts the bottom centre of the icon on the store's coordinate, so the
			// tip of the pin marks the spot.
			markerOption.anchor(0.5f, 1);
			markerOption.position(new LatLng(mStores.get(i).getLatitude(),
					mStores.get(i).getLongitude()));
			// The title holds the store name and is exactly what onInfoWindowClick returns, so it
			// must stay the value the caller expects under "store".
			markerOption.title(mStores.get(i).getStore())
					.snippet(mStores.get(i).getAddress2());

			markerOption.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.icon_new_store));
			mAMap.addMarker(markerOption);
		}
	}

	/**
	 * 获取当前所有网店的集合，调整地图显示区域
	 */
	private void setMapArea() {
		// With no stores the camera is left where the map put it.
		if (mStores.size() > 0) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (StoreBean store : mStores) {
				builder.include(new LatLng(store.getLatitude(), store
						.getLongitude()));
			}
			// The bounds enclose every store; 6 is the padding in pixels kept between the
			// outermost markers and the map edge.
			mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
					builder.build(), 6));
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {

		mListener = listener;
		// The guard keeps a repeated activate from opening a second location request; only the
		// listener is replaced.
		if (aMapManager == null) {
			aMapManager = LocationManagerProxy.getInstance(this);
			// 网络定位，距离间隔20米
			aMapManager.requestLocationData("lbs",
					-1L, 20.0F, this);
		}
	}

	@Override
	public void deactivate() {
		mListener = null;
		if (aMapManager != null) {
			aMapManager.removeUpdates(this);
			aMapManager.destroy();
		}
		aMapManager = null;
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Error code 0 marks a successful fix; null or failed fixes are dropped without touching
		// the shared location.
		if (amapLocation != null
				&& amapLocation.getAMapException().getErrorCode() == 0) {
			mListener.onLocationChanged(amapLocation);// 显示系统小蓝点

			mLocationAction.getLocation().latitude = amapLocation.getLatitude();
			mLocationAction.getLocation().longitude = amapLocation.getLongitude();
			String city = amapLocation.getCity();
			// Names longer than two characters that contain 市 lose every 市, e.g. "北京市" becomes
			// "北京"; a two-character name is kept whole.
			if (city.length() > 2 && city.contains("市")) {
				city = city.replaceAll("市", "");
			}
			mLocationAction.getLocation().city = city;
		}
	}

	/**
	 * The platform LocationListener callbacks below do nothing; fixes are handled by the
	 * AMapLocation overload above.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
	}

	@Override
	public void onProviderEnabled(String s) {
	}

	@Override
	public void onProviderDisabled(String s) {
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		
		// Returning false keeps the map's default marker-click handling, which brings up the info
		// window whose tap onInfoWindowClick handles.
		return false;
	}

	/**
	 * 点击门店标签则完成该页面
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		Intent intent = new Intent();
		intent.putExtra("store", marker.getTitle());
		
		// ActivitySelectStore waits for result code 29 on request code 1 and forwards this Intent
		// to its own caller.
		setResult(29, intent);
		finish();
	}
	
	/**
	 * 用户查看所有门店的地图
	 * @param activity
	 * @param requestCode
	 * @param city
	 */
	public static void launchActivityForAllStore(Activity activity, int requestCode, String city) {
		// The three launchers set only the category and city extras that controller reads, and
		// differ only in the category code.
		Intent intent = new Intent(activity, ActivitySelectStoreByMap.class); 
		intent.putExtra("category", ALL_STORE);
		intent.putExtra("city", city);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 用户查看机场门店的地图
	 * @param activity
	 * @param requestCode
	 * @param city
	 */
	public static void launchActivityForAirportStore(Activity activity, int requestCode, String city) {
		Intent intent = new Intent(activity, ActivitySelectStoreByMap.class);
		intent.putExtra("category", AIRPORT_STORE);
		intent.putExtra("city", city);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 用户查看分时门店对应的地图
	 * @param activity
	 * @param requestCode
	 * @param city
	 */
	public static void launchActivityForTimeSplitStore(Activity activity, int requestCode, String city) {
		Intent intent = new Intent(activity, ActivitySelectStoreByMap.class);
		intent.putExtra("category", TIME_SPLIT_STORE);
		intent.putExtra("city", city);
		activity.startActivityForResult(intent, requestCode);
	}
}
