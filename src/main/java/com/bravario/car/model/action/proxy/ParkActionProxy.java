/*
 * Posts park-info and free-parking requests to the worker handler and relays results to attached
 * listeners on the other handler. There is no request queue: each call posts its own runnable. The
 * impl is built with this proxy as its listener. onSuccess and onFailure move delivery onto
 * mHandler and map error codes to localized messages. The no-argument getParkInfo reads the impl
 * directly on the caller's thread.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.ParkAction;
import com.bravario.car.model.action.impl.ParkActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.FreeParkInfoBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 停车代理
 */
public class ParkActionProxy implements ParkAction, ActionListener {

	private Context	             mContext;
	/**
	 * Every listener callback is posted to this handler.
	 */
	private Handler	             mHandler;
	/**
	 * Both request runnables are posted to this handler.
	 */
	private Handler	             mWorker;

	private ParkActionImpl	     mImpl;
	private List<ActionListener>	listeners;

	public ParkActionProxy(Handler worker, Handler handler, Context context,
			HttpConnection conn) {
		mWorker = worker;
		mHandler = handler;
		mContext = context;

		mImpl = new ParkActionImpl(conn, this);
		// A listener may detach while being told a result (ActivityParkingCar does).
		listeners = new CopyOnWriteArrayList<ActionListener>();
	}

	@Override
	public void attach(ActionListener l) {
		// Null is ignored, and a listener added twice is notified twice.
		if (l != null) {
			listeners.add(l);
		}
	}

	@Override
	public void detach(ActionListener l) {
		if (l != null && listeners.contains(l)) {
			listeners.remove(l);
		}
	}

	@Override
	public void getParkInfo(String phone, String whichAck) {
		// Calls are not deduplicated; two quick calls post two requests.
		mWorker.post(new Runnable_getParkInfo(phone, whichAck));
	}

	@Override
    public void freeparkCar(FreeParkInfoBean freeParkInfoBean, String whichAck) {
        mWorker.post(new Runnable_freeparkCar(freeParkInfoBean, whichAck));
    }

    @Override
    public FreeParkInfoBean getParkInfo() {
	    // This is read on the caller's thread rather than posted to the worker.
	    return mImpl.getParkInfo();
	}

	@Override
	public void onSuccess(final String whichAck) {
		// Listeners are called on mHandler's thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (ActionListener l : listeners) {
					if (l != null) {
						l.onSuccess(whichAck);
					}
				}
			}
		});

	}

	@Override
	public void onFailure(final String whichAck, final int errCode,
			final String reason) {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (ActionListener l : listeners) {
					if (l != null) {
						String rsn = reason;
						// Codes 1 to 3 get fixed localized messages, and code 4 keeps a non-empty
						// reason or falls back to msg_err_fail. Any other code passes the reason
						// through.
						switch (errCode) {
						case 1:
							rsn = mContext.getString(R.string.msg_err_params);
							break;
						case 2:
							rsn = mContext.getString(R.string.msg_err_network);
							break;
						case 3:
							rsn = mContext.getString(R.string.msg_err_time_out);
							break;
						case 4:
							if (TextUtils.isEmpty(rsn)) {
								rsn = mContext.getString(R.string.msg_err_fail);
							}
							break;
						}
						l.onFailure(whichAck, errCode, rsn);
					}
				}

			}
		});

	}

	class Runnable_getParkInfo implements Runnable {

		private String	phone;
		private String	whichAck;

		public Runnable_getParkInfo(String phone, String whichAck) {
			this.phone = phone;
			this.whichAck = whichAck;
		}

		@Override
		public void run() {
			mImpl.getParkInfo(phone, whichAck);
		}

	}
	
	class Runnable_freeparkCar implements Runnable {

        private String	      whichAck;
        private FreeParkInfoBean	freeParkInfoBean;

        public Runnable_freeparkCar(FreeParkInfoBean freeParkInfoBean, String whichAck) {
            this.freeParkInfoBean = freeParkInfoBean;
            this.whichAck = whichAck;
        }

        @Override
        public void run() {
            // The bean reference handed to freeparkCar is the one passed to the impl here.
            mImpl.freeparkCar(freeParkInfoBean, whichAck);
        }

    }
}
