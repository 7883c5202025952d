/*
 * Lets the user choose a parking city and location in one of two ways: the "shop" tab picks from
 * preset cities and locations in the global config, and the "self" tab picks from place searches
 * run either near the device position or by typed keyword. One of two static launch methods stores
 * the mode in a static request code, which onCreate and setupViews read. In location mode the
 * choice is handed back to the caller through setResult. In car-update mode it is sent to the car
 * item, and the activity waits for that item's observer callbacks. The adapters and the location
 * and search callbacks all write the shared mSelectedCity and mSelectedLocation fields, then call
 * updateSelectedMap to move the pin and camera; the complete button reads the same fields.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.car.AppConstants;
import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_GlobalConfig;
import com.bravario.car.model.item.Item_MyCar;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_GlobalConfig;
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.model.item.gson.Gson_MyCarOrderBadge;
import com.bravario.car.util.Utils;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * 车辆位置信息选择界面
 * 1.从车主的位置为起点选择　2.从指定的城市和地点为起点选择
 *
 */
public class ActivityCarLocation extends Activity
	implements
		View.OnClickListener,
		AppConstants,
		LocationSource,
		AMapLocationListener,
		Item_MyCar.Item_MyCarObserver,
		PoiSearch.OnPoiSearchListener {
	/**
	 * Request code used by launchMeForLocation. In this mode, pressing complete returns the chosen
	 * place to the caller through setResult.
	 */
	public static final int REQUEST_CODE_LOCATION = 200;
	/**
	 * Request code used by launchMeForMyCarUpdate. That launch uses startActivity, so no result
	 * comes back; the choice is submitted through Item_MyCar instead.
	 */
	public static final int REQUEST_CODE_MYCAR_UPDATE = 201;
	private BravarioApplication mApp;	//app
	private AppModel mModel;	//数据中心
	private Item_GlobalConfig mItem_GlobalConfig;	//全局配置
	/**
	 * Fetched and observed only in car-update mode; in location mode it stays null.
	 */
	private Item_MyCar mItem_MyCar;
	private MapView mMapView;
	private AMap mAMap;
	/**
	 * Only one pin is kept. updateSelectedMap destroys the old marker before adding a new one
	 * whenever a location is selected.
	 */
	private Marker mLocationMarker;	//地图的选择位置标记
	private View mLocateBySelf;	//按钮　以我的位置为起点
	private View mLocateByShop;	//按钮　从店铺为起点
	private LocationManagerProxy aMapManager;	//获取我的位置管理器
	private OnLocationChangedListener mListener;	//获取我的位置监听
	/**
	 * Last fix whose error code was 0. updateSelectedMap compares it with the pin to decide how to
	 * frame the camera.
	 */
	private AMapLocation mLocationCurrent;	//当前地理位置
	private EditText mEditSearch;
	private ListView mListViewSelf;	//以我的位置为起点
	private SelfLocationListAdapter mAdapterSelf;
	private ListView mListViewCity, mListViewLocation;	//从店铺为起点
	/**
	 * Static, so it is shared by every instance. A launch method sets it just before starting the
	 * activity, and onCreate, setupViews, onDestroy and onClick read it to pick the mode.
	 */
	private static int sRequestCode;	//本界面的requestcode
	protected ProgressDialog mDialogProgress;	//对话框 提交信息
	private String mInitCity, mInitLocation;	//初始化输入的城市和位置
	/**
	 * Parsed from the launch bundle strings; they stay 0.0 when the caller passed no value.
	 */
	private double mInitLongitude, mInitLatitude;	//初始位置经纬度
	/**
	 * Copied from the selected city and location only when complete is pressed and both are set.
	 * These are the values that get returned or submitted.
	 */
	private String mChosenCity, mChosenLocation;	//用户选择的城市，位置
	private double mChosenLongitude, mChosenLatitude;	//用户选择的经纬度
	/**
	 * Written by the city list, the place-search list and the trusted-car preload. Package-private
	 * so the inner adapters can read it to highlight rows.
	 */
	Gson_GlobalConfig.City mSelectedCity;	//选择的城市
	Gson_GlobalConfig.Location mSelectedLocation;	//选择的位置
	/**
	 * Center for nearby searches. It is taken from the first good fix, so later fixes do not move
	 * it.
	 */
	private AMapLocation mLocationForPoi;	//周边搜索所用的位置
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (BravarioApplication) getApplicationContext();
		mModel = mApp.getModel();
		// Fetched before setupViews because setupViews builds the city and location adapters from
		// this item.
		mItem_GlobalConfig = (Item_GlobalConfig) mModel.getOrNewItem(IItem.ItemType.ITEM_GLOBALCONFIG);
		// Attached before setupViews, which reads the saved car. onDestroy detaches under the same
		// request-code check, so attach and detach stay paired.
		if (sRequestCode == REQUEST_CODE_MYCAR_UPDATE) {
			mItem_MyCar = (Item_MyCar) mModel.getOrNewItem(IItem.ItemType.ITEM_MYCAR);
			mItem_MyCar.attach(this);	//添加观察者
		}		
		setupViews(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop while paused. deactivate nulls the manager, so a later activate
		// call creates a fresh one.
		mMapView.onPause();
		deactivate();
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
		mMapView.onDestroy();
		if (sRequestCode == REQUEST_CODE_MYCAR_UPDATE) {
			mItem_MyCar.detach(this);
		}
	}

	/** 更新地图位置标记，及其显示区域 */
	private void updateSelectedMap() {
		// Plain location picking uses the centered pin icon. In car-update mode it is replaced by
		// the manual or automatic car icon.
		int resid = R.drawable.ic_center;	//图标
		//更新车辆信息时　要选择不同图标
		if (sRequestCode == REQUEST_CODE_MYCAR_UPDATE) {
			Gson_MyCar mycar = mItem_MyCar.getMyCar();
			if (mycar == null) {
				// In car-update mode with no car data, nothing is drawn and the camera is not
				// moved.
				return;
			}
			if (mycar.isGearBoxManual()) {
				resid = R.drawable.ic_car_manual;
			}
			else {
				resid = R.drawable.ic_car_auto;
			}
		}
		Utils.Log.d("ActivityCarLocation updateSelectedMap selected loc" + mSelectedLocation);
		//选择了地点
		if (mSelectedLocation != null) {
			//先把老的位置标记删除
			if (mLocationMarker != null) {
				// Destroying the previous marker keeps at most one selection pin on the map.
				mLocationMarker.destroy();
				mLocationMarker = null;
			}
			//添加新的位置标记
			MarkerOptions options = new MarkerOptions()
				.anchor(0.5f, 1.0f)	//	anchor	在指定Marker图片点对应的（UV坐标）放置Marker
				.icon(BitmapDescriptorFactory.fromResource(resid))	//指定的Marker图片
				.position(new LatLng(mSelectedLocation.latitude, mSelectedLocation.longitude))	//设置Marker的位置,一个LatLng对象
				.title(mSelectedLocation.location);	//设置Marker定位点弹出的信息框的Title
			mLocationMarker = mAMap.addMarker(options);
			mLocationMarker.showInfoWindow();
		}
		
		//显示区域
		if (mLocateBySelf.isSelected()) { //从自己定位
			// On the self tab the camera centers only on the pin, at zoom 17. With no pin, the
			// camera stays where it is.
			if (mLocationMarker != null) {
				mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLocationMarker.getPosition(), 17) );	//设置可视区域的中心点，缩放级别zoom
			}
		}
		else {	//从店铺开始定位
			// The shop tab picks its view from which of the fix and the pin exist. With only the
			// fix, it centers on the fix. With only the pin, it centers on the pin. With both, it
			// fits a bounds around both with 50 px padding; with neither, nothing moves. Example:
			// fix (31.20, 121.40) and pin (31.25, 121.50) give corners (31.20, 121.40) and (31.25,
			// 121.50).
			if (mLocationCurrent != null && mLocationMarker == null) {
				//得到经纬度信息
				LatLng loc = new LatLng(mLocationCurrent.getLatitude(), mLocationCurrent.getLongitude());
				mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 17) );
			}
			else if (mLocationCurrent == null && mLocationMarker != null) {
				mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLocationMarker.getPosition(), 17) );
			}
			else if (mLocationCurrent != null && mLocationMarker != null) {
				LatLng loc = new LatLng(mLocationCurrent.getLatitude(), mLocationCurrent.getLongitude());				
				LatLngBounds bounds = LatLngBounds.builder()
					.include(mLocationMarker.getPosition())
					.include(loc)
					.build();
				mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
			}
		}
	}

	/** 选择从店铺开始定位 */
	private void selectTitleShop() {
		mLocateBySelf.setSelected(false);
		mLocateByShop.setSelected(true);	//选择了从店铺开始定位
		findViewById(R.id.bar_search).setVisibility(View.GONE);	//隐藏搜索的bar
		findViewById(R.id.bar_at_self).setVisibility(View.GONE);	//隐藏以我的位置为起点的bar
		findViewById(R.id.bar_at_shop).setVisibility(View.VISIBLE);	//显示从店铺开始定位
		// Re-frames the camera under the shop-tab rule, which also takes the device fix into
		// account.
		updateSelectedMap();
	}

	/** 按钮 选择用自己的位置开始地点搜索 */
	private void selectTitleSelf() {
		mLocateBySelf.setSelected(true);
		mLocateByShop.setSelected(false);
		findViewById(R.id.bar_search).setVisibility(View.VISIBLE);
		findViewById(R.id.bar_at_self).setVisibility(View.VISIBLE);
		findViewById(R.id.bar_at_shop).setVisibility(View.GONE);
		
		// Before the first good fix there is no search center, so no search runs. Otherwise the
		// list is cleared, and a fresh nearby search fills it again through onPoiSearched.
		if (mLocationForPoi != null) {
			mAdapterSelf.updatePoiResult(null);
			poiOnLocation(mLocationForPoi.getLatitude(), mLocationForPoi.getLongitude()); //根据经纬度搜索地址并显示列表
		}
		updateSelectedMap();
	}
	
	/* 选择一个城市 */
	private void selectCity(Gson_GlobalConfig.City city) {
		// Clearing the location means complete is refused until a location in the new city is
		// picked. The map is not redrawn here, so the old pin stays until another location is
		// chosen.
		mSelectedCity = city;	//选择城市
		mSelectedLocation = null;	//选择位置为空
		// The cast relies on setupViews installing the location adapter before any call here.
		LocationLocationListAdapter adapter = (LocationLocationListAdapter) mListViewLocation.getAdapter();
		adapter.setCity(city);	//adapter设置城市
	}

	/**
	 * A non-null location replaces the pin. A null one leaves the existing pin in place, but
	 * updateSelectedMap still re-frames the camera.
	 */
	private void selectLocation(Gson_GlobalConfig.Location location) {
		mSelectedLocation = location;
		updateSelectedMap();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Forwarded so the saved state can reach mMapView.onCreate when the activity is recreated.
		mMapView.onSaveInstanceState(outState);
	}

	/**
	 * 启动本界面选择位置 requestcode为200
	 * 
	 * @param context
	 * @param title
	 * @param city
	 * @param location
	 * @param longitude
	 * @param latitude
	 */
	public static void launchMeForLocation(Context context, String title, String city, String location, String longitude,
		String latitude) {
		// With a null context or title, the method returns without starting anything. The context
		// must be an Activity, because of the cast when starting.
		if (context == null || title == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(context, ActivityCarLocation.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", title);	//标题
		// Only non-null values are stored. setupViews treats a missing key as absent and leaves
		// the matching field at null or 0.0.
		if (city != null) {
			bundle.putString("city", city);	//城市
		}
		if (location != null) {
			bundle.putString("location", location);	//停车地点
		}
		if (longitude != null) {
			bundle.putString("longitude", longitude);	//经度
		}
		if (latitude != null) {
			bundle.putString("latitude", latitude);	//纬度
		}
		intent.putExtra("bundle_extra_activity", bundle);	//启动activity传参	
		// Set before starting so that onCreate of the new instance sees location mode.
		sRequestCode = REQUEST_CODE_LOCATION;
		((Activity) context).startActivityForResult(intent, sRequestCode);
	}

	/**
	 * Starts car-update mode with only a title. setupViews takes the initial selection from the
	 * saved car instead.
	 */
	public static void launchMeForMyCarUpdate(Context context, String title) {
		if (context == null || title == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(context, ActivityCarLocation.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", title);	//标题
		intent.putExtra("bundle_extra_activity", bundle);
		// Must be set before startActivity so that onCreate attaches the car observer.
		sRequestCode = REQUEST_CODE_MYCAR_UPDATE;
		((Activity) context).startActivity(intent);
	}
	
	/**
	 * 初始化界面与数据
	 * 
	 * @param savedInstanceState
	 */
	private void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_car_location);	//加载界面
		// The key matches the one the launch methods use. With no bundle, every init field keeps
		// its default.
		Bundle bundle = getIntent().getBundleExtra("bundle_extra_activity");	//获取传过来的参数
		//获取地点城市，经纬度等
		if (bundle != null) {
			mInitCity = bundle.getString("city");	//城市
			mInitLocation = bundle.getString("location");	//位置
			String longitude = bundle.getString("longitude");
			if (longitude != null) {
				// Double.parseDouble throws NumberFormatException on text that is not a number, so
				// callers must pass numeric strings.
				mInitLongitude = Double.parseDouble(longitude);	//地点的经度
			}
			String latitude = bundle.getString("latitude");
			if (latitude != null) {
				mInitLatitude = Double.parseDouble(latitude);
			}
			if (mInitLocation != null) {
				Utils.Log.d("ActivityCarLocation setupViews location:" + mInitLocation + ", longitude:"
					+ mInitLongitude + ", latitude:" + mInitLatitude);
			}
		}
		findViewById(R.id.title_back).setOnClickListener(this);	//退出
		findViewById(R.id.title_complete).setOnClickListener(this);	//完成
		mLocateByShop = findViewById(R.id.title_shop);
		mLocateByShop.setOnClickListener(this);	//从店铺定位
		mLocateBySelf = findViewById(R.id.title_self);	//自己定位
		mLocateBySelf.setOnClickListener(this);
		findViewById(R.id.view_search).setOnClickListener(this);
		mEditSearch = (EditText) findViewById(R.id.edit_search);
		mMapView = (MapView) findViewById(R.id.map);
		// Must run before initMap, because getMap needs a created view. It also restores any saved
		// map state.
		mMapView.onCreate(savedInstanceState);
		initMap();
		//自己定位　用户的定位位置
		mListViewSelf = (ListView) findViewById(R.id.listview);
		mListViewSelf.setEmptyView(findViewById(R.id.empty_view));
		// The self-location adapter attaches itself to its list and registers its own click
		// listener in the constructor.
		mAdapterSelf = new SelfLocationListAdapter(this, mListViewSelf);
		//从店铺定位 城市和位置
		mListViewCity = (ListView) findViewById(R.id.listview_city);
		// Each list adapter registers itself as its list's item-click listener.
		mListViewCity.setAdapter(new LocationCityListAdapter(this, mListViewCity, mItem_GlobalConfig));
		mListViewLocation = (ListView) findViewById(R.id.listview_location);
		mListViewLocation.setAdapter(new LocationLocationListAdapter(this, mListViewLocation, mItem_GlobalConfig));
		
		//car update
		//更新车辆信息时　定位选择
		if (sRequestCode == REQUEST_CODE_MYCAR_UPDATE) {
			Gson_MyCar mycar = mItem_MyCar.getMyCar();
			// A car with no data or no trust value opens on the shop tab. A trusted car also opens on that
			// tab with its saved city and location preselected. Otherwise the self-location tab is
			// used.
			if (mycar == null || mycar.trust == null) {
				selectTitleShop();	//店铺开始启动定位
			}
			else {
				if (mycar.isTrust()) {
					selectTitleShop();
					if (mycar.city != null) {
						// The saved city is looked up by name, and the saved location is searched
						// within that city. Both lists are then notified so their rows redraw with
						// the preselection highlighted.
						Gson_GlobalConfig.City city = mItem_GlobalConfig.findCity(mycar.city);
						selectCity(city);
						Gson_GlobalConfig.Location location = mItem_GlobalConfig.findLocation(mycar.location, city);
						selectLocation(location);
						LocationCityListAdapter cityAdapter = (LocationCityListAdapter) mListViewCity.getAdapter();
						cityAdapter.notifyDataSetChanged();
						LocationLocationListAdapter locationAdapter = (LocationLocationListAdapter) mListViewLocation.getAdapter();
						locationAdapter.notifyDataSetChanged();
					}
				}
				else {
					selectTitleSelf();
				}
			}
		}
	}

	/** 初始化mapview */
	private void initMap() {
		// The guard keeps the first setup if called again. Setting the location source makes the
		// map drive location through activate and deactivate below.
		if (mAMap == null) {
			mAMap = mMapView.getMap();	//获得AMap对象
			mAMap.setLocationSource(this);	//设置定位数据源监听
			mAMap.setMyLocationEnabled(true);	//设置我的位置可显示
			mAMap.getUiSettings().setMyLocationButtonEnabled(true);
			mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition camera) {
				}
				@Override
				public void onCameraChangeFinish(CameraPosition cameraPosition) {
					Utils.Log.d("ActivityCarLocation onCameraChangeFinish zoom level:" + cameraPosition.tilt);
				}
			});
		}
	}

	/**
	 * 弹出等待框
	 * 
	 * @param msg
	 */
	protected void popupProgress(String msg) {
		// The dialog is created once and reused. It cannot be cancelled, so the user waits until
		// an update callback dismisses it.
		if (mDialogProgress == null) {
			mDialogProgress = new ProgressDialog(this);
			mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialogProgress.setCancelable(false);
		}
		mDialogProgress.setMessage(msg);
		mDialogProgress.show();
	}
	
	/** 更新车辆信息 */
	private void updateMyCarLocation() {
		// Builds a new car record from the chosen fields. Trust is true when the shop tab was
		// active, and setupViews uses that on the next launch to reopen on the shop tab with the
		// saved place preselected.
		Gson_MyCar gson = new Gson_MyCar();
		gson.city = mChosenCity;
		gson.location = mChosenLocation;
		gson.longitude = mChosenLongitude;
		gson.latitude = mChosenLatitude;
		gson.setTrust(mLocateByShop.isSelected());	//地点是否由店铺选择
		gson.car_no = mItem_MyCar.getMyCarNo();
		Item_User user = (Item_User) mModel.getOrNewItem(IItem.ItemType.ITEM_USER);
		gson.owner_phone = user.getUserPhone();	//车主电话
		
		popupProgress(getString(R.string.msg_submitting_info));
		// The result arrives asynchronously in onMyCarUpdateOK or onMyCarUpdateFailed, and both
		// dismiss the dialog shown above.
		mItem_MyCar.updateMyCar(gson);
	}

	/** 退出并返回选择的结果 */
	private void sendLocationResult() {
		Intent data = new Intent();
		data.putExtra("city", mChosenCity);	//返回城市
		data.putExtra("location", mChosenLocation);
		// Coordinates go back as strings, in the same form launchMeForLocation accepts them.
		data.putExtra("longitude", String.valueOf(mChosenLongitude));
		data.putExtra("latitude", String.valueOf(mChosenLatitude));
		setResult(REQUEST_CODE_LOCATION, data);
		finish();
	}

	/** 监听按钮 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back:	//退出
				finish();
				break;
			case R.id.title_complete:	//完成 判断获取的值并返回结果值
				// City and location must both be set. Because picking a city clears the location,
				// pressing complete after choosing only a city shows this toast.
				if (mSelectedCity == null || mSelectedLocation == null) {
					Toast.makeText(this, R.string.msg_select_city_and_location, Toast.LENGTH_LONG).show();
					break;
				}
				mChosenCity = mSelectedCity.city;
				mChosenLocation = mSelectedLocation.location;
				mChosenLongitude = mSelectedLocation.longitude;
				mChosenLatitude = mSelectedLocation.latitude;
				
				//选择位置 并返回选择的参数
				if (sRequestCode == REQUEST_CODE_LOCATION) {
					sendLocationResult();
				}
				//更新车主信息
				else if (sRequestCode == REQUEST_CODE_MYCAR_UPDATE) {
					updateMyCarLocation();
				}
				break;
			case R.id.title_shop:	//从店铺开始
				selectTitleShop();
				break;
			case R.id.title_self:	//自己位置为起点
				selectTitleSelf();
				break;
			case R.id.view_search:	//搜索
				// 输入的关键字，搜索地点
				String keywords = mEditSearch.getText().toString().trim();
				// Input that is empty or only whitespace stops here, before any search is started.
				if (keywords.length() == 0) {
					Toast.makeText(this, "请输入关键字", Toast.LENGTH_SHORT).show();
					return;
				}
				poiOnSearchKeywords(keywords); //根据关键字搜索地址
				break;
		}
	}

	/** 从店铺选择 适配器 */
	class LocationCityListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private ArrayList<String> mCityList;
		private Context mContext;
		private ListView mListView;
		private Item_GlobalConfig mItem_GlobalConfig;
		private View mViewSelected;

		public LocationCityListAdapter(Context context, ListView listview, Item_GlobalConfig gc) {
			mContext = context;
			mListView = listview;
			mItem_GlobalConfig = gc;
			mListView.setOnItemClickListener(this);
			// The cast requires getAllCities to return an ArrayList. The list is read once, at
			// construction.
			mCityList = (ArrayList<String>) mItem_GlobalConfig.getAllCities();	//获取所有城市列表
		}

		@Override
		public int getCount() {
			return mCityList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCityList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			String city = mCityList.get(position);	//按照索引取城市
			if (item == null) {
				// Recycled rows are fully rebound, including their selection state, so a reused
				// view never keeps a stale highlight.
				item = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.location_list_item_city, null);
			}
			TextView textCity = (TextView) item.findViewById(R.id.city_title);
			textCity.setText(city);	//设置局部界面城市
			if (mSelectedCity == null || !mSelectedCity.city.equals(city)) {
				item.setBackgroundResource(R.drawable.item_bar_center);
				item.setSelected(false);
				item.findViewById(R.id.city_title).setSelected(false);
			}
			else {
				item.setSelected(true);
				item.findViewById(R.id.city_title).setSelected(true);
				item.setBackgroundResource(R.drawable.item_bar_center_pressed);
				mViewSelected = item;	//当前选中的
			}
			return item;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Utils.Log.d("ActivityCarLocation Adapter onItemClick position:" + position);
			if (mSelectedCity == null
				|| !mSelectedCity.city.equals(mItem_GlobalConfig.cityAt(position))) {
				// Moves the highlight from the previously selected row to the clicked one.
				// selectCity then swaps the location list to the new city.
				if (mViewSelected != null) {
					mViewSelected.setBackgroundResource(R.drawable.item_bar_center);
					mViewSelected.setSelected(false);
					mViewSelected.findViewById(R.id.city_title).setSelected(false);
				}
				view.setSelected(true);
				view.setBackgroundResource(R.drawable.item_bar_center_pressed);
				view.findViewById(R.id.city_title).setSelected(true);
				mViewSelected = view;
				//选择城市
				selectCity(mItem_GlobalConfig.cityAt(position));
			}
		}
	}

	/**
	 * Lists the locations of the city given by setCity; it shows nothing until a city is set.
	 */
	class LocationLocationListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private Context mContext;
		private ListView mListView;
		private Item_GlobalConfig mItem_GlobalConfig;
		private Gson_GlobalConfig.City mCity;
		private View mViewSelected;

		public LocationLocationListAdapter(Context context, ListView listview, Item_GlobalConfig gc) {
			mContext = context;
			mListView = listview;
			mItem_GlobalConfig = gc;
			mListView.setOnItemClickListener(this);
		}

		public void setCity(Gson_GlobalConfig.City city) {
			mCity = city;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The count is 0 while no city is set. This means getView, which reads mCity without a
			// check, runs only after setCity.
			return mCity == null ? 0 : mCity.location_list.size();
		}

		@Override
		public Object getItem(int position) {
			return mCity == null ? null : mCity.location_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			Gson_GlobalConfig.Location l = mCity.location_list.get(position);
			if (item == null) {
				item = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.location_list_item_location, null);
			}
			TextView locationTitle = (TextView) item.findViewById(R.id.location_title);
			locationTitle.setText(l.location);
			// Rows are highlighted by matching the location name against the outer selected
			// location.
			if (mSelectedLocation == null
				|| !mSelectedLocation.location.equals(l.location)) {
				item.setSelected(false);
				item.findViewById(R.id.location_selected).setVisibility(View.INVISIBLE);
			} else {
				item.setSelected(true);
				item.findViewById(R.id.location_selected).setVisibility(View.VISIBLE);
				mViewSelected = item;
			}
			return item;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Utils.Log.d("ActivityCarLocation LocationAdapter onItemClick position:" + position);
			if (mSelectedLocation == null
				|| !mSelectedLocation.location.equals(mCity.location_list.get(position))) {
				// Moves the check mark from the previous row to the clicked one. Selecting the
				// location then redraws the pin and camera.
				if (mViewSelected != null) {
					mViewSelected.setSelected(false);
					mViewSelected.findViewById(R.id.location_selected).setVisibility(View.INVISIBLE);
				}
				view.setSelected(true);
				view.findViewById(R.id.location_selected).setVisibility(View.VISIBLE);
				mViewSelected = view;
				// 选择地点
				selectLocation(mCity.location_list.get(position));
			}
		}
	}

	/** 自己位置为起点 适配器 */
	class SelfLocationListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private Context mContext;
		private ListView mListView;
		private View mViewSelected;
		private PoiItem mPoiSelected;
		private List<PoiItem> mPoiItemList;
		private Gson_GlobalConfig.City mCity;
		private Gson_GlobalConfig.Location mLocation;
		private PoiResult mPoiResult;
		
		
		public SelfLocationListAdapter(Context context, ListView listview) {
			mContext = context;
			mListView = listview;
			mListView.setAdapter(this);
			mListView.setOnItemClickListener(this);
			// The same two objects are reused on every click and assigned to mSelectedCity and
			// mSelectedLocation, so later clicks overwrite that shared selection in place.
			mCity = new Gson_GlobalConfig.City();
			mLocation = new Gson_GlobalConfig.Location();
		}
		
		/** 根据poiResult更新用户当前经纬度的位置信息 */
		public void updatePoiResult(PoiResult poiResult) {
			// Clears the selection, because rows from a new result set cannot match the old view.
			// Passing null empties the list.
			mPoiSelected = null;
			mViewSelected = null;
			mPoiResult = poiResult;
			mPoiItemList = poiResult == null ? null : mPoiResult.getPois();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mPoiItemList == null ? 0 : mPoiItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return mPoiItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			PoiItem poi = mPoiItemList.get(position);	//获得poi
			if (item == null) {
				item = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.location_list_item, null);
			}
			TextView text = (TextView) item.findViewById(R.id.location_title);	//设置地址的位置区　title
			// The title joins city, district and the place's string form. A click stores the same
			// text as the location name.
			text.setText(poi.getCityName() + poi.getAdName() + poi);
			TextView text1 = (TextView) item.findViewById(R.id.location_summary);	//设置地址　snippet
			text1.setText(poi.getSnippet());
			// Rows are highlighted by matching place id against the clicked place.
			if (mPoiSelected == null
				|| !mPoiSelected.getPoiId().equals(poi.getPoiId())) {
				item.setSelected(false);
				item.findViewById(R.id.location_selected).setVisibility(View.INVISIBLE);
			} else {
				item.setSelected(true);
				item.findViewById(R.id.location_selected).setVisibility(View.VISIBLE);
				mViewSelected = item;
			}
			return item;
		}
		
		/** item选择被按下 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Utils.Log.d("ActivityCarLocation self Adapter onItemClick position:" + position);
			if (mViewSelected != null) {
				mViewSelected.setSelected(false);
				mViewSelected.findViewById(R.id.location_selected).setVisibility(View.INVISIBLE);
			}
			view.setSelected(true);
			view.findViewById(R.id.location_selected).setVisibility(View.VISIBLE);
			mViewSelected = view;
			mPoiSelected = mPoiItemList.get(position);
			// City name, display text and coordinates are taken from the clicked place; the stored
			// coordinates are then used for the pin.
			mCity.city = mPoiSelected.getCityName();	//城市
			mLocation.location = mPoiSelected.getCityName() + mPoiSelected.getAdName() + mPoiSelected;		//具体地址
			mLocation.latitude = mPoiSelected.getLatLonPoint().getLatitude();
			mLocation.longitude = mPoiSelected.getLatLonPoint().getLongitude();
			mSelectedCity = mCity;
			mSelectedLocation = mLocation;
			//更新地图标记
			updateSelectedMap();
			
			Utils.Log.d("ActivityCarLocation onItemClick query:" + mPoiResult.getQuery());
			// A click re-runs a nearby search around the clicked place, replacing the list, only
			// after a keyword search (non-empty query string). Nearby searches use an empty
			// keyword, so clicking one of their results leaves the list as it is.
			if (mPoiResult.getQuery().getQueryString() != null && mPoiResult.getQuery().getQueryString().length() > 0) {
				poiOnLocation(mLocation.latitude, mLocation.longitude); //根据经纬度搜索地址并显示列表
			}
		}
	}

	/** 监听器 location变化 */
	@Override
	public void onLocationChanged(Location location){}

	/**
	 * These platform listener callbacks, and the onLocationChanged(Location) overload above, are
	 * required by the listener interface and do nothing. Fixes are handled in the AMapLocation
	 * overload.
	 */
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	/** 监听位置变化 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Fixes count only while the map has an active listener. Error code 0 marks a good fix;
		// any other code is only logged.
		if (mListener != null && aLocation != null) {
			if (aLocation.getAMapException().getErrorCode() == 0) {
				mListener.onLocationChanged(aLocation);
				mLocationCurrent = aLocation;
				if (mLocationForPoi == null) {
					mLocationForPoi = mLocationCurrent;
				}
				
				// On the shop tab, the fix's "desc" extra is appended to the label, and a missing
				// bundle gives an empty suffix. On the self tab, every good fix re-runs the nearby
				// search around mLocationForPoi, not around the new fix.
				if (mLocateByShop.isSelected()) {
					Bundle bundle = aLocation.getExtras();
					String desc = "";
					if (bundle != null) {
						desc = bundle.getString("desc");
					}
					((TextView) findViewById(R.id.text_mylocation)).setText(getString(R.string.mycar_location) + desc);
				}
				else {
					poiOnLocation(mLocationForPoi.getLatitude(), mLocationForPoi.getLongitude()); //根据经纬度搜索地址并显示列表
				}
				updateSelectedMap();
			}
			else {
				Utils.Log.e("ActivityCarLocation onLocationChanged errorCode:"
					+ aLocation.getAMapException().getErrorCode());	
			}
		}
	}

	/* 监听者接口调用 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		Utils.Log.d("ActivityCarLocation activate...");
		mListener = listener;
		if (aMapManager == null) {
			// One manager is created per activation. The comment below gives the distance interval
			// in meters, so 100000.0 means 100 km.
			aMapManager = LocationManagerProxy.getInstance(this);
			// 网络定位，参数依次为定位provider、时间间隔、距离间隔（米）、定位监听者
			aMapManager.requestLocationData("lbs", -1L, 100000.0F, this);
		}
	}

	@Override
	public void deactivate() {
		Utils.Log.d("ActivityCarLocation deactivate ...");
		// Dropping the listener makes onLocationChanged ignore late fixes. Nulling the manager
		// lets activate build a new one.
		mListener = null;
		if (aMapManager != null) {
			aMapManager.removeUpdates(this);
			aMapManager.destroy();
		}
		aMapManager = null;
	}
	
	@Override
	public void onMyCarTimeListOK() {
	}

	@Override
	public void onMyCarTimeListFailed(String reason) {
	}

	@Override
	public void onMyCarUpdateOK(boolean isAdd) {
		// updateMyCarLocation showed this dialog before sending the update, so it exists when this
		// callback runs.
		mDialogProgress.dismiss();
		Utils.Log.d("ActivityCarLocation onMyCarUpdateOk trust:" + mItem_MyCar.getMyCar().trust);
		Toast.makeText(ActivityCarLocation.this, R.string.msg_submit_info_ok, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onMyCarUpdateFailed(String reason) {
		mDialogProgress.dismiss();
		// The dialog is closed and the reason is shown. The activity stays open so the user can
		// choose again.
		Utils.ErrHandler.toastErrMsg(this, reason);
	}

	@Override
	public void onMyCarOrderBadgeOK(Gson_MyCarOrderBadge gson) {
	}

	@Override
	public void onMyCarOrderBadgeFailed(String reason) {
	}

	@Override
	public void onCoverUpdated() {
	}

	@Override
	public void onItemError(IItem item, AppConstants.ErrorNO err) {
		Utils.Log.d("ActivityCarLocation onItemError err:" + err);
		// Only errors from the car item show a popup; errors from any other item are only logged.
		if (item instanceof Item_MyCar) {
			Utils.ErrHandler.popupErrMsg(this, err);
		}
	}
	
	@Override
	public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int rCode) {
		Utils.Log.d("ActivityCarLocation onPoiItemDetailSearched");
	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		Utils.Log.d("ActivityCarLocation onPoiSearched rCode:" + rCode + ", result:" + result);
		// A non-zero rCode, or a missing result or query, is dropped without touching the list.
		if (rCode != 0 || result == null || result.getQuery() == null) {
			return;
		}
		
		Utils.Log.d("ActivityCarLocation onPoiSearched pois:" + result.getPois()
			+ " ,suggest:" + result.getSearchSuggestionKeywords());
		final PoiResult finalResult = result;	//最终的结果
		// The list and toast updates are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//result.getPois完全没有搜到
				if (finalResult.getPois() == null) {
					// With no place list, the empty view is detached and hidden, and the toast is
					// shown instead. Both search methods reattach it for the next search.
					mListViewSelf.setEmptyView(null);
					findViewById(R.id.empty_view).setVisibility(View.GONE);
					Toast.makeText(ActivityCarLocation.this, "没有您想要的结果！请输入 城市+地名 试试！", Toast.LENGTH_LONG).show();
				}
				// The adapter is updated even when no places were found, which leaves the list
				// with 0 rows.
				mAdapterSelf.updatePoiResult(finalResult);	//更新数据
			}
		});
	}
	
	/**
	 * 根据经纬度搜索地址并显示列表
	 */
	private void poiOnLocation(double latitude, double longitude) {
		// Nearby search: empty keyword, a fixed category and no city, returning up to 30 items
		// from the first page. It is limited to a 3000 m circle around the given point.
		String deepType = "餐饮";
		String mSearchCity = "";
		PoiSearch.Query query = new PoiSearch.Query("", deepType, mSearchCity);	//keyword类型　城市
		query.setPageSize(30);// 设置每页最多返回多少条poiitem
		query.setPageNum(0);// 设置查第一页
		query.setLimitDiscount(false);
		query.setLimitGroupbuy(false);
		// 初始化Poin查询对象
		LatLonPoint lp = new LatLonPoint(latitude, longitude);
		PoiSearch poiSearch = new PoiSearch(this, query);
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.setBound(new PoiSearch.SearchBound(lp, 3000, true));// 设置周边搜索的中心点以及区域			
		// Results arrive in onPoiSearched, which this activity handles as the registered listener.
		poiSearch.searchPOIAsyn();// 异步搜索
		// 加载数据显示空白
		mListViewSelf.setEmptyView(findViewById(R.id.empty_view));
	}

	/**
	 * 根据关键字搜索地址并显示列表
	 */
	private void poiOnSearchKeywords(String keywords) {
		// Keyword search with no category, no city and no bound, so it is not limited to the area
		// around the device. Its non-empty query string is what SelfLocationListAdapter checks
		// for.
		PoiSearch.Query query = new PoiSearch.Query(keywords, "", "");
		query.setPageSize(30);// 设置每页最多返回多少条poiitem
		query.setPageNum(0);// 设置查第一页
		query.setLimitDiscount(false);
		query.setLimitGroupbuy(false);
		PoiSearch mPoiSearch = new PoiSearch(ActivityCarLocation.this, query);
		mPoiSearch.setOnPoiSearchListener(this);
		// As with nearby search, results arrive in onPoiSearched and replace the self-location
		// list.
		mPoiSearch.searchPOIAsyn();// 异步搜索
		Utils.Log.d("ActivityCarLocation poiOnSearchKeywords keywords:" + keywords);
		// 加载数据显示空白
		mListViewSelf.setEmptyView(findViewById(R.id.empty_view));
	}
}
