/*
 * Asks the server for the price of a car between two stores over a time window and service type.
 * The parsed reply is stored in mTimeSplitCar, and the result goes to the ActionListener under the
 * caller's operation string. Code 3 marks a connection failure, and code 4 a reply that did not
 * parse or had no positive price.
 */
package com.bravario.car.model.action.impl;

import com.bravario.car.model.action.TimeSplitCarAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.TimeSplitCarBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class TimeSplitCarActionImpl implements TimeSplitCarAction {
	private static final String TAG = "TimeSplitCarActionImpl";
	private HttpConnection mConn;
	private ActionListener mActionListener;
	/**
	 * Starts as an empty bean and is replaced by each reply's parse result, which can be null.
	 */
	private TimeSplitCarBean mTimeSplitCar;

	public TimeSplitCarActionImpl(HttpConnection conn,
			ActionListener actionListener) {
		this.mConn = conn;
		this.mActionListener = actionListener;
		mTimeSplitCar = new TimeSplitCarBean();
	}

	@Override
	public void attach(ActionListener actionListener) {
	}

	@Override
	public void detach(ActionListener actionListener) {
	}

	@Override
	public void queryTimeSplitCar(String store_from, String store_to,
			String time_from, String time_to, String service_type,
			final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("store_from", store_from);
		params.put("store_to", store_to);
		params.put("time_from", time_from);
		params.put("time_to", time_to);
		params.put("service_type", service_type);
		LogUtil.d(TAG, "queryTimeSplitCar params:" + params.toString());
		mConn.post(
				"http://www.carrental.example/api/TimingCar/freecarnum",
				params, new ConnListener() {
					@Override
					public void onSuccess(String response) {
						LogUtil.d(TAG, "queryTimeSplitCar response:" + response);
						Type type = new TypeToken<TimeSplitCarBean>() {
						}.getType();
						mTimeSplitCar = GsonUtil.fromJson(response, type);
						// The negated comparison fails a zero price, a negative price and NaN
						// alike, since NaN > 0.0 is false.
						if (mTimeSplitCar == null || !(mTimeSplitCar.price > 0.0)) {
							if (mActionListener != null) {
								mActionListener.onFailure(operation, 4, "");
							}
						} else {
							if (mActionListener != null) {
								mActionListener.onSuccess(operation);
							}
						}
					}

					@Override
					public void onFailure() {
						if (mActionListener != null) {
							mActionListener.onFailure(operation, 3, "");
						}
					}
				});
	}
}
