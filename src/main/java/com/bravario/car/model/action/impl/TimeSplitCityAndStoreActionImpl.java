/*
 * Loads from the server the cities and pick-up/return stores available for time-split rentals,
 * keeps the parsed reply in one shared bean, and answers lookups against it. getCityAndStore and
 * getStoreInfo post asynchronously, each overwrites the same bean, and each then signals the
 * ActionListener with the caller's operation tag. The lookup methods only read that bean, so
 * callers should wait for onSuccess before using them. Whichever request finished last decides
 * what the lookups see.
 */
package com.bravario.car.model.action.impl;

import android.text.TextUtils;

import com.bravario.car.model.action.TimeSplitCityAndStoreAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.StoreBean;
import com.bravario.car.model.bean.TimeSplitCityStoreBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 根据用户选择时间段对城市及取还车地点的操作
 * 
 */
public class TimeSplitCityAndStoreActionImpl implements TimeSplitCityAndStoreAction {
	
	private static final String TAG = "TimeSplitCityAndStoreActionImpl";
	/**
	 * Holds the most recent parsed reply; it starts as an empty bean and becomes null if a later
	 * reply cannot be parsed.
	 */
	private TimeSplitCityStoreBean mTimeSplitCityStore;
	private HttpConnection mConn;
	private ActionListener mActionListener;
	
	public TimeSplitCityAndStoreActionImpl(HttpConnection conn, ActionListener actionListener){
		this.mConn = conn;
		this.mActionListener = actionListener;
		this.mTimeSplitCityStore = new TimeSplitCityStoreBean();
	}
	
	@Override
	public void attach(ActionListener actionListener) {
		
	}

	@Override
	public void detach(ActionListener actionListener) {
		
	}

	@Override
	public void getCityAndStore(String city, final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("city_from", city);
		LogUtil.d(TAG, "getCityAndStore params:" + params.toString());
		mConn.post("http://www.carshare.example/carshare/TimingCar/allopatrylist", params, new ConnListener() {
			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "getCityAndStore response:" + response);
				Type dataType = new TypeToken<TimeSplitCityStoreBean>(){}.getType();
				// The shared bean is replaced even when parsing yields null, so a bad reply clears
				// the data from any earlier request.
				mTimeSplitCityStore = (TimeSplitCityStoreBean) GsonUtil.fromJson(response, dataType);
				// A reply counts as success only if it parsed and carries avail_city_list;
				// otherwise failure code 4 is reported, while a transport error below reports code
				// 3.
				if(mTimeSplitCityStore != null && mTimeSplitCityStore.avail_city_list != null) {
					if(mActionListener != null) {
						// The operation string is passed back unchanged so one listener can tell
						// which request finished.
						mActionListener.onSuccess(operation);
					}
				}else {
					if(mActionListener != null) {
						mActionListener.onFailure(operation, 4, "");
					}
				}
				
			}
			
			@Override
			public void onFailure() {
				if(mActionListener != null) {
					mActionListener.onFailure(operation, 3, "");
				}
			}
			
		});
	}

	@Override
	public void getStoreInfo(String city, String time, String serviceType, final String operation) {
		// Follows the same flow as getCityAndStore but also sends the chosen start time and
		// service type; its reply must also include avail_city_list to count as success.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("city_from", city);
		params.put("time_from", time);
		params.put("service_type", serviceType);
		LogUtil.d(TAG, "getStoreInfo params:" + params.toString());
		mConn.post("http://www.carshare.example/carshare/TimingCar/timinginfo", params, new ConnListener() {
			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "getStoreInfo response:" + response);
				Type dataType = new TypeToken<TimeSplitCityStoreBean>(){}.getType();
				mTimeSplitCityStore = (TimeSplitCityStoreBean) GsonUtil.fromJson(response, dataType);
				if(mTimeSplitCityStore != null && mTimeSplitCityStore.avail_city_list != null) {
					if(mActionListener != null) {
						mActionListener.onSuccess(operation);
					}
				}else {
					if(mActionListener != null) {
						mActionListener.onFailure(operation, 4, "");
					}
				}
			}
			@Override
			public void onFailure() {
				if(mActionListener != null) {
					mActionListener.onFailure(operation, 3, "");
				}
			}
			
		});
	}

	@Override
	public TimeSplitCityStoreBean getTimeSplitCityStore() {
		return mTimeSplitCityStore;
	}

	@Override
	public TimeSplitCityStoreBean.CityAndStore getCity(String city) {
		// Returns the first entry whose city equals the argument, or null when none matches.
		if(mTimeSplitCityStore != null) {
			int cityCount = mTimeSplitCityStore.avail_city_list.size();
			for(int i = 0; i < cityCount; i++) {
				if(mTimeSplitCityStore.avail_city_list.get(i).city.equals(city)) {
					return mTimeSplitCityStore.avail_city_list.get(i);
				}
			}
		}
		return null;
	}

	@Override
	public List<String> getCityStrs() {
		// Keeps first-seen order and drops repeats, so a city listed in several entries appears
		// once; with no data the list is empty.
		List<String> cityStrs = new ArrayList<String>();
		if(mTimeSplitCityStore != null && mTimeSplitCityStore.avail_city_list != null) {
			for(TimeSplitCityStoreBean.CityAndStore city : mTimeSplitCityStore.avail_city_list) {
				if(!cityStrs.contains(city.city)) {
					cityStrs.add(city.city);
				}
			}
		}
		return cityStrs;
	}
	
	@Override
	public List<StoreBean> getStores(String city) {
		// Joins the store_list of every entry for this city, so stores from repeated entries are
		// all included; a null city gives an empty list.
		List<StoreBean> stores = new ArrayList<StoreBean>();
		if(city != null && mTimeSplitCityStore != null && mTimeSplitCityStore.avail_city_list != null) {
			for(TimeSplitCityStoreBean.CityAndStore item : mTimeSplitCityStore.avail_city_list) {
				if(city.equals(item.city)) {
					stores.addAll(item.store_list);
				}
			}
		}
		return stores;
	}

	@Override
	public StoreBean getStore(String store) {
		// Searches store_cars_list, not the per-city lists, and matches on the store name; an
		// empty or null name returns null without scanning.
		if(!TextUtils.isEmpty(store)) {
			for(StoreBean storeItem : mTimeSplitCityStore.store_cars_list) {
				if(store.equals(storeItem.getStore())) {
					return storeItem;
				}
			}
		}
		return null;
	}

	@Override
	public int getStoreOpenHour() {
		// open_from is read as HH:mm text, so with "08:30" the first two characters give 8; a
		// missing value or one shorter than five characters falls back to 0.
		String hour = "0";
		if(mTimeSplitCityStore != null && mTimeSplitCityStore.open_from != null && 
		   mTimeSplitCityStore.open_from.length() >= 5) {
			hour = mTimeSplitCityStore.open_from.substring(0, 2);
		}
		return Utils.stringToInt(hour, 0);
	}

	@Override
	public int getStoreOpenMinute() {
		String minute = "0";
		if(mTimeSplitCityStore != null && mTimeSplitCityStore.open_from != null && 
		   mTimeSplitCityStore.open_from.length() >= 5) {
			// Characters at positions 3 and 4 are the minutes, so "08:30" yields 30.
			minute = mTimeSplitCityStore.open_from.substring(3, 5);
		}
		return Utils.stringToInt(minute, 0);
	}

	@Override
	public int getStoreCloseHour() {
		// Uses the same parsing as the opening hour but on open_to; for "20:00" it returns 20.
		String hour = "0";
		if(mTimeSplitCityStore != null && mTimeSplitCityStore.open_to != null && 
		   mTimeSplitCityStore.open_to.length() >= 5) {
			hour = mTimeSplitCityStore.open_to.substring(0, 2);
		}
		return Utils.stringToInt(hour, 0);
	}

	@Override
	public int getStoreCloseMinute() {
		String minute = "0";
		if(mTimeSplitCityStore != null && mTimeSplitCityStore.open_to != null && 
		   mTimeSplitCityStore.open_to.length() >= 5) {
			// For "20:45" this yields 45; a missing or short value gives 0.
			minute = mTimeSplitCityStore.open_to.substring(3, 5);
		}
		return Utils.stringToInt(minute, 0);
	}
	

}
