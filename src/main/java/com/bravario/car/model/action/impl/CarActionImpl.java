/*
 * Loads a single car's details and marks or unmarks a car as a favourite, posting form parameters
 * over the shared HttpConnection and parsing JSON replies with Gson. Both report to the
 * ActionListener given at construction, tagged with the caller's operation string. Code 3 means a
 * failed connection and code 4 an unusable or refused reply. The last car loaded by detailCar is
 * kept and read back through getCar.
 */
package com.bravario.car.model.action.impl;

import android.text.TextUtils;

import com.bravario.car.model.action.CarAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CarBeanBean;
import com.bravario.car.model.bean.ResultBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class CarActionImpl implements CarAction {

	private static final String TAG = "CarActionImpl";
	private HttpConnection mConn;
	private ActionListener mActionListener;
	/**
	 * Null until detailCar first succeeds; a failed later load leaves the previous car in place.
	 */
	private CarBeanBean mCar;
	
	public CarActionImpl(HttpConnection conn, ActionListener im) {
		mConn = conn;
		mActionListener = im;
	}
	
	@Override
	public void attach(ActionListener l) {
		
	}

	@Override
	public void detach(ActionListener l) {
		
	}

	@Override
	public void detailCar(final String carNo, final String operation) {
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("car_no", carNo);

		LogUtil.d(TAG, "detailCar params:" + params.toString());

		mConn.post("http://www.carrental.example/carrental/Car/cardetail", params,
				new ConnListener() {

					public void onSuccess(String response) {
						LogUtil.d(TAG, "detailCar response:" + response);
						Type type = new TypeToken<CarBeanBean>() {
						}.getType();
						CarBeanBean car = (CarBeanBean) GsonUtil.fromJson(
								response, type);
						// A reply that parses but has an empty car_no counts as a failure, so mCar
						// is only replaced by a car that carries its number.
						if (car != null && !TextUtils.isEmpty(car.car_no)) {
							mCar = car;
							if (mActionListener != null)
								mActionListener.onSuccess(operation);
						} else {
							if (mActionListener != null)
								mActionListener.onFailure(operation,
										4, "");
						}
					}

					public void onFailure() {
						if (mActionListener != null)
							mActionListener.onFailure(operation,
									3, "");
					}
				});
	}

	@Override
	public void favorCar(String phone, String token, String carNo, boolean isFavor,
			final String operation) {
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("token", token);
		params.put("car_no", carNo);
		// true sends ADD and false sends DEL to the same endpoint.
		params.put("operate", isFavor ? "ADD" : "DEL");
		
		// the session token is kept out of the log
		HashMap<String, String> logParams = new HashMap<String, String>(params);
		logParams.remove("token");
		LogUtil.d(TAG, "favorCar params:" + logParams.toString());
		
		mConn.post("http://www.carrental.example/carrental/FavorCar/submit", params,
				new ConnListener() {
			
			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "favorCar response:" + response);
				Type type = new TypeToken<ResultBean>() {}.getType();
				ResultBean result = (ResultBean) GsonUtil.fromJson(response, type);
				if (result != null && result.isPass()) {
					if (mActionListener != null)
						mActionListener.onSuccess(operation);
				} else {
					// The server's reason reaches the listener only on a refused reply; an
					// unparseable one reports the empty string.
					String reason = "";
					if (result != null && result.getReason() != null) {
						reason = result.getReason();
					}
					if (mActionListener != null)
						mActionListener.onFailure(operation,
								4, reason);
				}
			}
			
			@Override
			public void onFailure() {
				if (mActionListener != null)
					mActionListener.onFailure(operation,
							3, "");
			}
		});
	}
	
	@Override
	public CarBeanBean getCar() {
		// Returns the stored object itself, not a copy.
		return mCar;
	}
	
}
