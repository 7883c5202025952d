/*
 * Pages a user's car list through MyCarListActionImpl, with at most one request running and one
 * waiting. Every list request goes through the private listMyCars, which records it as running or
 * pending under mQuery_Lock and then posts it to the worker handler. When the impl reports back,
 * the finished request becomes mQuery_RunOver and any pending one is promoted to running. loadMore
 * and loadRefresh reuse the phone, token and operation from mQuery_RunOver, so a list request must
 * finish before either does anything.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.MyCarListAction;
import com.bravario.car.model.action.impl.MyCarListActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.model.bean.MyCarListBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.List;

public class MyCarListActionProxy implements MyCarListAction, ActionListener {
	private Handler mWorker;
	private Handler mHandler;
	private Context mContext;

	private MyCarListActionImpl mImpl;
	
	private List<ActionListener> listeners;
	
	public MyCarListActionProxy(Handler worker, Handler handler, Context context, HttpConnection conn) {
		mWorker = worker;
		mHandler = handler;
		mContext = context;
		
		mImpl = new MyCarListActionImpl(conn, this);
		listeners = new ArrayList<ActionListener>();
	}
	@Override
	public void attach(ActionListener actionListener) {
		if(actionListener != null)
			listeners.add(actionListener);
	}
	@Override
	public void detach(ActionListener actionListener) {
		if(actionListener != null && listeners.contains(actionListener))
			listeners.remove(actionListener);
	}
	@Override
	public void listMyCars(String phone, String token, String operation) {
		// The public entry point always starts at page 1.
		listMyCars(phone, token, 1, operation);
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
						// Same mapping as in the other proxies: errCode 3 yields msg_err_time_out
						// whatever the reason, and codes outside 1 to 4 keep the reason as given.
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
	public void addNewAddedCar(MyCarBean mycar) {
		mImpl.addNewAddedCar(mycar);
	}
	@Override
	public boolean couldLoadMore() {
		return mImpl.couldLoadMore();
	}
	@Override
	public List<String> getAllCarNOs() {
		return mImpl.getAllCarNOs();
	}
	@Override
	public MyCarBean findByCarNO(String carno) {
		return mImpl.findByCarNO(carno);
	}
	@Override
	public MyCarBean mycarAt(int position) {
		return mImpl.mycarAt(position);
	}
	@Override
	public int size() {
		return mImpl.size();
	}
	@Override
	public String getOwnerStatus() {
		return mImpl.getOwnerStatus();
	}
	@Override
	public int getOwnerStatusInt() {
		return mImpl.getOwnerStatusInt();
	}
	
	/**
	 * Guards the three request slots below, which caller threads and the impl's callbacks both
	 * read and write.
	 */
	private Object mQuery_Lock = new Object();
	/**
	 * Request handed to the worker whose result has not arrived yet.
	 */
	private Runnable_listMyCars mQuery_Running;
	/**
	 * Newest request queued behind the running one; an older pending request is dropped when a
	 * newer one arrives.
	 */
	private Runnable_listMyCars mQuery_Pending;
	/**
	 * Last finished request, kept as the template for loadMore and loadRefresh; null until the
	 * first result arrives.
	 */
	private Runnable_listMyCars mQuery_RunOver;

	@Override
	public void loadMore() {
		boolean bRunning;
		boolean bPending;
		boolean bRunOver;
		Runnable_listMyCars runover;
		
		// Copies the slot state under the lock, then decides outside it.
		synchronized(mQuery_Lock) {
			bRunning = mQuery_Running != null;
			bPending = mQuery_Pending != null;
			bRunOver = mQuery_RunOver != null;
			runover = mQuery_RunOver;
		}
		
		// Acts only when nothing is running or pending and a request has finished. After page 3
		// succeeds, loadMore asks for cursor 4; otherwise the call does nothing.
		if(!bRunning) {
			if(!bPending) {
				if(bRunOver) {
					listMyCars(runover.phone, runover.token, runover.cursor + 1, runover.operation);
				}
			}
		}
	}
	
	@Override
	public void loadRefresh() {
		boolean bRunning;
		boolean bPending;
		boolean bRunOver;
		Runnable_listMyCars runover;

		synchronized(mQuery_Lock) {
			bRunning = mQuery_Running != null;
			bPending = mQuery_Pending != null;
			bRunOver = mQuery_RunOver != null;
			runover = mQuery_RunOver;
		}

		if(!bRunning) {
			if(!bPending) {
				if(bRunOver) {
					// Restarts at cursor 1 with the last request's phone, token and operation,
					// leaving its page number behind.
					listMyCars(runover.phone, runover.token, 1, runover.operation);
				}
			}
		}
	}
	private void listMyCars(String phone, String token, int cursor,	String operation) {
		Runnable_listMyCars runnable = new Runnable_listMyCars(phone, token, cursor, operation);
		// Suppose A is running and B is pending when C arrives: B is taken off the worker queue
		// before it runs and C takes its place, so A and then C run.
		synchronized(mQuery_Lock) {
			if(mQuery_Running == null)
				mQuery_Running = runnable;
			else {
				if(mQuery_Pending == null)
					mQuery_Pending = runnable;
				else {
					// replace the queued request with the newer one
					mWorker.removeCallbacks(mQuery_Pending);
					mQuery_Pending = runnable;
				}
			}
		}
		// The slot is filled before posting, so by the time the worker runs this request the state
		// already names it.
		mWorker.post(runnable);
	}
	
	class Runnable_listMyCars implements Runnable {
		/**
		 * Public so that loadMore and loadRefresh can copy these fields from mQuery_RunOver.
		 */
		public String operation;
		public int cursor;
		public String token;
		public String phone;

		public Runnable_listMyCars(String phone, String token, int cursor, String operation) {
			this.phone = phone;
			this.token = token;
			this.cursor = cursor;
			this.operation = operation;
		}
		@Override
		public void run() {
			mImpl.listMyCars(phone, token, cursor, operation, new ActionListener() {
				@Override
				public void onSuccess(String operation) {
					// When a request is pending, listeners are not told of this result; only the
					// promoted request's completion notifies them, so they see the latest query.
					synchronized(mQuery_Lock) {
						mQuery_RunOver = mQuery_Running;
						mQuery_Running = null;
						if(mQuery_Pending != null) {
							mQuery_Running = mQuery_Pending;
							mQuery_Pending = null;
							return;
						}
					}
					MyCarListActionProxy.this.onSuccess(operation);
				}
				@Override
				public void onFailure(String operation, int errCode,
						String reason) {
					// If cursor 1 fails, mQuery_RunOver holds cursor 0 and loadMore requests
					// cursor 1 again. The stored copy keeps this request's own operation, not the
					// one the impl reported.
					synchronized(mQuery_Lock) {
						// Kept one page back, so loadMore asks for the failed page again.
						mQuery_RunOver = new Runnable_listMyCars(phone, token, cursor - 1,
								Runnable_listMyCars.this.operation);
						mQuery_Running = null;
						if(mQuery_Pending != null) {
							mQuery_Running = mQuery_Pending;
							mQuery_Pending = null;
							return;
						}
					}
					// A failure reaches listeners only when nothing newer is pending, as with
					// success.
					MyCarListActionProxy.this.onFailure(operation, errCode, reason);
				}
			});
		}
	}
	@Override
	public List<MyCarListBean> getMyCarLists() {
		return mImpl.getMyCarLists();
	}
}
