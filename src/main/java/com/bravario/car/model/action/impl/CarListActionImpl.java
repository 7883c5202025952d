/*
 * Fetches car listings page by page using a filter held in a CarListConditionBean, and gives
 * indexed access across all pages loaded so far. listCars turns the filter into form fields plus a
 * JSON searchlist and posts them through the shared HttpConnection. On a usable reply it stores
 * the page in mCars, and carAt, size and couldLoadMore then read those pages as one flat list. The
 * condition is read at request time, so it must be set before listCars runs. getConditionCopied
 * lets a caller edit a duplicate without touching the live filter.
 */
package com.bravario.car.model.action.impl;

import com.bravario.car.model.action.CarListAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CarListBean;
import com.bravario.car.model.bean.CarListConditionBean;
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

public class CarListActionImpl implements CarListAction {
	
	private static final String TAG = "CarListActionImpl";
	private HttpConnection mConn;
	private ActionListener mActionListener;
	/**
	 * Starts as an empty bean and is read without null checks by listCars and getConditionCopied,
	 * so setCondition must never be given null.
	 */
	private CarListConditionBean mCarListCondition;
	/**
	 * One entry per page in arrival order; only replies with a non-null car_list are added.
	 */
	private List<CarListBean> mCars;
	
	public CarListActionImpl(HttpConnection conn, ActionListener im) {
		mConn = conn;
		mActionListener = im;
		mCarListCondition = new CarListConditionBean();
		mCars = new ArrayList<CarListBean>();
	}

	@Override
	public CarListConditionBean getCondition() {
		return mCarListCondition;
	}

	@Override
	public void setCondition(CarListConditionBean condition) {
	    mCarListCondition = condition;
	}

	@Override
	public void loadRefresh() {
		
	}

	@Override
	public void loadMore() {
		
	}

	@Override
	public void listCars(String serviceType, String operation) {
		
	}

	@Override
	public void attach(ActionListener l) {
		
	}

	@Override
	public void detach(ActionListener l) {
		
	}

	@Override
	public CarListBean.CarListItem carAt(int position) {
	    // Walks the pages, subtracting each page's size until the position falls inside one: with
	    // pages of 10 and 10, position 13 skips the first page and returns item 3 of the second. A
	    // position at or past size() returns null.
	    for (CarListBean carlist: mCars) {
	        if (position < carlist.car_list.size())
	            return carlist.car_list.get(position);
	        position -= carlist.car_list.size();
	    }
		return null;
	}

	@Override
	public boolean couldLoadMore() {
	    // Depends only on the newest page's car_remaining; with no pages loaded it returns false.
	    if (mCars != null && mCars.size() > 0) {
	        CarListBean last = mCars.get(mCars.size() - 1);
	        return last.car_remaining > 0;
	    }
		return false;
	}
	
	@Override
	public int size() {
	    // Counts cars over all pages, so pages of 10 and 4 give 14.
	    int count = 0;
	    for (CarListBean carlist : mCars) {
	        count += carlist.car_list.size();
	    }
		return count;
	}

    public void listCars(String serviceType, final int cursor,
            final String operation, final ActionListener actionListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("city", mCarListCondition.city);
        // The one store value is sent as both the pickup and the return store.
        params.put("store_from", mCarListCondition.store);
        params.put("store_to", mCarListCondition.store);
        params.put("cursor", String.valueOf(cursor));
        // Each listing request also carries the device IMEI.
        params.put("imei", Utils.IMEI.getIMEI());
        params.put("service_type", serviceType);
        params.put("sort_item", mCarListCondition.getOrderValue());
        params.put("latitude", String.valueOf(mCarListCondition.latitude));
        params.put("longitude", String.valueOf(mCarListCondition.longitude));
        // Filters that are unset, meaning zero or null, are left out of this map, so the server
        // sees only the chosen ones; the map is sent as JSON in the searchlist field.
        HashMap<String, String> conditionParams = new HashMap<String, String>();
        // A price_from of zero or below is sent as 1, so this map always holds at least one entry
        // and searchlist is always sent.
        if (mCarListCondition.price_from > 0)
            conditionParams.put("price_from", String.valueOf(mCarListCondition.price_from));
        else
            conditionParams.put("price_from", "1");
        if (mCarListCondition.price_to > 0)
            conditionParams.put("price_to", String.valueOf(mCarListCondition.price_to));
        if (mCarListCondition.location_by_level > 0)
            conditionParams.put("distance", mCarListCondition.getDistanceValue());
        if (mCarListCondition.gear_box_index > 0)
            conditionParams.put("gear_box", mCarListCondition.getGearBoxValue());
        if (mCarListCondition.rent_period_index > 0)
            conditionParams.put("long_rent_config", mCarListCondition.getRentPeriodValue());
        if (mCarListCondition.optional_value > 0)
            conditionParams.put("config", mCarListCondition.getConfigValue());
        if (mCarListCondition.car_level_value > 0)
            conditionParams.put("level", mCarListCondition.getCarLevelValue());
        if (mCarListCondition.brand != null)
            conditionParams.put("brand", mCarListCondition.brand);
        if (mCarListCondition.volume_index > 0)
            conditionParams.put("volume", mCarListCondition.getVolumeValue());
        if (mCarListCondition.carriable_index > 0)
            conditionParams
                    .put("carriable", mCarListCondition.getCarriableValue());
        if (conditionParams.size() > 0) {
            String searchValue = Utils.hashMapToJson(conditionParams);
            params.put("searchlist", searchValue);
        }
        // Pickup and return times are sent only when set, as the raw strings in get_time and
        // back_time.
        if (mCarListCondition.get_time != null) {
            params.put("time_from", mCarListCondition.get_time);
        }
        if (mCarListCondition.back_time != null) {
            params.put("time_to", mCarListCondition.back_time);
        }

        LogUtil.d(TAG, "ListCars params:" + params.toString());

        mConn.post("http://www.carrental.example/carrental/Car/carlist", params,
                new ConnListener() {

                    @Override
                    public void onSuccess(String response) {
                        LogUtil.d(TAG, "ListCars response:" + response);
                        Type type = new TypeToken<CarListBean>() {
                        }.getType();
                        CarListBean carList = (CarListBean) GsonUtil.fromJson(
                                response, type);
                        if (carList != null && carList.car_list != null) {
                            // A cursor of 1 or less replaces all loaded pages; any higher cursor
                            // appends, so loading page 2 after page 1 makes size() equal to both
                            // pages' cars together.
                            if (cursor <= 1)
                                mCars.clear();
                            mCars.add(carList);
                            // Results go to the listener passed in, not to mActionListener.
                            if (actionListener != null)
                                actionListener.onSuccess(operation);
                        } else {
                            if (actionListener != null)
                                actionListener.onFailure(operation,
                                        4, "");
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (actionListener != null)
                            actionListener.onFailure(operation,
                                    3, "");
                    }
                });
    }

    @Override
    public CarListConditionBean getConditionCopied() {
        // Builds a new bean and copies each listed field one by one; a field added to
        // CarListConditionBean but not listed here keeps its default value in the copy.
        CarListConditionBean condition = new CarListConditionBean();
        condition.store = mCarListCondition.store;
        condition.get_time = mCarListCondition.get_time;
        condition.get_year = mCarListCondition.get_year;
        condition.get_month = mCarListCondition.get_month;
        condition.get_day = mCarListCondition.get_day;
        condition.get_hour = mCarListCondition.get_hour;
        condition.get_minute = mCarListCondition.get_minute;
        condition.back_time = mCarListCondition.back_time;
        condition.back_year = mCarListCondition.back_year;
        condition.back_month = mCarListCondition.back_month;
        condition.back_day = mCarListCondition.back_day;
        condition.back_hour = mCarListCondition.back_hour;
        condition.back_minute = mCarListCondition.back_minute;
        condition.price = mCarListCondition.price;
        condition.price_from = mCarListCondition.price_from;
        condition.price_to = mCarListCondition.price_to;
        condition.price_by_define = mCarListCondition.price_by_define;
        condition.price_by_range_level = mCarListCondition.price_by_range_level;
        condition.city = mCarListCondition.city;
        condition.latitude = mCarListCondition.latitude;
        condition.longitude = mCarListCondition.longitude;
        condition.location = mCarListCondition.location;
        condition.location_by_level = mCarListCondition.location_by_level;
        condition.mileage = mCarListCondition.mileage;
        condition.order_by_level = mCarListCondition.order_by_level;
        condition.rating_by_level = mCarListCondition.rating_by_level;
        condition.gear_box = mCarListCondition.gear_box;
        condition.gear_box_index = mCarListCondition.gear_box_index;
        condition.rent_period_index = mCarListCondition.rent_period_index;
        condition.car_level = mCarListCondition.car_level;
        condition.car_level_value = mCarListCondition.car_level_value;
        condition.brand = mCarListCondition.brand;
        condition.model = mCarListCondition.model;
        condition.volume = mCarListCondition.volume;
        condition.volume_index = mCarListCondition.volume_index;
        condition.carriable = mCarListCondition.carriable;
        condition.carriable_index = mCarListCondition.carriable_index;
        condition.optional = mCarListCondition.optional;
        condition.optional_value = mCarListCondition.optional_value;
        return condition;
    }

    @Override
    public List<CarListBean> getmCarLists() {
        // Returns the live page list, which replies that arrive later change in place.
        return mCars;
    }

}
