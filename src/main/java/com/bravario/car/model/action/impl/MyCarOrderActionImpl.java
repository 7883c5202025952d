/*
 * Sends owner-side order requests (status lookup, accept or reject, car-return acknowledgement,
 * cancel) as form posts through the injected HttpConnection. Each outcome goes to the one
 * ActionListener given at construction. Every request passes the caller's operation string back
 * unchanged in onSuccess or onFailure, so a single listener can tell the replies apart. A
 * transport failure is always reported with code 3 and an empty reason, while a reply that parses
 * but fails its check gets code 4. Only statusOrder keeps state: it replaces the OrderBean that
 * getOrder returns.
 */
package com.bravario.car.model.action.impl;

import com.bravario.car.model.action.MyCarOrderAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.model.bean.ResultBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * 我的车的接受订单
 * 
 */
public class MyCarOrderActionImpl implements MyCarOrderAction {

	private static final String TAG = "MyCarOrderActionImpl";

	private ActionListener mActionListener;

	private HttpConnection mConn;

	/**
	 * Holds the last order parsed by statusOrder; it starts as an empty OrderBean so getOrder does
	 * not return null before the first reply arrives.
	 */
	private OrderBean mOrder;

	public MyCarOrderActionImpl(HttpConnection conn,
			ActionListener actionListener) {
		mConn = conn;
		mActionListener = actionListener;
		mOrder = new OrderBean();
	}

	@Override
	public void attach(ActionListener actionListener) {
	}

	@Override
	public void detach(ActionListener actionListener) {
	}

	@Override
	public void statusOrder(String order_no, String token, final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("order_no", order_no);
		params.put("token", token);
		LogUtil.d(TAG, "statusOrder params:" + params.toString());
		mConn.post("http://www.carrental.example/app/Order/mycarorderstatus", params,
				new ConnListener() {

					@Override
					public void onSuccess(String response) {
						LogUtil.d(TAG, "statusOrder response:" + response);
						Type type = new TypeToken<OrderBean>() {
						}.getType();
						// Assigned before the check, so an unparseable reply leaves mOrder null,
						// and getOrder returns null until a later status request succeeds.
						mOrder = GsonUtil.fromJson(response, type);
						if (mOrder != null && mOrder.order_step != null) {
							if (mActionListener != null) {
								mActionListener.onSuccess(operation);
							}
						}
						else {
							if (mActionListener != null) {
								mActionListener.onFailure(operation,
										4, "");
							}
						}
					}

					@Override
					public void onFailure() {
						if (mActionListener != null) {
							mActionListener.onFailure(operation,
									3, "");
						}
					}
				});
	}

	@Override
	public void acceptOrder(String order_no, String phone, String token, final String operation) {
		// Accept and reject post to the same endpoint and differ only in the operate value,
		// "accept" or "reject".
		processOrder(order_no, phone, token, "accept", operation);
	}

	@Override
	public void rejectOrder(String order_no, String phone, String token, final String operation) {
		processOrder(order_no, phone, token, "reject", operation);
	}

	/**
	 * category becomes the operate parameter; success needs a parsed ResultBean whose isPass is
	 * true.
	 */
	private void processOrder(String order_no, String phone, String token,
			String category, final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("order_no", order_no);
		params.put("phone", phone);
		params.put("operate", category);
		params.put("token", token);
		LogUtil.d(TAG, "processOrder params:" + params.toString());
		mConn.post("http://www.carrental.example/app/Order/acceptance", params, new ConnListener() {

			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "processOrder response:" + response);
				Type type = new TypeToken<ResultBean>() {
				}.getType();
				ResultBean result = GsonUtil.fromJson(response, type);
				if (result != null && result.isPass()) {
					if (mActionListener != null) {
						mActionListener.onSuccess(operation);
					}
				} 
				else {
					// The server's reason is passed on when present; a null result or a null
					// reason falls back to an empty string, so the listener never receives null
					// here.
					String reason = "";
					if (result != null && result.getReason() != null) {
						reason = result.getReason();
					}
					if (mActionListener != null) {
						mActionListener.onFailure(operation,
								4, reason);
					}
				}
			}

			@Override
			public void onFailure() {
				if (mActionListener != null) {
					mActionListener.onFailure(operation,
							3, "");
				}
			}
		});
	}

	@Override
	public void sendBackCarAck(String order_no, String token, String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("order_no", order_no);
		// This request is always sent with category OWNER, whatever the caller passes.
		params.put("category", "OWNER");
		params.put("token", token);
		LogUtil.d(TAG, "sendBackCarAck params:" + params.toString());
		mConn.post("http://www.carrental.example/app/Order/acknowledge", params, new ConnListener() {

			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "sendBackCarAck response:" + response);
				Type type = new TypeToken<ResultBean>() {
				}.getType();
				ResultBean result = GsonUtil.fromJson(response, type);
				if (result != null && result.isPass()) {
					if (mActionListener != null) {
						mActionListener.onSuccess(operation);
					}
				} 
				else {
					String reason = "";
					if (result != null && result.getReason() != null) {
						reason = result.getReason();
					}
					if (mActionListener != null) {
						mActionListener.onFailure(operation,
								4, reason);
					}
				}
			}

			@Override
			public void onFailure() {
				if (mActionListener != null) {
					mActionListener.onFailure(operation,
							3, "");
				}
			}
		});
	}

	@Override
	public void cancelOrder(String order_no, String token, String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("order_no", order_no);
		params.put("token", token);
		LogUtil.d(TAG, "cancelOrder params:" + params.toString());
		// Same pass and reason handling as processOrder, against the cancel endpoint; no local
		// state changes on success.
		mConn.post("http://www.carrental.example/app/Order/cancel", params, new ConnListener() {

			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "cancelOrder response:" + response);
				Type type = new TypeToken<ResultBean>() {
				}.getType();
				ResultBean result = GsonUtil.fromJson(response, type);
				if (result != null && result.isPass()) {
					if (mActionListener != null) {
						mActionListener.onSuccess(operation);
					}
				} 
				else {
					String reason = "";
					if (result != null && result.getReason() != null) {
						reason = result.getReason();
					}
					if (mActionListener != null) {
						mActionListener.onFailure(operation,
								4, reason);
					}
				}
			}

			@Override
			public void onFailure() {
				if (mActionListener != null) {
					mActionListener.onFailure(operation,
							3, "");
				}
			}
		});
	}

	@Override
	public OrderBean getOrder() {
		// Returns the mOrder that statusOrder overwrites, so it reflects the status reply only
		// after the listener's onSuccess for that operation.
		return mOrder;
	}
}
