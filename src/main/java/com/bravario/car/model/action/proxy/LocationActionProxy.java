/*
 * Obtains the device position through the AMap location service and reports it to attached
 * listeners on the second handler. Construction posts Runnable_init to the worker, which loads the
 * last saved position or an empty LocationBean and then starts network-only updates. The first
 * error-free fix updates the shared bean, saves it, stops updates and reports success under the
 * stored operation. A fix with an error reports failure and leaves updates running.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.LocationAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.LocationBean;
import com.bravario.car.util.SharedPreferencesUtil;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

import java.util.ArrayList;
import java.util.List;

public class LocationActionProxy implements LocationAction, ActionListener, AMapLocationListener {
	private Handler mWorker;
	private Handler mHandler;
	private List<ActionListener> listeners;
	private Context mContext;
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Null until Runnable_init has run on the worker, so getLocation can return null right after
	 * construction. Afterwards the same object is updated in place.
	 */
	private LocationBean mCurrentLocation;
	/**
	 * Operation of the last startLocation call, used for every report until the next call.
	 */
	private String mOperation;

	
	public LocationActionProxy(Handler worker, Handler handler,
			Context context) {
		mWorker = worker;
		mHandler = handler;
		mContext = context;

		listeners = new ArrayList<ActionListener>();
		
		mWorker.post(new Runnable_init());
	}

	@Override
	public void attach(ActionListener actionListener) {
		if (actionListener != null) {
			listeners.add(actionListener);
		}
	}

	@Override
	public void detach(ActionListener actionListener) {
		if (actionListener != null && listeners.contains(actionListener)) {
			listeners.remove(actionListener);
		}
	}

	/* 启动定位 */
	@Override
	public void startLocation(final String operation) {
		mOperation = operation;
		// A new manager is fetched on each call because stopLocation drops the previous one.
		mLocationManagerProxy = LocationManagerProxy.getInstance(mContext);
		// 纯网络定位，间隔60秒，距离15米
		mLocationManagerProxy.requestLocationData(
				"lbs", 60 * 1000, 15, this);
		mLocationManagerProxy.setGpsEnable(false);
		
	}

	@Override
	public LocationBean getLocation() {
		return mCurrentLocation;
	}
	
	
	
	/**
	 * Not acted on: results arrive only through the AMapLocation overload, and the provider
	 * callbacks below are empty too.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Error code 0 marks a usable fix. Anything else, including a null fix, becomes failure
		// code 4 with an empty reason, which shows the generic failure text.
		if (amapLocation != null
				&& amapLocation.getAMapException().getErrorCode() == 0) {
			// 获取位置信息
			mCurrentLocation.latitude = amapLocation.getLatitude();
			mCurrentLocation.longitude = amapLocation.getLongitude();
			String city = amapLocation.getCity();
			// Only names longer than two characters have 市 removed, and replaceAll removes every
			// occurrence, not just a trailing one.
			if(city.length() > 2 && city.contains("市")){
				city = city.replaceAll("市", "");
			}
			mCurrentLocation.city = city;
			SharedPreferencesUtil.Location.setLocation(mContext, mCurrentLocation);


			// Stopping after the first good fix makes each start a one-shot request, so a later
			// position needs another startLocation.
			stopLocation();
			onSuccess(mOperation);
		} else {
			onFailure(mOperation, 4, "");
		}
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

	/* 停止定位 */
	private void stopLocation() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destory();
		}
		// Cleared so a later startLocation gets a new instance and a repeated stop does nothing.
		mLocationManagerProxy = null;
	}

	// 接口通知事件
	@Override
	public void onSuccess(final String operation) {
		// Listeners are called on mHandler's thread, and null entries are skipped.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActionListener l : listeners) {
					if (l != null) {
						l.onSuccess(operation);
					}
				}
			}
		});
	}

	@Override
	public void onFailure(final String operation, final int errCode,
			final String reason) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActionListener l : listeners) {
					if (l != null) {
						// Within this class failures are raised only with code 4, so an empty
						// reason is replaced by the generic failure text.
						String msg = reason;
						switch (errCode) {
						case 1:
							msg = mContext.getString(R.string.msg_err_params);
							break;
						case 2:
							msg = mContext.getString(R.string.msg_err_network);
							break;
						case 3:
							msg = mContext.getString(R.string.msg_err_time_out);
							break;
						case 4:
							if (TextUtils.isEmpty(msg)) {
								msg = mContext.getString(R.string.msg_err_fail);
							}
							break;
						}
						l.onFailure(operation, errCode, msg);
					}
				}
			}
		});
	}
	
	
//////////////////////////////////////////////////////////////////////////
class Runnable_init implements Runnable{
		@Override
		public void run() {
			// Runs on the worker thread; a saved position gives getLocation a value before the
			// first fix arrives.
			mCurrentLocation = SharedPreferencesUtil.Location.getLocation(mContext);
			if(null == mCurrentLocation){
				mCurrentLocation = new LocationBean();
			}
			
			// Fixed operation name under which the initial location is reported.
			startLocation("LocationAction_location");
		}
	}

}
