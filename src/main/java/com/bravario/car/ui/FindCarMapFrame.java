/*
 * Shows an AMap 2D map inside a given layout, places a marker and a floating label view for the
 * chosen city's locations, and frames the camera around the user's first location fix together
 * with those markers. The constructor attaches this object as an observer of the shared
 * Item_CarList and sets up the map; the host must forward onResume, onPause, onDestroy and
 * onSaveInstanceState. setCityLocation rebuilds the markers. Tapping a label centers the camera on
 * it, notifies the OnMapListener and opens a popup listing the cars in the same Item_CarList,
 * which is refreshed when a car list result arrives.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravario.car.AppConstants;
import com.bravario.car.R;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_CarList;
import com.bravario.car.model.item.gson.Gson_CarList;
import com.bravario.car.model.item.gson.Gson_CarListCondition;
import com.bravario.car.model.item.gson.Gson_GlobalConfig;
import com.bravario.car.util.Utils;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;

public class FindCarMapFrame implements LocationSource, AMapLocationListener,
		Item_CarList.Item_CarListObserver {

	/**
	 * Called when the user taps a location label, with the Location that label was built from.
	 */
	public static interface OnMapListener {
		void onLocationChosen(Gson_GlobalConfig.Location location);
	}

	/**
	 * Binds the popup's rows to the shared Item_CarList; the constructor registers the adapter as
	 * both the list's adapter and its click listener, so callers need not keep a reference.
	 */
	class LocationCarsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private Context mContext;
		private ListView mListView;
		private Item_CarList mItem_CarList;

		public LocationCarsAdapter(Context context, ListView listview,
				Item_CarList item) {
			mContext = context;
			mListView = listview;
			mItem_CarList = item;

			mListView.setOnItemClickListener(this);
			mListView.setAdapter(this);
		}

		@Override
		public int getCount() {
			// Before the popup exists, and while it is showing, the full list size is reported;
			// once it is hidden the count is 0, so the notifyDataSetChanged in onDismiss empties
			// the list.
			return (null == mLocationCarsPopup || mLocationCarsPopup.isShowing()) ? mItem_CarList.size()
					: 0;
		}

		@Override
		public Object getItem(int position) {
			return mItem_CarList.carAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			Gson_CarList.CarListItem car = (Gson_CarList.CarListItem) getItem(position);

			// A recycled row is reused, and a new row is inflated only when convertView is null.
			if (null == item) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				item = (View) inflater.inflate(
						R.layout.find_car_map_location_car_list_item, null);
			}

			ImageView gearbox = (ImageView) item.findViewById(R.id.image_gearbox);
            // Only gear_box "2" shows the manual icon; null or any other value shows the automatic
            // icon.
            gearbox.setImageResource((car.gear_box != null && car.gear_box.equals("2")) ? R.drawable.ic_car_manual : R.drawable.ic_car_auto);

			TextView text = (TextView) item.findViewById(R.id.view_car_model);
			text.setText(new StringBuilder(String.valueOf(car.brand)).append(" ").append(car.model).toString());

			TextView priceText = (TextView) item.findViewById(R.id.view_car_price);
			// For example, a price_per_day of 200 is shown as "200元/天".
			priceText.setText(String.format("%d元/天", car.price_per_day));

			RatingBar ratingBar = (RatingBar) item.findViewById(R.id.ratingbarId);
			float[] ratings = Utils.Rating.parseOwnerRating(car.rating);

			// Only the first value returned by parseOwnerRating is shown on the rating bar.
			ratingBar.setRating(ratings[0]);

			return item;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Utils.Log.d("FindCarMapFrame Adapter onItemClick position:" + position);
			Gson_CarList.CarListItem car = (Gson_CarList.CarListItem) getItem(position);

			ActivityCarDetail.launchAt(mContext, car.car_no);
		}
	}

	/**
	 * Pairs a map Marker with a label View added on top of mLayout and the Location it stands for;
	 * positeView has to run again on every camera change to keep the label over its marker.
	 */
	class LocationMarker implements View.OnClickListener {
		public Marker mMarker;
		public View mView;
		public Gson_GlobalConfig.Location mLocation;

		public LocationMarker() {
		};

		public void positeView() {
			Point point = mAMap.getProjection().toScreenLocation(mMarker.getPosition());
			// With the marker anchored at bottom-center, this centers the label horizontally and
			// puts its bottom edge at the icon's top. For example, a point of (300,500), a 120x40
			// label and a 60 px icon give x=240 and y=400.
			int x = point.x - (mView.getWidth() >> 1);
			int y = point.y - ((BitmapDescriptor) mMarker.getIcons().get(0)).getHeight()
					- mView.getHeight();

			mView.setX(x);
			mView.setY(y);
		}

		public void setup() {
			mView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The camera is centered first, then the listener is told, and then the car popup
			// opens under this label.
			mAMap.animateCamera(CameraUpdateFactory.changeLatLng(mMarker
					.getPosition()));
			if (mOnMapListener != null) {
				mOnMapListener.onLocationChosen(mLocation);
			}

			popupLocationCars(this);
		}
	}

	private Context mContext;
	private AMap mAMap;
	private MapView mMapView;
	private View mLayout;

	private OnMapListener mOnMapListener;

	/**
	 * Markers currently on the map; setCityLocation removes and replaces them all.
	 */
	private ArrayList<LocationMarker> mLocationMarkerList = new ArrayList<LocationMarker>();

	/**
	 * Set by activate and cleared by deactivate; location fixes are forwarded to the map only
	 * while it is non-null.
	 */
	private LocationSource.OnLocationChangedListener mListener;

	/**
	 * Holds only the first successful fix and is not updated afterwards; camera framing waits
	 * until it is set.
	 */
	private LatLng mMyLocation;
	/**
	 * Non-null only while location updates are requested.
	 */
	private LocationManagerProxy aMapManager;

	private Gson_CarListCondition mGson_Condition;
	private Item_CarList mItem_CarList;

	private Gson_GlobalConfig.City mSelectedCity;
	private Gson_GlobalConfig.Location mSelectedLocation;

	/**
	 * The popup and its list are created on the first label tap and reused after that.
	 */
	private PopupWindow mLocationCarsPopup;
	private ListView mLocationCarsList;

	public FindCarMapFrame(Context context, View layout, Item_CarList item,
			Gson_CarListCondition condition) {
		mContext = context;
		mLayout = layout;
		mItem_CarList = item;
		mGson_Condition = condition;

		// Attaching here makes onCarListGot and onItemError arrive; onDestroy detaches again.
		mItem_CarList.attach(this);

		setupViews();
	}

	public void setOnMapListener(OnMapListener listener) {
		mOnMapListener = listener;
	}

	private void initMap() {
		// The guard makes the listeners get installed only once, even if setupViews runs again.
		if (null == mAMap) {
			mAMap = mMapView.getMap();

			mAMap.setLocationSource(this);// 设置定位监听
			mAMap.setMyLocationEnabled(true);
			mAMap.getUiSettings().setMyLocationButtonEnabled(true);

			mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

				@Override
				public void onCameraChangeFinish(CameraPosition cameraPosition) {
					Utils.Log.d("FindCarMapFrame onCameraChangeFinish zoom level:" + cameraPosition.tilt);
				}

				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					// Each label follows its marker while the map pans or zooms.
					for (LocationMarker lm : mLocationMarkerList) {
						lm.positeView();
					}
				}
			});
		}
	}

	public void setupViews() {
		mMapView = (com.amap.api.maps2d.MapView) mLayout
				.findViewById(R.id.map);
		// The map is created with no saved state.
		mMapView.onCreate(null);
		initMap();
	}

	public void onResume() {
		mMapView.onResume();
	}

	public void onPause() {
		mMapView.onPause();
		deactivate();
	}

	public void onDestroy() {
		// Location updates stop first, then the observer is detached and references are cleared,
		// and only then is the map destroyed.
		deactivate();
		mItem_CarList.detach(this);

		mListener = null;
		mOnMapListener = null;
		mContext = null;

		mMapView.onDestroy();
	}

	public void onSaveInstanceState(Bundle outState) {
		mMapView.onSaveInstanceState(outState);
	}

	private LocationMarker genLocationMarker(Gson_GlobalConfig.Location l) {
		LocationMarker lm = new LocationMarker();

		lm.mLocation = l;
		// The bottom-center of the icon sits at the location's coordinates, and its title is the
		// location name.
		lm.mMarker = mAMap.addMarker(new MarkerOptions()
			.anchor(0.5f, 1f)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_center))
			.position(new LatLng(l.latitude, l.longitude))
			.title(l.location));
		lm.mMarker.showInfoWindow();

		// The cast requires mContext to be an Activity, and the addView below requires mLayout to
		// be a ViewGroup.
		lm.mView = ((Activity)mContext).getLayoutInflater().inflate(
				R.layout.find_car_map_location_item, null);
		((TextView) lm.mView).setText(String.format(
				mContext.getString(R.string.findcar_map_shop), l.location));

		((ViewGroup) mLayout).addView(lm.mView);
		// Until the label has been laid out its width and height are 0, so this first placement
		// uses only the icon height; the next camera change places it again.
		lm.positeView();
		lm.setup();
		return lm;
	}

	private void moveCamera() {
		if (null != mMyLocation) {
			// The bounds hold the user's position and every current marker, and the camera
			// animates to them with 50 px of padding.
			LatLngBounds.Builder builder = LatLngBounds.builder();

			builder.include(mMyLocation);
			for (LocationMarker lm : mLocationMarkerList) {
				builder.include(lm.mMarker.getPosition());
			}

			LatLngBounds bounds = builder.build(); 
			mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
		}
	}

	public void setCityLocation(Gson_GlobalConfig.City city, Gson_GlobalConfig.Location location) {
		mSelectedCity = city;
		mSelectedLocation = location;

		// Old markers and their label views are removed before new ones are built; a null city
		// leaves the map with no markers.
		for (LocationMarker old : mLocationMarkerList) {
			old.mMarker.remove();
			((ViewGroup) mLayout).removeView(old.mView);
		}
		mLocationMarkerList.clear();

		if (null != mSelectedCity) {
			for (Gson_GlobalConfig.Location l : city.location_list) {
                // A null location marks every location of the city. Otherwise only the entry that
                // is the same object as the chosen one gets a marker. Each call replaces the
                // markers in mLocationMarkerList.
                if (null == mSelectedLocation || (mSelectedLocation == l)) {
                    LocationMarker lm = genLocationMarker(l);
                    mLocationMarkerList.add(lm);
                }
			}

			if (null != mMyLocation) {
				moveCamera();
			}
		}
	}

	/**
	 * These android.location.LocationListener callbacks do nothing; fixes arrive through the
	 * AMapLocation overload below.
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

	/**
	 * 定位结果回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		Utils.Log.d("FindCarMapFrame onLocationChanged loc:" + location);
		if (null != mListener && null != location) {
			// An error code of 0 means success. Every good fix moves the blue dot, but only the
			// first one stores mMyLocation and frames the camera.
			if (0 == location.getAMapException().getErrorCode()) {
				mListener.onLocationChanged(location);// 显示系统小蓝点

				if (null == mMyLocation) {
					mMyLocation = new LatLng(location.getLatitude(),
							location.getLongitude());
					moveCamera();
				}
			} else {
				Utils.Log.e("FindCarMapFrame onLocationChanged errorCode:" + location.getAMapException().getErrorCode());
			}
		}
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		Utils.Log.d("FindCarMapFrame activate...");
		mListener = listener;
		// The manager is created once per activation; deactivate resets it to null so that the
		// next activate requests updates again.
		if (null == aMapManager) {
			aMapManager = LocationManagerProxy.getInstance(mContext);

			// 参数依次为定位provider、时间间隔、距离间隔（米）、定位监听者
			aMapManager.requestLocationData("lbs", -1, 100000, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		Utils.Log.d("FindCarMapFrame deactivate ...");
		mListener = null;
		if (aMapManager != null) {
			// Updates are removed before the manager is destroyed.
			aMapManager.removeUpdates(this);
			aMapManager.destroy();
		}
		aMapManager = null;
	}

	@Override
	public void onItemError(IItem item, AppConstants.ErrorNO err) {
		Utils.Log.d("FindCarMapFrame onItemError err:" + err);
		Utils.ErrHandler.toastErrMsg(mContext, err);
	}

	@Override
	public void onCarListGot(int cursor) {
		Utils.Log.d("FindCarMapFrame onCarListGot cursor:" + cursor);
		mItem_CarList.couldLoadMore();

		// The popup list only exists after the first label tap; once it does, it is redrawn with
		// the new cars.
		if (null != mLocationCarsList) {
			((BaseAdapter)mLocationCarsList.getAdapter()).notifyDataSetChanged();
		}
	}

	private void popupLocationCars(LocationMarker lm) {
		if (null == mLocationCarsPopup) {
			mLocationCarsList = new ListView(mContext);
			mLocationCarsList.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			// The adapter attaches itself to the list and is later reached through getAdapter().
			new LocationCarsAdapter(mContext, mLocationCarsList, mItem_CarList);
			// While the popup is showing, the back key closes it instead of reaching the activity.
			mLocationCarsList.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& null != mLocationCarsPopup
							&& mLocationCarsPopup.isShowing()) {
						mLocationCarsPopup.dismiss();
						return true;
					}
					return false;
				}
			});

			// The focusable flag lets the list receive key events; the 5x5 size is replaced with
			// WRAP_CONTENT right away.
			mLocationCarsPopup = new PopupWindow(mLocationCarsList, 5, 5, true);
			mLocationCarsPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			mLocationCarsPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			mLocationCarsPopup.setOutsideTouchable(true);
			// The background drawable, together with setOutsideTouchable, lets a touch outside the
			// popup dismiss it.
			mLocationCarsPopup.setBackgroundDrawable(mContext.getResources()
					.getDrawable(R.drawable.map_popup_bg));

			// Redrawing after dismissal makes getCount return 0 while the popup is hidden.
			mLocationCarsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					((BaseAdapter)mLocationCarsList.getAdapter()).notifyDataSetChanged();
				}
			});

		}

		// Each label shows the same Item_CarList contents; lm only decides which view the popup is
		// anchored under.
		mLocationCarsPopup.showAsDropDown(lm.mView);
	}
}
