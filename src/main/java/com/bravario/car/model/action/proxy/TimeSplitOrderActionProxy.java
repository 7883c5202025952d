/*
 * Submits time-split orders in the background and relays the result to registered listeners on the
 * delivery handler's thread. TimeSplitOrderSubmit packs its nine arguments into a Runnable posted
 * to the worker handler. The impl, created with this proxy as listener, reports back through
 * onSuccess/onFailure, which are reposted to mHandler and broadcast. getTimeSplitOrder reads the
 * impl directly and is not queued, so it can run before a pending submit has executed.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.TimeSplitOrderAction;
import com.bravario.car.model.action.impl.TimeSplitOrderActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.TimeSplitOrderBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.List;

public class TimeSplitOrderActionProxy implements TimeSplitOrderAction, ActionListener {
	private Handler mWorker, mHandler;
	private Context mContext;
	private TimeSplitOrderActionImpl mImpl;
	private List <ActionListener> listeners;
	
	public TimeSplitOrderActionProxy(Handler worker, Handler handler, Context context, HttpConnection conn) {
		mWorker = worker;
		mHandler = handler;
		mContext = context;
		// Handing this to the impl makes every impl result pass through the handler reposting
		// below.
		mImpl = new TimeSplitOrderActionImpl(conn, this);
		listeners = new ArrayList <ActionListener>();
	}
	
	@Override
	public void attach(ActionListener actionListener) {
		if (actionListener != null) {
			// Null listeners are dropped; the same listener may be added more than once and is
			// then notified once per entry.
			listeners.add(actionListener);
		}
	}
	
	@Override
	public void detach(ActionListener actionListener) {
		if (actionListener != null && listeners.contains(actionListener)) {
			listeners.remove(actionListener);
		}
	}
	
	@Override
	public void TimeSplitOrderSubmit(String store_from, String store_to, String time_from, String time_to,
			String service_type, int carNum, String phone, String token, String operation) {
		// Argument order must match the Runnable's constructor exactly; carNum is the only
		// non-String value.
		mWorker.post(new Runnable_TimeSplitOrderSubmit(store_from, store_to, time_from, time_to, service_type,
				carNum, phone, token, operation));
	}
	
	class Runnable_TimeSplitOrderSubmit implements Runnable {
		private String store_from, store_to, time_from, time_to, service_type;
		private int carNum;
		private String phone, token;
		private String operation;
		
		public Runnable_TimeSplitOrderSubmit(String store_from, String store_to, String time_from, String time_to,
				String service_type, int carNum, String phone, String token, String operation) {
			this.store_from = store_from;
			this.store_to = store_to;
			this.time_from = time_from;
			this.time_to = time_to;
			this.service_type = service_type;
			this.carNum = carNum;
			this.phone = phone;
			this.token = token;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			// Runs on the worker thread, so the impl's work stays off the thread that called
			// TimeSplitOrderSubmit.
			mImpl.TimeSplitOrderSubmit(store_from, store_to, time_from, time_to, service_type,
					carNum, phone, token, operation);
		}
	}
	
	@Override
	public TimeSplitOrderBean getTimeSplitOrder() {
		// Read directly on the caller's thread without posting, so it does not wait for a queued
		// submit.
		return mImpl.getTimeSplitOrder();
	}

	@Override
	public void onSuccess(final String operation) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Iterates the shared list on the delivery thread; null entries are skipped,
				// though attach never adds them.
				for (ActionListener listener : listeners) {
					if (listener != null) {
						listener.onSuccess(operation);
					}
				}
			}
		});
	}

	@Override
	public void onFailure(final String operation, final int errCode, final String reason) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ActionListener listener : listeners) {
					if (listener != null) {
						// Codes outside 1 to 4 forward the reason unchanged, e.g. errCode 9 passes
						// the supplied text as is.
						String reasonStr = reason;
						// 1: params, 2: network, 3: time out, 4: request failed
						switch (errCode) {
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
							// Code 4 keeps the supplied reason unless it is null or empty, in
							// which case generic msg_err_fail text is used.
							if (TextUtils.isEmpty(reasonStr)) {
								reasonStr = mContext.getString(R.string.msg_err_fail);
							}
							break;
						}
						
						listener.onFailure(operation, errCode, reasonStr);
					}
				}
			}
		});
	}
}
