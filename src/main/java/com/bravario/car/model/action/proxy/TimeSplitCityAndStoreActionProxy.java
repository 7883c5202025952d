/*
 * Exposes city and store lookups with the same split as the other action proxies. The two fetch
 * calls, getCityAndStore and getStoreInfo, post Runnables to the worker handler and return at
 * once. The getters call the impl directly on the caller's thread, so they return whatever the
 * impl holds at that moment, regardless of any fetch still pending on the worker. The impl holds
 * this proxy as its listener; its completion callbacks are reposted to the delivery handler and
 * broadcast to attached listeners.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.TimeSplitCityAndStoreAction;
import com.bravario.car.model.action.impl.TimeSplitCityAndStoreActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.StoreBean;
import com.bravario.car.model.bean.TimeSplitCityStoreBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.List;

public class TimeSplitCityAndStoreActionProxy implements TimeSplitCityAndStoreAction, ActionListener {
	private Handler mWorker, mHandler;
	private Context mContext;
	private TimeSplitCityAndStoreActionImpl mImpl;
	private List <ActionListener> listeners;
	
	public TimeSplitCityAndStoreActionProxy(Handler worker, Handler handler, Context context, HttpConnection conn) {
		mWorker = worker;
		mHandler = handler;
		mContext = context;
		// The impl receives this proxy as listener, which routes its results through
		// onSuccess/onFailure here.
		mImpl = new TimeSplitCityAndStoreActionImpl(conn, this);
		listeners = new ArrayList <ActionListener>();
	}
	
	@Override
	public void attach(ActionListener actionListener) {
		if (actionListener != null) {
			listeners.add(actionListener);
		}
	}
	
	@Override
	public void detach(ActionListener actionListener) {
		// remove(Object) drops only the first match, so a listener attached twice needs two
		// detaches.
		if (actionListener != null && listeners.contains(actionListener)) {
			listeners.remove(actionListener);
		}
	}

	@Override
	public void getCityAndStore(String city, String operation) {
		// Arguments are captured into the Runnable; the request itself runs later on the worker's
		// looper.
		mWorker.post(new Runnable_getCityAndStore(city, operation));
	}
	
	class Runnable_getCityAndStore implements Runnable {
		private String operation;
		private String city;
		public Runnable_getCityAndStore(String city, String operation) {
			this.city = city;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.getCityAndStore(city, operation);
		}
	}

	@Override
	public void getStoreInfo(String city, String time, String serviceType, String operation) {
		// Unlike the getters below, this call only queues work; nothing reaches the impl until the
		// worker runs the Runnable.
		mWorker.post(new Runnable_getStoreInfo(city, time, serviceType, operation));
	}
	
	class Runnable_getStoreInfo implements Runnable {
		private String city, time, serviceType;
		private String operation;
		public Runnable_getStoreInfo(String city, String time, String serviceType, String operation) {
			this.city = city;
			this.time = time;
			this.serviceType = serviceType;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.getStoreInfo(city, time, serviceType, operation);
		}
	}
	
	@Override
	public TimeSplitCityStoreBean getTimeSplitCityStore() {
		// This and the getters below delegate synchronously on the calling thread, with no posting
		// to either handler.
		return mImpl.getTimeSplitCityStore();
	}

	@Override
	public TimeSplitCityStoreBean.CityAndStore getCity(String cityName) {
		return mImpl.getCity(cityName);
	}

	@Override
	public List<String> getCityStrs() {
		return mImpl.getCityStrs();
	}

	@Override
	public List<StoreBean> getStores(String city) {
		return mImpl.getStores(city);
	}

	@Override
	public StoreBean getStore(String storeName) {
		return mImpl.getStore(storeName);
	}

	@Override
	public int getStoreOpenHour() {
		return mImpl.getStoreOpenHour();
	}

	@Override
	public int getStoreOpenMinute() {
		return mImpl.getStoreOpenMinute();
	}

	@Override
	public int getStoreCloseHour() {
		return mImpl.getStoreCloseHour();
	}

	@Override
	public int getStoreCloseMinute() {
		return mImpl.getStoreCloseMinute();
	}

	@Override
	public void onSuccess(final String operation) {
		// Each callback is reposted so listeners run on the delivery handler's thread, not on the
		// thread where the impl reported.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActionListener listener : listeners) {
					if (listener != null) {
						listener.onSuccess(operation);
					}
				}
			}
		});
	}

	@Override
	public void onFailure(final String operation, final int errCode, final String reason) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActionListener listener : listeners) {
					if (listener != null) {
						// Codes outside 1 to 4 leave the incoming reason untouched, e.g. errCode 0
						// passes reason through as is.
						String reasonStr = reason;
						// 1: params, 2: network, 3: time out, 4: request failed
						switch (errCode) {
						case 1:
							reasonStr = mContext.getString(R.string.msg_err_params);
							break;
						case 2:
							reasonStr = mContext.getString(R.string.msg_err_network);
							break;
						case 3:
							reasonStr = mContext.getString(R.string.msg_err_time_out);
							break;
						// Only code 4 can keep a non-empty supplied reason; codes 1 to 3 always
						// replace it with fixed localized text.
						case 4:
							if (TextUtils.isEmpty(reasonStr)) {
								reasonStr = mContext.getString(R.string.msg_err_fail);
							}
							break;
						}
						
						listener.onFailure(operation, errCode, reasonStr);
					}
				}
			}
		});
	}

}
