/*
 * Fetches a user's free-parking details and submits a free-parking booking over HttpConnection,
 * reporting each outcome to the ActionListener with the caller's operation string.
 * getParkInfo(phone, operation) stores the parsed reply in mParkInfo, which the no-argument
 * getParkInfo then returns. freeparkCar sends the booking fields and leaves that stored value as
 * it was. Code 3 signals a connection failure, code 4 an unparseable or rejected reply.
 */
package com.bravario.car.model.action.impl;

import com.bravario.car.model.action.ParkAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.FreeParkInfoBean;
import com.bravario.car.model.bean.ResultBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class ParkActionImpl implements ParkAction {
	private static final String TAG = "ParkActionImpl";
	private HttpConnection mConn;
	private ActionListener mActionListener;
	/**
	 * Holds the last parsed park-info reply: null before any fetch, and null again after a reply
	 * that fails to parse.
	 */
	public FreeParkInfoBean mParkInfo;

	public ParkActionImpl(HttpConnection conn, ActionListener actionListener) {
		this.mConn = conn;
		this.mActionListener = actionListener;
	}

	@Override
	public void attach(ActionListener actionListener) {
	}

	@Override
	public void detach(ActionListener actionListener) {
	}

	@Override
	public void getParkInfo(String phone, final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		LogUtil.d(TAG, "getParkInfo params:" + params.toString());
		mConn.post("http://www.carrental.example/api/Car/parkinfo", params,
				new ConnListener() {
					@Override
					public void onSuccess(String response) {
						LogUtil.d(TAG, "getParkInfo response:" + response);
						Type type = new TypeToken<FreeParkInfoBean>() {
						}.getType();
						mParkInfo = GsonUtil.fromJson(response, type);
						// A reply without car_no counts as failure, yet mParkInfo still keeps the
						// parsed object, so getParkInfo() returns it.
						if (mParkInfo == null || mParkInfo.car_no == null) {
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

	@Override
	public void freeparkCar(FreeParkInfoBean freeParkInfoBean,
			final String operation) {
		// Every field is read from freeParkInfoBean, so it must be non-null; null fields go into
		// the map as they are.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", freeParkInfoBean.phone);
		params.put("car_no", freeParkInfoBean.car_no);
		params.put("time_from", freeParkInfoBean.time_from);
		params.put("time_to", freeParkInfoBean.time_to);
		params.put("store", freeParkInfoBean.store);
		params.put("name", freeParkInfoBean.name);
		params.put("flight_no", freeParkInfoBean.flight_no);
		params.put("brand", freeParkInfoBean.brand);
		params.put("model", freeParkInfoBean.model);
		LogUtil.d(TAG, "freeparkCar params:" + params.toString());
		mConn.post("http://www.carrental.example/api/Car/freepark", params, new ConnListener() {
			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "freeparkCar response:" + response);
				Type type = new TypeToken<ResultBean>(){}.getType();
				ResultBean result = GsonUtil.fromJson(response, type);
				// The server's reason is forwarded with code 4 when supplied; otherwise an empty
				// string is sent.
				if (result == null || !result.isPass()) {
					String reason = "";
					if (result != null && result.getReason() != null) {
						reason = result.getReason();
					}
					if (mActionListener != null) {
						mActionListener.onFailure(operation, 4, reason);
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

	@Override
	public FreeParkInfoBean getParkInfo() {
		return mParkInfo;
	}

}
