/*
 * Wraps MyCarActionImpl so that some car calls run on the worker handler and their results reach
 * listeners on the result handler. updateMyCar, mycarTimeList and badgeMyCarOrder wrap their
 * arguments in small Runnables and post them to the worker handler. The photo, licence, insurance
 * and car getter/setter methods call the impl directly on the caller's thread. The impl is built
 * with this proxy as its listener, and each onSuccess or onFailure it reports is re-posted to the
 * result handler, which passes it to the listeners attached at that moment.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.impl.MyCarActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.model.bean.MyCarOrderBadgeBean;
import com.bravario.car.model.bean.UserBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.List;

public class MyCarActionProxy implements MyCarAction, ActionListener {

	/**
	 * Handler whose queue runs the posted impl calls one at a time, in the order they were posted.
	 */
	private Handler mWorker;
	/**
	 * Handler that delivers results; the listener list is iterated only inside runnables posted
	 * here.
	 */
	private Handler mHandler;
	private Context mContext;

	/**
	 * Created with this proxy as its listener, so the impl's callbacks arrive in onSuccess and
	 * onFailure below.
	 */
	private MyCarActionImpl mImpl;
	
	private List<ActionListener> listeners;
	
	public MyCarActionProxy(Handler worker, Handler handler, Context context, HttpConnection conn) {
		mWorker = worker;
		mHandler = handler;
		mContext = context;
		
		mImpl = new MyCarActionImpl(conn, this);
		
		listeners = new ArrayList<ActionListener>();
	}
	
	@Override
	public void attach(ActionListener actionListener) {
		// Duplicates are not filtered: a listener attached twice is called twice per result, and
		// detach removes only one copy.
		if (actionListener != null)
			listeners.add(actionListener);
	}

	@Override
	public void detach(ActionListener actionListener) {
		if(actionListener != null && listeners.contains(actionListener))
			listeners.remove(actionListener);
	}

	@Override
	public void updateMyCar(MyCarBean update, UserBean user, String operation) {
		// Returns at once; the impl call happens later, when the worker handler reaches this
		// runnable.
		mWorker.post(new Runnable_updateMyCar(update, user, operation));
	}
	
	/**
	 * Holds references to the arguments until the worker runs it; the beans are not copied, so
	 * changes made to them before then are seen by the impl.
	 */
	class Runnable_updateMyCar implements Runnable {
		private MyCarBean update;
		private UserBean user;
		private String operation;

		public Runnable_updateMyCar(MyCarBean update, UserBean user,
				String operation) {
			this.update = update;
			this.user = user;
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.updateMyCar(update, user, operation);
		}
		
	}

	@Override
	public void mycarTimeList(String phone, String token, String operation) {
		mWorker.post(new Runnable_mycarTimeList(phone, token, operation));
	}
	
	class Runnable_mycarTimeList implements Runnable {
		private String phone;
		private String token;
		private String operation;

		public Runnable_mycarTimeList(String phone, String token,
				String operation) {
			this.phone = phone;
			this.token = token;
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.mycarTimeList(phone, token, operation);
		}

	}

	@Override
	public void badgeMyCarOrder(String phone, String token, String operation) {
		mWorker.post(new Runnable_badgeMyCarOrder(phone, token, operation));
	}
	
	@Override
	public void updateMyCarPhoto(int photoFlag, String photoUrl, UserBean user) {
		// Unlike the three methods above, this runs synchronously on the caller's thread, as do
		// the licence and insurance updates.
		this.mImpl.updateMyCarPhoto(photoFlag, photoUrl, user);
	}

	@Override
	public void updateDrivingLicense(String photoUrl, UserBean user) {
		this.mImpl.updateDrivingLicense(photoUrl, user);
	}

	@Override
	public void updateInsurance(String photoUrl, UserBean user) {
		this.mImpl.updateInsurance(photoUrl, user);
	}

	@Override
	public String getMyCarNo() {
		return this.mImpl.getMyCarNo();
	}

	@Override
	public MyCarOrderBadgeBean getMyCarOrderBadge() {
		return this.mImpl.getMyCarOrderBadge();
	}

	class Runnable_badgeMyCarOrder implements Runnable {
		private String phone;
		private String token;
		private String operation;

		public Runnable_badgeMyCarOrder(String phone, String token,
				String operation) {
			this.phone = phone;
			this.token = token;
			this.operation = operation;
		}

		@Override
		public void run() {
			mImpl.badgeMyCarOrder(phone, token, operation);
		}
		
	}

	@Override
	public void onSuccess(final String operation) {
		// The impl may call this from the worker's thread; posting moves every listener callback
		// onto mHandler's thread.
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				for (ActionListener listener : listeners) {
					if (listener != null)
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
				for (ActionListener listener : listeners) {
					if (listener != null) {
						String reasonStr = reason;
						// Codes 1 to 3 replace the reason with a localized message. With errCode 2
						// and reason "socket closed", listeners get msg_err_network. With errCode
						// 4, an empty reason becomes msg_err_fail and a non-empty one is kept. Any
						// other code passes reason unchanged.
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

	@Override
	public MyCarBean getMyCar() {
		// Reads the impl's car directly on the caller's thread, without going through either
		// handler.
		return mImpl.getMyCar();
	}

	@Override
	public void setMyCar(MyCarBean car) {
		mImpl.setMyCar(car);
	}

}
