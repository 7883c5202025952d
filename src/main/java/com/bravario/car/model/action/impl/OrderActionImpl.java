/*
 * Sends the app's order requests as form POSTs through one HttpConnection: submit, cancel, status,
 * payment, car hand-over acknowledgement, fee calculation, coupon use and balance lookup. Each
 * request builds a parameter map, logs it without the token, and parses the response in an
 * anonymous ConnListener. The outcome goes to the single ActionListener, tagged with the caller's
 * operation string. Responses that carry data are stored in fields, and each one replaces the
 * value from the previous response of that kind. Callers read those values through the getters
 * after onSuccess for that operation.
 */
package com.bravario.car.model.action.impl;

import android.text.TextUtils;

import com.bravario.car.model.action.OrderAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.DealCouponBean;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.model.bean.OrderCalcfeeBean;
import com.bravario.car.model.bean.OrderSubmitResultBean;
import com.bravario.car.model.bean.ResultBean;
import com.bravario.car.model.bean.WeiXinStatusBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.bravario.car.wxapi.ReqPay;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderActionImpl implements OrderAction {
	private static final String TAG = "OrderActionImpl";

	/**
	 * Every request in this class is posted through this connection, and its ConnListener
	 * callbacks are the only places where the result fields below change.
	 */
	private HttpConnection mConn;
	/**
	 * The only receiver of outcomes. Every callback checks it for null, so with no listener the
	 * responses are still parsed and stored, but nobody is notified.
	 */
	private ActionListener mActionListener;
	/**
	 * Stays null until the first statusOrder response arrives. After that it holds whatever
	 * GsonUtil returned for the latest response, which may be null.
	 */
	private OrderBean mOrder;
	private WeiXinStatusBean mWeiXinStatus;
	private OrderCalcfeeBean mOrderCalcfee;
	private ReqPay mReqPay;
	private DealCouponBean mDealCoupon;
	/**
	 * Set only when an onPreOrderPay or payTimeSplitOrder call with category "UPMP" passes. It
	 * holds that response's reason string, which getUPMPTN returns.
	 */
	private String upmp_tn;
	/**
	 * Reset to null at the start of every prepay response, so a failed lookup never leaves an
	 * older balance readable.
	 */
	private String mBalanceAvailable;
	
	/**
	 * Creates empty beans so these four getters return objects before any response arrives. The
	 * responses may later replace them with null. mOrder, upmp_tn and mBalanceAvailable start out
	 * null.
	 */
	public OrderActionImpl(HttpConnection conn, ActionListener actionListener) {
		mConn = conn;
		mActionListener = actionListener;
		
		mWeiXinStatus = new WeiXinStatusBean();
		mOrderCalcfee = new OrderCalcfeeBean();
		mReqPay = new ReqPay();
		mDealCoupon = new DealCouponBean();
	}

	// request parameters without the session token, for logging
	private static String paramsForLog(HashMap<String, String> params) {
		// Works on a copy so that removing the token affects only the log text and not the map
		// that is actually posted.
		HashMap<String, String> copy = new HashMap<String, String>(params);
		copy.remove("token");
		return copy.toString();
	}

	@Override
	public void attach(ActionListener actionListener) {
	}

	@Override
	public void detach(ActionListener actionListener) {
	}

	@Override
	public void submitOrder(OrderBean order, String token, final String operation) {
		// The server receives each field as a string, and a null bean field is put into the map as
		// null.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("renter", order.renter);
		params.put("order_no", order.order_no);
		params.put("car_no", order.car_no);
		params.put("order_no", order.order_no);
		params.put("store_from", order.store_from);
		params.put("store_to", order.store_to);
		params.put("gas_pay_type", order.gas_pay_type);
		
		// Only a null coupon is skipped, so an empty coupon_no is still sent. orderCalcfee skips
		// empty strings as well. For example, coupon_no "A12" becomes [{"coupon_no":"A12"}].
		if (order.coupon_no != null) {
			String coupon_list = String.format("[{\"coupon_no\":\"%s\"}]", order.coupon_no);
			params.put("coupon_list", coupon_list);
		}
		
		// The numeric total is sent as its decimal string; for example, a total of 150 is sent as
		// "150".
		params.put("total", String.valueOf(order.total));
		params.put("token", token);
		
		LogUtil.d(TAG, "submitOrder params:" + paramsForLog(params));
		
		// onSuccess gets the raw response body and onFailure gets nothing. Every method here uses
		// the same pattern: code 3 for connection failures and code 4 for responses that were
		// rejected or could not be used.
		mConn.post("https://www.carrental.example/rental/Order/submit", params, new ConnListener() {
			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "submitOrder response:" + response);

				// The TypeToken passes the concrete target Type to GsonUtil.fromJson, and the
				// result is then cast back to that type.
				Type type = new TypeToken<OrderSubmitResultBean>(){}.getType();
                OrderSubmitResultBean orderSubmitResult = (OrderSubmitResultBean) GsonUtil.fromJson(response, type);
				
				// Only a parsed result whose isPass is true counts as success. A null parse and a
				// rejection both fall through to the failure branch.
				if(null != orderSubmitResult && orderSubmitResult.isPass()) {
					if(mActionListener != null)
						mActionListener.onSuccess(operation);
				}
				else{
					// The reason defaults to an empty string, so the listener never gets null,
					// even when the body could not be parsed.
					String reason = "";
					if (orderSubmitResult != null && orderSubmitResult.reason != null){
						reason = orderSubmitResult.reason;
					}
					
					if(mActionListener != null)
						mActionListener.onFailure(operation, 4, reason);					
				}  
			}

			@Override
			public void onFailure() {
				// Connection-level failures carry no reason text and use code 3, which lets the
				// listener tell them apart from server rejections (code 4).
				if(mActionListener != null)
					mActionListener.onFailure(operation, 3, "");
			}
		});
	}
	
	@Override
	public void cancelOrder(String order_no, String token, final String operation) {
		// Cancels by order number alone. The outcome is reported but not stored.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("order_no", order_no);
		params.put("token", token);
		
		LogUtil.d(TAG, "cancelOrder params:" + paramsForLog(params));
		
		mConn.post("https://www.carrental.example/rental/Order/cancel", params, new ConnListener() {

			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "cancelOrder response:" + response);

				Type type = new TypeToken<ResultBean>(){}.getType();
                ResultBean result = (ResultBean) GsonUtil.fromJson(response, type);
				
				if(null != result && result.isPass()) {
					if(mActionListener != null)
						mActionListener.onSuccess(operation);
				}
				else{
					String reason = "";
					if (result != null && result.getReason() != null)
						reason = result.getReason();
					
					if(mActionListener != null)
						mActionListener.onFailure(operation, 4, reason);					
				}  
			}

			@Override
			public void onFailure() {
				if(mActionListener != null)
					mActionListener.onFailure(operation, 3, "");
			}
		});
	}
	
	@Override
	public void statusOrder(String order_no, String token, final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("order_no", order_no);
		// The category is always "RENTER" here, so the status is requested from the renter's side.
		params.put("category", "RENTER");
		params.put("token", token);
		
		LogUtil.d(TAG, "statusOrder params:" + paramsForLog(params));
		
		mConn.post("https://www.carrental.example/rental/Order/orderstatus", params, new ConnListener() {

			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "statusOrder response:" + response);

				Type type = new TypeToken<OrderBean>(){}.getType();
                // mOrder is replaced even when parsing fails, so after a bad response getOrder can
                // return null instead of the earlier order.
                mOrder = (OrderBean) GsonUtil.fromJson(response, type);
				
				// A response counts as success only when order_step is present. The step value
				// itself is left for the caller to read through getOrder.
				if(mOrder != null && mOrder.order_step != null) {
					if(mActionListener != null)
						mActionListener.onSuccess(operation);
				}
				else{
					if(mActionListener != null)
						mActionListener.onFailure(operation, 4, "");					
				}  
			}

			@Override
			public void onFailure() {
				if(mActionListener != null)
					mActionListener.onFailure(operation, 3, "");
			}
		});	
	}
	
	// payFor: DEPOSITE, VIOLATION_DEPOSITE, TOTAL
	@Override
	public void payOrder(String order_no, String pay_for, String token, final String operation) {
		// pay_for must not be null, because equals is called on it.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("order_no", order_no);
		params.put("pay_for", pay_for);
		// Only "TOTAL" adds category "UPMP". The two deposit kinds are sent without a category.
		if (pay_for.equals("TOTAL"))
			params.put("category", "UPMP");
		params.put("token", token);
		
		LogUtil.d(TAG, "payOrder params:" + paramsForLog(params));
		
		mConn.post("https://www.carrental.example/rental/Order/pay", params, new ConnListener() {

			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "payOrder response:" + response);

				Type type = new TypeToken<ResultBean>(){}.getType();
                ResultBean result = (ResultBean) GsonUtil.fromJson(response, type);
				
				if(null != result && result.isPass()) {
					if(mActionListener != null)
						mActionListener.onSuccess(operation);
				}
				else{
					String reason = "";
					if (result != null && result.getReason() != null)
						reason = result.getReason();
					
					if(mActionListener != null)
						mActionListener.onFailure(operation, 4, reason);					
				}  
			}

			@Override
			public void onFailure() {
				if(mActionListener != null)
					mActionListener.onFailure(operation, 3, "");
			}
		});
	}
	
	@Override
	public void payOrderForDeposite(String order_no, String token, final String operation) {
		// Thin wrappers that fix pay_for. All three share payOrder's parsing and listener codes.
		payOrder(order_no, "DEPOSITE", token, operation);
	}
	
	@Override
	public void payOrderForViolationDeposite(String order_no, String token, final String operation) {
		payOrder(order_no, "VIOLATION_DEPOSITE", token, operation);
	}
	
	@Override
	public void payOrderForFinal(String order_no, String token, final String operation) {
		payOrder(order_no, "TOTAL", token, operation);
		
	}
	
	@Override
	public void orderDepositePayCancel(String order_no, String car_no, String token, final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Passes both the order and the car number. The outcome is only reported, not stored.
		params.put("order_no", order_no);
		params.put("car_no", car_no);
		params.put("token", token);
		
		LogUtil.d(TAG, "orderDepositePayCancel params:" + paramsForLog(params));
		
		mConn.post("https://www.carrental.example/rental/Order/upmpback", params, new ConnListener() {

			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "orderDepositePayCancel response:" + response);

				Type type = new TypeToken<ResultBean>(){}.getType();
                ResultBean result = (ResultBean) GsonUtil.fromJson(response, type);
				
				if(null != result && result.isPass()) {
					if(mActionListener != null)
						mActionListener.onSuccess(operation);
				}
				else{
					String reason = "";
					if (result != null && result.getReason() != null)
						reason = result.getReason();
					
					if(mActionListener != null)
						mActionListener.onFailure(operation, 4, reason);					
				}  
			}

			@Override
			public void onFailure() {
				if(mActionListener != null)
					mActionListener.onFailure(operation, 3, "");
			}
		});
	}
	
	@Override
	public void getWeiXinPayStatus(String order_no, String token, final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("order_no", order_no);
		params.put("token", token);
		
		LogUtil.d(TAG, "getWeiXinPayStatus params:" + paramsForLog(params));
		
		// This asks only for a payment's state. Starting the payment goes through onPreOrderPay or
		// payTimeSplitOrder, and its parameters are read back through getReqPay.
		mConn.post("https://www.carrental.example/rental/Order/wxorderquery", params, new ConnListener() {

			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "getWeiXinPayStatus response:" + response);

				Type type = new TypeToken<WeiXinStatusBean>(){}.getType();
                // Replaces the bean built in the constructor, so getWeiXinStatus can return null
                // after a response that could not be parsed.
                mWeiXinStatus = (WeiXinStatusBean) GsonUtil.fromJson(response, type);
				
                // Success means that a trade_state came back, whatever its value. The caller has
                // to inspect trade_state to learn whether the payment finished.
                if(mWeiXinStatus != null && mWeiXinStatus.trade_state != null) {
					if(mActionListener != null)
						mActionListener.onSuccess(operation);
				}
				else{
					if(mActionListener != null)
						mActionListener.onFailure(operation, 4, "");					
				}  
			}

			@Override
			public void onFailure() {
				if(mActionListener != null)
					mActionListener.onFailure(operation, 3, "");
			}
		});
	}

	@Override
	public void sendGetCarAck(String order_no, String token, String operation) {
		// Getting the car sends category "RENTER", and returning it sends "OWNER"; otherwise both
		// requests are the same.
		sendCarAck(order_no, "RENTER", token, operation);
	}

	@Override
	public void sendBackCarAck(String order_no, String token, String operation) {
		sendCarAck(order_no, "OWNER", token, operation);
	}
	
	/**
	 * Shared acknowledgement request. The category string is the only thing that tells the server
	 * which hand-over is being confirmed.
	 */
	private void sendCarAck(String order_no, String category, String token, final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("order_no", order_no);
		params.put("category", category);
		params.put("token", token);
		
		LogUtil.d(TAG, "sendCarAck params:" + paramsForLog(params));
		
		mConn.post("https://www.carrental.example/rental/Order/acknowledge", params, new ConnListener() {

			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "sendCarAck response:" + response);

				Type type = new TypeToken<ResultBean>(){}.getType();
                ResultBean result = (ResultBean) GsonUtil.fromJson(response, type);
				
				if(null != result && result.isPass()) {
					if(mActionListener != null)
						mActionListener.onSuccess(operation);
				}
				else{
					String reason = "";
					if (result != null && result.getReason() != null)
						reason = result.getReason();
					
					if(mActionListener != null)
						mActionListener.onFailure(operation, 4, reason);					
				}  
			}

			@Override
			public void onFailure() {
				if(mActionListener != null)
					mActionListener.onFailure(operation, 3, "");
			}
		});
	}
	
	@Override
	public void orderCalcfee(OrderBean order, String token, final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Prices a rental from the car, the renter and the two time bounds, which are sent exactly
		// as the bean holds them.
		params.put("car_no", order.car_no);
		params.put("renter", order.renter);
		params.put("time_from", order.time_from);
		params.put("time_to", order.time_to);
		
		// Both optional fields are dropped when null or empty. This lets a fee be calculated
		// before an order number exists.
		if (!TextUtils.isEmpty(order.order_no))
			params.put("order_no", order.order_no);
		if (!TextUtils.isEmpty(order.coupon_no)) {
			String coupon_list = String.format("[{\"coupon_no\":\"%s\"}]", order.coupon_no);
			params.put("coupon_list", coupon_list);
		}
		params.put("token", token);
		
		LogUtil.d(TAG, "orderCalcfee params:" + paramsForLog(params));
		
		mConn.post("https://www.carrental.example/rental/Order/calcfee", params, new ConnListener() {
			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "orderCalcfee response:" + response);

				Type type = new TypeToken<OrderCalcfeeBean>(){}.getType();
                // The result is kept in mOrderCalcfee for getOrderCalcfee and may be null after an
                // unparsable response.
                mOrderCalcfee = (OrderCalcfeeBean) GsonUtil.fromJson(response, type);
				
                // A response counts as success only when it contains a non-empty order_no. A fee
                // response without one is reported as code 4 with no reason.
                if(mOrderCalcfee != null && !TextUtils.isEmpty(mOrderCalcfee.order_no)) {
					if(mActionListener != null)
						mActionListener.onSuccess(operation);
				}
				else{
					if(mActionListener != null)
						mActionListener.onFailure(operation, 4, "");					
				}  
			}

			@Override
			public void onFailure() {
				if(mActionListener != null)
					mActionListener.onFailure(operation, 3, "");
			}
		});
	}

	@Override
	public void dealCoupon(String order_no, final String coupon_no, String token, final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("order_no", order_no);
		// The coupon is always sent. String.format renders a null coupon_no as "null", which gives
		// [{"coupon_no":"null"}].
		String coupon_list = String.format("[{\"coupon_no\":\"%s\"}]", coupon_no);
		params.put("coupon_list", coupon_list);
		params.put("token", token);
		
		LogUtil.d(TAG, "dealCoupon params:" + paramsForLog(params));
		
		mConn.post("https://www.carrental.example/rental/TimingCar/dealcoupon", params, new ConnListener() {
			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "dealCoupon response:" + response);

				Type type = new TypeToken<DealCouponBean>(){}.getType();
                mDealCoupon = (DealCouponBean) GsonUtil.fromJson(response, type);
				
                // A coupon counts as applied only when the saving is positive. A saving of 0 takes
                // the failure branch, even if the response parsed.
                if(mDealCoupon != null && mDealCoupon.save > 0) {
					// Records which coupon produced this saving, so getDealCoupon carries it
					// together with the amount.
					mDealCoupon.couponCode = coupon_no;
					
					if(mActionListener != null)
						mActionListener.onSuccess(operation);
				}
				else{
					// The failure branch parses the same body a second time, as a ResultBean, only
					// to extract a reason string for the listener.
					type = new TypeToken<ResultBean>(){}.getType();
	                ResultBean result = (ResultBean) GsonUtil.fromJson(response, type);
	                String reason = "";
	                if (result != null && result.getReason() != null)
						reason = result.getReason();
					
					if(mActionListener != null)
						mActionListener.onFailure(operation, 4, reason);					
				}  
			}

			@Override
			public void onFailure() {
				if(mActionListener != null)
					mActionListener.onFailure(operation, 3, "");
			}
		});
	}
	
	/**
	 * Posts to the same pay endpoint as payOrder but marks the request as coming from the app. It
	 * also sends the payment category, the amount and the available value, and it stores what the
	 * chosen payment channel needs.
	 */
	@Override
	public void onPreOrderPay(String order_no, String total, String available, final String category, 
			String token, final String operation) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("order_no", order_no);
		params.put("isApp", "YES");
		params.put("category", category);
		params.put("total", total);
		params.put("available", available);
		params.put("token", token);
		
		LogUtil.d(TAG, "onPreOrderPay params:" + paramsForLog(params));
		
		mConn.post("https://www.carrental.example/rental/Order/pay", params, new ConnListener() {

			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "onPreOrderPay response:" + response);
								
				// On the "WEIXIN" path the result starts as an empty bean and is filled only from
				// the raw JSON. If the body is not JSON, setResult is never called.
				ResultBean result = new ResultBean();
				JSONObject obj_data = null;
				// The "WEIXIN" response is read with JSONObject because, on success, its reason is
				// a nested object of signing fields. Other categories go through Gson, where
				// reason is a plain string.
				if("WEIXIN".equals(category)) {
					try {
						obj_data = new JSONObject(response);
						result.setResult(obj_data.optString("result"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					Type type = new TypeToken<ResultBean>(){}.getType();
                    result = (ResultBean) GsonUtil.fromJson(response, type);
				}
				
				// On success, "WEIXIN" copies the reason object's fields into mReqPay, and "UPMP"
				// keeps the reason string in upmp_tn. Any other category stores nothing.
				if(result != null && result.isPass()) {
					if("WEIXIN".equals(category)) {
						JSONObject obj_reason = obj_data.optJSONObject("reason");
						mReqPay.appid = obj_reason.optString("appid");
						mReqPay.noncestr = obj_reason.optString("noncestr");
						// The JSON key "package" is stored in packageValue, because package is a
						// reserved word in Java.
						mReqPay.packageValue = obj_reason.optString("package");
						mReqPay.partnerid = obj_reason.optString("partnerid");
						mReqPay.timestamp = obj_reason.optString("timestamp");
						mReqPay.sign = obj_reason.optString("sign");						
						mReqPay.prepayid = obj_reason.optString("prepayid");
					}
					else if ("UPMP".equals(category))
						upmp_tn = result.getReason();
					
					if(mActionListener != null)
						mActionListener.onSuccess(operation);
				}
				else{
					String reason = "";
					// For "WEIXIN" the failure reason is taken from the raw JSON, since no
					// Gson-parsed reason exists on that path.
					if("WEIXIN".equals(category)) {
						// obj_data stays null when the response is not JSON
						if (obj_data != null)
							reason = obj_data.optString("reason");
					}
					else if (result != null && result.getReason() != null)
						reason = result.getReason();
					
					if(mActionListener != null)
						mActionListener.onFailure(operation, 4, reason);					
				}  
			}

			@Override
			public void onFailure() {
				if(mActionListener != null)
					mActionListener.onFailure(operation, 3, "");
			}
		});
	}
	
	@Override
	public void payTimeSplitOrder(String order_no, final String category, String total, String available, 
			String coupon_no, String phone, String token, final String operation) {
		// Same flow as onPreOrderPay but for time-split orders. It also sends the renter phone and
		// an optional coupon.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("order_no", order_no);
		params.put("renter", phone);
		params.put("isApp", "YES");
		params.put("category", category);
		params.put("total", total);
		params.put("available", available);
		// The coupon is added only when non-null and non-empty. For example, "B7" becomes
		// [{"coupon_no":"B7"}].
		if (coupon_no != null && !coupon_no.isEmpty()) {
			String coupon_list = String.format("[{\"coupon_no\":\"%s\"}]", coupon_no);
			params.put("coupon_list", coupon_list);
		}
		params.put("token", token);
		
		LogUtil.d(TAG, "payTimeSplitOrder params:" + paramsForLog(params));
		
		mConn.post("https://www.carrental.example/rental/TimingCar/pay", params, new ConnListener() {

			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "payTimeSplitOrder response:" + response);
								
				ResultBean result = new ResultBean();
				JSONObject obj_data = null;
				// Parsing and result storage match onPreOrderPay, so a success here also
				// overwrites the mReqPay fields or upmp_tn used by that method.
				if("WEIXIN".equals(category)) {
					try {
						obj_data = new JSONObject(response);
						result.setResult(obj_data.optString("result"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else{
					Type type = new TypeToken<ResultBean>(){}.getType();
                    result = (ResultBean) GsonUtil.fromJson(response, type);
				}
				
				if(result != null && result.isPass()) {
					if("WEIXIN".equals(category)) {
						JSONObject obj_reason = obj_data.optJSONObject("reason");
						mReqPay.appid = obj_reason.optString("appid");
						mReqPay.noncestr = obj_reason.optString("noncestr");
						mReqPay.packageValue = obj_reason.optString("package");
						mReqPay.partnerid = obj_reason.optString("partnerid");
						mReqPay.timestamp = obj_reason.optString("timestamp");
						mReqPay.sign = obj_reason.optString("sign");						
						mReqPay.prepayid = obj_reason.optString("prepayid");
					}
					else if ("UPMP".equals(category))
						upmp_tn = result.getReason();
					
					if(mActionListener != null)
						mActionListener.onSuccess(operation);
				}
				else{
					String reason = "";
					if("WEIXIN".equals(category)) {
						// obj_data stays null when the response is not JSON
						if (obj_data != null)
							reason = obj_data.optString("reason");
					}
					else if (result != null && result.getReason() != null)
						reason = result.getReason();
					
					if(mActionListener != null)
						mActionListener.onFailure(operation, 4, reason);					
				}  
			}

			@Override
			public void onFailure() {
				if(mActionListener != null)
					mActionListener.onFailure(operation, 3, "");
			}
		});
	}
	
	@Override
	public void onUserPrePay(String phone, String token, final String operation) {
		// Looks up the renter's balance by phone number. The result is kept as the raw string from
		// the response.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("renter", phone);
		params.put("token", token);
		
		LogUtil.d(TAG, "onUserPrePay params:" + paramsForLog(params));
		
		mConn.post("https://www.carrental.example/rental/Order/prepay", params, new ConnListener() {
			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "onUserPrePay response:" + response);

				// Cleared first, so a JSONException leaves the field null and the listener then
				// gets a failure.
				mBalanceAvailable = null;
				
				try {
					JSONObject obj = new JSONObject(response);
					// optString returns an empty string when the key is missing. The length check
					// below then treats a missing balance as a failure.
					mBalanceAvailable = obj.optString("balance_available");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
				if(mBalanceAvailable != null && mBalanceAvailable.length() > 0) {
					if(mActionListener != null)
						mActionListener.onSuccess(operation);
				}
				else{
					if(mActionListener != null)
						mActionListener.onFailure(operation, 4, "");					
				}  
			}

			@Override
			public void onFailure() {
				if(mActionListener != null)
					mActionListener.onFailure(operation, 3, "");
			}
		});
	}
	
	/**
	 * Each getter returns whatever the latest matching response stored. It should be read after
	 * onSuccess for the operation that filled it.
	 */
	@Override
	public OrderBean getOrder() {
		return mOrder;
	}

	@Override
	public String getBalanceAvailable() {
		return mBalanceAvailable;
	}
	
	@Override
	public OrderCalcfeeBean getOrderCalcfee() {
		return mOrderCalcfee;
	}
	
	@Override
	public ReqPay getReqPay() {
		// The same ReqPay instance is refilled by every successful "WEIXIN" payment, so a caller
		// holding it sees later overwrites.
		return mReqPay;
	}
	
	@Override
	public WeiXinStatusBean getWeiXinStatus() {
		return mWeiXinStatus;
	}
	
	@Override
	public DealCouponBean getDealCoupon() {
		return mDealCoupon;
	}

	@Override
	public String getUPMPTN() {
		// Null until a "UPMP" payment passes, and not cleared when a later payment fails.
		return upmp_tn;
	}
}
