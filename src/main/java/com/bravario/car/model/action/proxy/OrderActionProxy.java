/*
 * Forwards order operations (submit, cancel, status, several kinds of payment, pickup and return
 * acknowledgements, fee calculation, coupons and prepay) to an OrderActionImpl on a worker
 * handler, using one small runnable per call. Each runnable only holds its arguments and calls the
 * matching impl method when the worker reaches it, so every public action method returns at once.
 * The impl reports back through this proxy's onSuccess and onFailure, which repost to a second
 * handler and pass the result to every attached listener, turning error codes into string
 * resources. Calls are never merged: each is posted separately, and they run in the order they
 * were posted. Result getters read the impl directly.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.OrderAction;
import com.bravario.car.model.action.impl.OrderActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.DealCouponBean;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.model.bean.OrderCalcfeeBean;
import com.bravario.car.model.bean.WeiXinStatusBean;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.wxapi.ReqPay;

import java.util.ArrayList;
import java.util.List;

public class OrderActionProxy implements OrderAction, ActionListener {
	/**
	 * Created with this proxy as its listener, so every result of every operation passes through
	 * onSuccess and onFailure below.
	 */
	private OrderActionImpl mImpl;
	/**
	 * Every listener receives every result, and a success callback carries only the operation
	 * string, so that string is what tells one call's result from another's.
	 */
	private List<ActionListener> listeners;
	private Handler mWorker;
	private Handler mHandler;
	private Context mContext;
	
	public OrderActionProxy(Handler worker, Handler handler, Context context, HttpConnection conn) {
		mWorker = worker;
		mHandler = handler;
		mContext = context;
		mImpl = new OrderActionImpl(conn, this);
		listeners = new ArrayList<ActionListener>();
	}
	
	@Override
	public void attach(ActionListener actionListener) {
		// A null listener is ignored. Adding the same listener twice puts it in the list twice, so
		// it gets each callback twice.
		if(actionListener!=null){
			listeners.add(actionListener);
		}		
	}

	@Override
	public void detach(ActionListener actionListener) {
		// List.remove takes out only the first occurrence, so a listener added twice needs two
		// detach calls.
		if(actionListener!=null&&listeners.contains(actionListener)){
			listeners.remove(actionListener);
		}
	}
	
	
	/**
	 * Keeps the OrderBean reference, not a copy, so changes the caller makes to the bean before
	 * the worker runs this are what the impl receives.
	 */
	class Runnable_submitOrder implements Runnable {
		private OrderBean order;
		private String token;
		private String operation;
		
		public Runnable_submitOrder(OrderBean order, String token, String operation) {
			this.order = order;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.submitOrder(order, token, operation);
		}
		
	}

	/**
	 * No argument checks here; any problem with the arguments is left to the impl, which can
	 * report it through onFailure.
	 */
	@Override
	public void submitOrder(OrderBean order, String token, String operation) {
		mWorker.post(new Runnable_submitOrder(order, token, operation));
	}
	


	/**
	 * Like the other runnables below, it does nothing but hand its stored arguments to one impl
	 * method on the worker thread.
	 */
	class Runnable_cancelOrder implements Runnable {
		private String order_no;
		private String token;
		private String operation;
		
		public Runnable_cancelOrder(String order_no, String token, String operation) {
			this.order_no = order_no;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.cancelOrder(order_no, token, operation);
		}
		
	}

	@Override
	public void cancelOrder(String order_no, String token, String operation) {
		// Calling this twice posts two runnables, and both run; nothing here drops duplicates.
		mWorker.post(new Runnable_cancelOrder(order_no, token, operation));
	}
	

	class Runnable_statusOrder implements Runnable {
		private String order_no;
		private String token;
		private String operation;
		
		public Runnable_statusOrder(String order_no, String token, String operation) {
			this.order_no = order_no;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.statusOrder(order_no, token, operation);
		}
		
	}

	@Override
	public void statusOrder(String order_no, String token, String operation) {
		mWorker.post(new Runnable_statusOrder(order_no, token, operation));
	}
	

	/**
	 * pay_for goes to the impl as given; the proxy does not read it.
	 */
	class Runnable_payOrder implements Runnable {
		private String order_no;
		private String pay_for;
		private String token;
		private String operation;
		
		public Runnable_payOrder(String order_no, String pay_for, String token, String operation) {
			this.order_no = order_no;
			this.pay_for = pay_for;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.payOrder(order_no, pay_for, token, operation);
		}
		
	}
	
	@Override
	public void payOrder(String order_no, String pay_for, String token, String operation) {
		// Returns before the payment request is made; the outcome arrives later through the
		// listeners.
		mWorker.post(new Runnable_payOrder(order_no, pay_for, token, operation));
	}

	class Runnable_payOrderForDeposite implements Runnable {
		private String order_no;
		private String token;
		private String operation;
		
		public Runnable_payOrderForDeposite(String order_no, String token, String operation) {
			this.order_no = order_no;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.payOrderForDeposite(order_no, token, operation);
		}
		
	}
	
	@Override
	public void payOrderForDeposite(String order_no, String token, String operation) {
		mWorker.post(new Runnable_payOrderForDeposite(order_no, token, operation));
	}
	

	class Runnable_payOrderForViolationDeposite implements Runnable {
		private String order_no;
		private String token;
		private String operation;
		
		public Runnable_payOrderForViolationDeposite(String order_no, String token, String operation) {
			this.order_no = order_no;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.payOrderForViolationDeposite(order_no, token, operation);
		}
		
	}
	
	@Override
	public void payOrderForViolationDeposite(String order_no, String token, String operation) {
		mWorker.post(new Runnable_payOrderForViolationDeposite(order_no, token, operation));
	}

	
	class Runnable_payOrderForFinal implements Runnable {
		private String order_no;
		private String token;
		private String operation;
		
		public Runnable_payOrderForFinal(String order_no, String token, String operation) {
			this.order_no = order_no;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.payOrderForFinal(order_no, token, operation);
		}
		
	}
	
	@Override
	public void payOrderForFinal(String order_no, String token, String operation) {
		mWorker.post(new Runnable_payOrderForFinal(order_no, token, operation));
	}
	
	
	class Runnable_orderDepositePayCancel implements Runnable {
		private String order_no;
		private String car_no;
		private String token;
		private String operation;
		
		/**
		 * The order of the arguments matters: order_no comes before car_no, as in the public
		 * method below.
		 */
		public Runnable_orderDepositePayCancel(String order_no, String car_no, String token, String operation) {
			this.order_no = order_no;
			this.car_no = car_no;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.orderDepositePayCancel(order_no, car_no, token, operation);
		}
		
	}

	@Override
	public void orderDepositePayCancel(String order_no, String car_no, String token, String operation) {
		mWorker.post(new Runnable_orderDepositePayCancel(order_no, car_no, token, operation));
	}
	
	
	class Runnable_getWeiXinPayStatus implements Runnable {
		private String order_no;
		private String token;
		private String operation;
		
		public Runnable_getWeiXinPayStatus(String order_no, String token, String operation) {
			this.order_no = order_no;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.getWeiXinPayStatus(order_no, token, operation);
		}
		
	}
	
	@Override
	public void getWeiXinPayStatus(String order_no, String token, String operation) {
		// Only posts the query; the status object becomes readable through getWeiXinStatus after
		// the impl has stored it.
		mWorker.post(new Runnable_getWeiXinPayStatus(order_no, token, operation));
	}
	

	class Runnable_sendGetCarAck implements Runnable {
		private String order_no;
		private String token;
		private String operation;
		
		public Runnable_sendGetCarAck(String order_no, String token, String operation) {
			this.order_no = order_no;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.sendGetCarAck(order_no, token, operation);
		}
		
	}
	
	@Override
	public void sendGetCarAck(String order_no, String token, String operation) {
		mWorker.post(new Runnable_sendGetCarAck(order_no, token, operation));
	}
	

	class Runnable_sendBackCarAck implements Runnable {
		private String order_no;
		private String token;
		private String operation;
		
		public Runnable_sendBackCarAck(String order_no, String token, String operation) {
			this.order_no = order_no;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.sendBackCarAck(order_no, token, operation);
		}
		
	}

	@Override
	public void sendBackCarAck(String order_no, String token, String operation) {
		mWorker.post(new Runnable_sendBackCarAck(order_no, token, operation));
	}
	

	class Runnable_orderCalcfee implements Runnable {
		private OrderBean order;
		private String token;
		private String operation;
		
		public Runnable_orderCalcfee(OrderBean order, String token, String operation) {
			this.order = order;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			// Runs with the OrderBean as it stands when the worker reaches this, not as it stood
			// at posting time.
			mImpl.orderCalcfee(order, token, operation);
		}
		
	}

	@Override
	public void orderCalcfee(OrderBean order, String token, String operation) {
		mWorker.post(new Runnable_orderCalcfee(order, token, operation));
	}
	

	class Runnable_dealCoupon implements Runnable {
		private String order_no;
		private String coupon_no;
		private String token;
		private String operation;
		
		public Runnable_dealCoupon(
				String order_no, String coupon_no, String token, String operation) {
			this.order_no = order_no;
			this.coupon_no = coupon_no;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.dealCoupon(order_no, coupon_no, token, operation);
		}
		
	}
	

	@Override
	public void dealCoupon(
			String order_no, String coupon_no, String token, String operation) {
		mWorker.post(new Runnable_dealCoupon(order_no, coupon_no, token, operation));
	}
	

	class Runnable_onPreOrderPay implements Runnable {
		private String order_no;
		private String total;
		private String available;
		/**
		 * total, available and category are strings passed through without parsing, so no number
		 * format is checked here.
		 */
		private String category;
		private String token;
		private String operation;
		
		public Runnable_onPreOrderPay(String order_no, String total, String available, String category, String token, String operation) {
			this.order_no = order_no;
			this.total = total;
			this.available = available;
			this.category = category;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.onPreOrderPay(order_no, total, available, category, token, operation);
		}
		
	}
	

	@Override
	public void onPreOrderPay(String order_no, String total, String available, String category, String token, String operation) {
		mWorker.post(new Runnable_onPreOrderPay(order_no, total, available, category, token, operation));
	}
	

	class Runnable_payTimeSplitOrder implements Runnable {
		private String order_no;
		private String category;
		private String total;
		private String available;
		private String coupon_no;
		private String phone;
		private String token;
		private String operation;
		
		/**
		 * The parameter order differs from onPreOrderPay: category is second here but fourth
		 * there, and swapping them by position would still compile.
		 */
		public Runnable_payTimeSplitOrder(
				String order_no, String category,
				String total, String available, String coupon_no, 
				String phone, String token, String operation) {
			this.order_no = order_no;
			this.category = category;
			this.total = total;
			this.available = available;
			this.coupon_no = coupon_no;
			this.phone = phone;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.payTimeSplitOrder(order_no, category, total, available, coupon_no, phone, token, operation);
		}
		
	}
	

	@Override
	public void payTimeSplitOrder(
			String order_no, String category,
			String total, String available, String coupon_no, 
			String phone, String token, String operation) {
		mWorker.post(new Runnable_payTimeSplitOrder(order_no, category, total, available, coupon_no, phone, token, operation));
	}
	

	class Runnable_onUserPrePay implements Runnable {
		private String phone;
		private String token;
		private String operation;
		
		/**
		 * Keyed by phone instead of an order number.
		 */
		public Runnable_onUserPrePay(String phone, String token, String operation) {
			this.phone = phone;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			mImpl.onUserPrePay(phone, token, operation);
		}
		
	}
	

	@Override
	public void onUserPrePay(String phone, String token, String operation) {
		mWorker.post(new Runnable_onUserPrePay(phone, token, operation));
	}
	
	@Override
	public OrderBean getOrder() {
		// Each getter returns what the impl holds right now and does not wait for runnables still
		// queued on the worker, so a getter called right after posting a request can still return
		// the earlier result.
		return mImpl.getOrder();
	}

	@Override
	public String getBalanceAvailable() {
		return mImpl.getBalanceAvailable();
	}

	@Override
	public OrderCalcfeeBean getOrderCalcfee() {
		return mImpl.getOrderCalcfee();
	}

	@Override
	public ReqPay getReqPay() {
		return mImpl.getReqPay();
	}

	@Override
	public WeiXinStatusBean getWeiXinStatus() {
		return mImpl.getWeiXinStatus();
	}

	@Override
	public DealCouponBean getDealCoupon() {
		return mImpl.getDealCoupon();
	}

	@Override
	public String getUPMPTN() {
		return mImpl.getUPMPTN();
	}

	@Override
	public void onSuccess(final String operation) {
		// Posting moves listener calls onto mHandler's thread, whatever thread the impl calls back
		// on.
		mHandler.post(new Runnable() {
			public void run() {
				for(ActionListener l : listeners) {
					if(l!=null)l.onSuccess(operation);
				}
			}
		});
	}

	@Override
	public void onFailure(final String operation, final int errCode, final String reason) {
		mHandler.post(new Runnable() {
			public void run() {
				for(ActionListener l : listeners) {
					if(l!=null) {
						String msg = reason;
						// Codes 1, 2 and 3 always get their string resource; code 4 keeps the
						// given reason and only falls back to the generic failure text when the
						// reason is empty; any other code passes the reason through unchanged.
						switch(errCode) {
						case 2:msg = mContext.getString(R.string.msg_err_network);break;
						case 3:msg = mContext.getString(R.string.msg_err_time_out);break;
						case 1:msg = mContext.getString(R.string.msg_err_params);break;
						case 4:if(TextUtils.isEmpty(msg))msg = mContext.getString(R.string.msg_err_fail);break;
						}
						l.onFailure(operation, errCode, msg);
					}
				}
			}
		});
	}
	
}
