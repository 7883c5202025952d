/*
 * Submits a time-split rental order to the server and keeps the parsed reply for later reading.
 * TimeSplitOrderSubmit posts asynchronously, stores the result in mTimeSplitOrder, and tells the
 * ActionListener about success or failure with the caller's operation tag. getTimeSplitOrder
 * should be read only after that success callback.
 */
package com.bravario.car.model.action.impl;

import com.bravario.car.model.action.TimeSplitOrderAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.TimeSplitOrderBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * 根据用户选择时间段提交订单操作
 * 
 */
public class TimeSplitOrderActionImpl implements TimeSplitOrderAction {
	
	private static final String TAG = "TimeSplitOrderActionImpl";
	/**
	 * Starts as an empty bean; each submit reply replaces it, and it becomes null when the reply
	 * cannot be parsed.
	 */
	private TimeSplitOrderBean mTimeSplitOrder;
	private HttpConnection mConn;
	private ActionListener mActionListener;
	
	public TimeSplitOrderActionImpl(HttpConnection conn, ActionListener actionListener){
		this.mConn = conn;
		this.mActionListener = actionListener;
		this.mTimeSplitOrder = new TimeSplitOrderBean();
	}
	
	@Override
	public void attach(ActionListener actionListener) {
		
	}

	@Override
	public void detach(ActionListener actionListener) {
		
	}

	@Override
	public void TimeSplitOrderSubmit(String store_from, String store_to, String time_from, 
			String time_to, String service_type, int car_num, String renter,
			String token, final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("store_from", store_from);
		params.put("store_to", store_to);
		params.put("time_from", time_from);
		params.put("time_to", time_to);
		params.put("service_type", service_type);
		params.put("renter", renter);
		params.put("token", token);
		// All form values are strings, so the car count is converted.
		params.put("car_num", String.valueOf(car_num));
		params.put("ver_ind", "1"); //标识此接口的版本号
		// 日志中不输出token
		HashMap<String, String> logParams = new HashMap<String, String>(params);
		// Only the copy is masked, so params still carries the real token that is sent to the
		// server.
		logParams.put("token", "***");
		LogUtil.d(TAG, "TimeSplitOrderSubmit params:" + logParams.toString());
		mConn.post("http://www.carshare.example/carshare/TimingCar/submit", params, new ConnListener() {
			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "TimeSplitOrderSubmit response:" + response);
				Type dataType = new TypeToken<TimeSplitOrderBean>(){}.getType();
				mTimeSplitOrder = (TimeSplitOrderBean) GsonUtil.fromJson(response, dataType);
				// Any parseable reply counts as success here, with no field check unlike the city
				// lookup; a null parse gives failure code 4 and a transport error gives code 3.
				if(mTimeSplitOrder != null) {
					if(mActionListener != null) {
						// The operation tag is echoed back so the listener can match this callback
						// to its submit call.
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
	public TimeSplitOrderBean getTimeSplitOrder() {
		return mTimeSplitOrder;
	}

}
