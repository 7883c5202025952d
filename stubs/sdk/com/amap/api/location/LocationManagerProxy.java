/*
 * A plain stand-in for the AMap location SDK so the app runs on this host. It answers a fixed test
 * position, the civic centre of Shenzhen, through the listener, later on the main looper, as the
 * location service would.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {

	static final double TEST_LATITUDE = 22.543099;
	static final double TEST_LONGITUDE = 114.057868;
	static final String TEST_CITY = "深圳市";
	static final String TEST_DESC = "广东省 深圳市 福田区 福中三路";

	private final Handler mHandler;
	private final Map<AMapLocationListener, Runnable> mPending = new HashMap<AMapLocationListener, Runnable>();

	private LocationManagerProxy(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * Sends one fix to the listener. The position never moves, so no later fix passes minDistance
	 * and none follows, whatever minTime says.
	 */
	public synchronized void requestLocationData(final String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		removeUpdates(listener);
		Runnable fix = new Runnable() {
			@Override
			public void run() {
				synchronized (LocationManagerProxy.this) {
					mPending.remove(listener);
				}
				listener.onLocationChanged(new AMapLocation(provider, TEST_LATITUDE, TEST_LONGITUDE,
						TEST_CITY, TEST_DESC));
			}
		};
		mPending.put(listener, fix);
		mHandler.post(fix);
	}

	/** The fixed position comes from the network provider alone; GPS would give the same. */
	public void setGpsEnable(boolean enable) {
	}

	public synchronized void removeUpdates(AMapLocationListener listener) {
		Runnable fix = mPending.remove(listener);
		if (fix != null) {
			mHandler.removeCallbacks(fix);
		}
	}

	public synchronized void destroy() {
		for (Runnable fix : mPending.values()) {
			mHandler.removeCallbacks(fix);
		}
		mPending.clear();
	}

	/** The SDK's older spelling of destroy. */
	public void destory() {
		destroy();
	}
}
