/*
 * Runs order actions through MyCarOrderActionImpl on the worker handler and delivers their
 * outcomes on the result handler. The status, accept, reject, return-acknowledgement and cancel
 * methods each wrap their arguments in a dedicated Runnable and post it, returning before the impl
 * is called. Posts to one handler run in the order they were made, so two actions issued in a row
 * reach the impl in that order. The impl's onSuccess and onFailure reports are re-posted to
 * mHandler and passed to each non-null attached listener, with errCode turned into string
 * resources.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.MyCarOrderAction;
import com.bravario.car.model.action.impl.MyCarOrderActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.List;

public class MyCarOrderActionProxy implements MyCarOrderAction, ActionListener {
	/**
	 * Queue for the impl calls; nothing in this class removes a posted action, so once posted it
	 * runs.
	 */
	private Handler mWorker;
	private Handler mHandler;
	private Context mContext;

	private MyCarOrderActionImpl mImpl;
	
	/**
	 * ArrayList changed by attach and detach and iterated inside runnables on mHandler.
	 */
	private List<ActionListener> listeners;
	
	public MyCarOrderActionProxy(Handler worker, Handler handler, Context context, HttpConnection conn) {
		mWorker = worker;
		mHandler = handler;
		mContext = context;
		
		mImpl = new MyCarOrderActionImpl(conn, this);
		listeners = new ArrayList<ActionListener>();
	}
	@Override
	public void attach(ActionListener actionListener) {
		if(actionListener != null)
			listeners.add(actionListener);
	}

	@Override
	public void detach(ActionListener actionListener) {
		// Removes only the first occurrence, so a listener attached twice must be detached twice.
		if(actionListener != null && listeners.contains(actionListener))
			listeners.remove(actionListener);
	}

	@Override
	public void statusOrder(String order_no, String token, String operation) {
		// Returns immediately; the outcome arrives later through listener callbacks, not as a
		// return value.
		mWorker.post(new Runnable_statusOrder(order_no, token, operation));
	}
	
	class Runnable_statusOrder implements Runnable {
		private String order_no;
		private String token;
		private String operation;

		public Runnable_statusOrder(String order_no, String token,
				String operation) {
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
	public void acceptOrder(String order_no, String phone, String token,
			String operation) {
		// Accept and reject carry the phone number as well as the token.
		mWorker.post(new Runnable_acceptOrder(order_no, phone, token, operation));
	}
	
	/**
	 * Holds the four arguments until the worker runs it, once.
	 */
	class Runnable_acceptOrder implements Runnable {
		private String order_no;
		private String phone;
		private String token;
		private String operation;

		public Runnable_acceptOrder(String order_no, String phone, String token,
				String operation) {
			this.order_no = order_no;
			this.phone = phone;
			this.token = token;
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.acceptOrder(order_no, phone, token, operation);
		}
		
	}

	@Override
	public void rejectOrder(String order_no, String phone, String token,
			String operation) {
		mWorker.post(new Runnable_rejectOrder(order_no, phone, token, operation));
	}
	
	class Runnable_rejectOrder implements Runnable {
		private String order_no;
		private String phone;
		private String token;
		private String operation;

		public Runnable_rejectOrder(String order_no, String phone, String token,
				String operation) {
			this.order_no = order_no;
			this.phone = phone;
			this.token = token;
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.rejectOrder(order_no, phone, token, operation);
		}
		
	}

	@Override
	public void sendBackCarAck(String order_no, String token, String operation) {
		mWorker.post(new Runnable_sendBackCarAck(order_no, token, operation));
	}
	
	class Runnable_sendBackCarAck implements Runnable {
		private String order_no;
		private String token;
		private String operation;

		public Runnable_sendBackCarAck(String order_no, String token,
				String operation) {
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
	public void cancelOrder(String order_no, String token, String operation) {
		// Like the other actions, a cancel posted after an accept runs after it on the worker.
		mWorker.post(new Runnable_cancelOrder(order_no, token, operation));
	}
	
	class Runnable_cancelOrder implements Runnable {
		private String order_no;
		private String token;
		private String operation;

		public Runnable_cancelOrder(String order_no, String token,
				String operation) {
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
	public OrderBean getOrder() {
		return mImpl.getOrder();
	}

	@Override
	public void onSuccess(final String operation) {
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				for(ActionListener listener : listeners) {
					if(listener != null)
						listener.onSuccess(operation);
				}
			}
		};
		this.mHandler.post(myRunnable);
	}
	@Override
	public void onFailure(final String operation, final int errCode,
			final String reason) {
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				for(ActionListener listener : listeners) {
					if(listener != null) {
						String reasonStr = reason;
						// errCode 1 gives msg_err_params even if the reason holds its own text.
						// errCode 4 with a null reason gives msg_err_fail, because
						// TextUtils.isEmpty treats null as empty. A code such as 0 or 7 forwards
						// the reason untouched.
						switch(errCode) {
						case 1:
							reasonStr = mContext.getString(R.string.msg_err_params);
							break;
						case 2:
							reasonStr = mContext.getString(R.string.msg_err_network);
							break;
						case 3:
							reasonStr = mContext.getString(R.string.msg_err_time_out);
							break;
						case 4:
							if(TextUtils.isEmpty(reasonStr))
								reasonStr = mContext.getString(R.string.msg_err_fail);
							break;
						}
						listener.onFailure(operation, errCode, reasonStr);
					}
				}
			}
		};
		this.mHandler.post(myRunnable);
	}
}
