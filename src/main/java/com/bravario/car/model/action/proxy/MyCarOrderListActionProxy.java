/*
 * Serves paged order lists for three categories (0, 1 and 2) by posting each fetch to a worker
 * handler and passing results to attached listeners on a second handler. For each category at most
 * one query runs and at most one waits, and a newer request replaces the waiting one. Listeners
 * only hear about a query that finished with nothing queued behind it. The last finished query is
 * kept so loadMore and loadRefresh can repeat it for the next page or for page 1. Both do nothing
 * while a query is running or waiting. Reads such as size and orderAt go straight to the
 * implementation.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.MyCarOrderListAction;
import com.bravario.car.model.action.impl.MyCarOrderListActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.List;

public class MyCarOrderListActionProxy implements MyCarOrderListAction, ActionListener {
	/**
	 * Created with this proxy as its listener, so results that it reports come back through
	 * onSuccess and onFailure below.
	 */
	private MyCarOrderListActionImpl mImpl;
	private List<ActionListener> listeners;
	/**
	 * mWorker runs the fetches; mHandler is where listener callbacks are delivered.
	 */
	private Handler mWorker;
	private Handler mHandler;
	private Context mContext;
	
	/**
	 * All four arrays are indexed by category. RunOvers holds the last finished query, or after a
	 * failure a copy one page back, so loadMore and loadRefresh can reuse its arguments.
	 */
	private Object[] mQuery_Locks;
	private Runnable_listOrders[] mQuery_RunOvers;
	private Runnable_listOrders[] mQuery_Runnings;
	private Runnable_listOrders[] mQuery_Pendings;
	
	public MyCarOrderListActionProxy(Handler worker, Handler handler, Context context, HttpConnection conn) {
		mWorker = worker;
		mHandler = handler;
		mContext = context;
		mImpl = new MyCarOrderListActionImpl(conn, this);
		listeners = new ArrayList<ActionListener>();
		
		// Size 3 matches categories 0 to 2; the range checks in the public methods keep every
		// index inside these arrays.
		mQuery_Locks = new Object[3];
		mQuery_RunOvers = new Runnable_listOrders[3];
		mQuery_Runnings = new Runnable_listOrders[3];
		mQuery_Pendings = new Runnable_listOrders[3];
		
		for (int i = 0; i < 3; i++) {
			mQuery_Locks[i] = new Object();
		}
	}

	@Override
	public void attach(ActionListener actionListener) {
		if(actionListener!=null){
			listeners.add(actionListener);
		}		
	}

	@Override
	public void detach(ActionListener actionListener) {
		if(actionListener!=null&&listeners.contains(actionListener)){
			listeners.remove(actionListener);
		}
	}

	@Override
	public int size(int category) {
		// An out-of-range category answers 0 without asking the implementation; orderAt and
		// couldLoadMore below answer null and false in the same way.
		if(category!=0
		&& category!=1
		&& category!=2)return 0;
		return mImpl.size(category);
	}

	@Override
	public OrderBean orderAt(int category, int position) {
		if(category!=0
		&& category!=1
		&& category!=2)return null;
		return mImpl.orderAt(category, position);
	}

	@Override
	public boolean couldLoadMore(int category) {
		if(category!=0
		&& category!=1
		&& category!=2)return false;
		return mImpl.couldLoadMore(category);
	}

	/**
	 * The fields are public so that loadMore and loadRefresh can rebuild a query from the stored
	 * copy.
	 */
	class Runnable_listOrders implements Runnable {
		public String phone;
		public String token;
		public String carno;
		public int category;
		public int cursor;
		public String operation;
		
		public Runnable_listOrders(String phone, String token, String carno, int category, int cursor, String operation) {
			this.phone = phone;
			this.token = token;
			this.carno = carno;
			this.category = category;
			this.cursor = cursor;
			this.operation = operation;
		}
		
		@Override
		public void run() {
			// Passes its own listener rather than the proxy, so the queue slots are updated before
			// any attached listener is told.
			mImpl.listOrders(phone, token, carno, category, cursor, operation, new ActionListener() {
				@Override
				public void onSuccess(String operation) {
					synchronized(mQuery_Locks[category]) {
						// Whatever sits in the running slot becomes the last finished query, the
						// base for later loadMore and loadRefresh calls.
						mQuery_RunOvers[category] = mQuery_Runnings[category];
						mQuery_Runnings[category] = null;
						if(mQuery_Pendings[category]!=null) {//还有排队任务
							mQuery_Runnings[category] = mQuery_Pendings[category];//排入执行队列
							mQuery_Pendings[category] = null;//排队任务清空
							return;//继续执行排队任务
						}
					}					
					// Reached only when nothing was queued, so a burst of requests leads to one
					// notification, for the newest query.
					MyCarOrderListActionProxy.this.onSuccess(operation);
				}
				
				@Override
				public void onFailure(String operation, int errCode, String reason) {
					// Example: a failed page 3 is stored as cursor 2, so loadMore asks for page 3
					// again; a failed page 1 is stored as 0, so loadMore asks for page 1.
					synchronized(mQuery_Locks[category]) {
						// Kept one page back, so loadMore asks for the failed page again.
						mQuery_RunOvers[category] = new Runnable_listOrders(phone, token, carno,
								category, cursor - 1, Runnable_listOrders.this.operation);
						mQuery_Runnings[category] = null;
						if(mQuery_Pendings[category]!=null) {//还有排队任务
							mQuery_Runnings[category] = mQuery_Pendings[category];//排入执行队列
							mQuery_Pendings[category] = null;//排队任务清空
							return;//继续执行排队任务
						}
					}
					MyCarOrderListActionProxy.this.onFailure(operation, errCode, reason);
				}
			});
		}
	}
	
	private void listOrders(String phone, String token, String carno, int category, int cursor, String operation) {
		Runnable_listOrders runnable = new Runnable_listOrders(phone, token, carno, category, cursor, operation);
		synchronized(mQuery_Locks[category]) {
			if(mQuery_Runnings[category]==null){//没有执行任务，排入执行队列
				mQuery_Runnings[category] = runnable;
			} else if(mQuery_Pendings[category]==null){//有执行任务，没有排队任务，排入排队队列
				mQuery_Pendings[category] = runnable;				
			} else {//有执行任务，有排队任务，清空排队队列
				// Removes the older waiting runnable from the worker queue if it has not started,
				// so only the newest waiting request runs.
				mWorker.removeCallbacks(mQuery_Pendings[category]);
				mQuery_Pendings[category] = runnable;				
			}
		}
		// Posted in every branch; a waiting runnable sits behind the running one in the worker's
		// queue.
		mWorker.post(runnable);
	}
	
	@Override
	public void listOrders(String phone, String token, String carno, int category, String operation) {
		// A bad category is reported as errCode 1, which onFailure turns into the parameter error
		// text; a valid one starts at page 1.
		if(category!=0
		&& category!=1
		&& category!=2) onFailure(operation, 1, "");
		else listOrders(phone, token, carno, category, 1, operation);
	}

	@Override
	public void loadMore(int category) {
		if(category!=0
		&& category!=1
		&& category!=2) return;
		boolean havingItem = false;
		boolean loadRequest = false;
		Runnable_listOrders runnable = null;
		synchronized(mQuery_Locks[category]) {
			havingItem = mQuery_Runnings[category]!=null;
			havingItem |= mQuery_Pendings[category]!=null;
			loadRequest = mQuery_RunOvers[category]!=null;
			runnable = mQuery_RunOvers[category];
		}
		// Example: if page 2 was the last to finish, this asks for page 3. Before any query has
		// finished, RunOvers is null and nothing happens.
		if(!havingItem&&loadRequest) {
			listOrders(runnable.phone, runnable.token, runnable.carno, runnable.category, runnable.cursor + 1, runnable.operation);
		}
	}

	@Override
	public void loadRefresh(int category) {
		if(category!=0
		&& category!=1
		&& category!=2) return;
		boolean havingItem = false;
		boolean loadRequest = false;
		Runnable_listOrders runnable = null;
		synchronized(mQuery_Locks[category]) {
			havingItem = mQuery_Runnings[category]!=null;
			havingItem |= mQuery_Pendings[category]!=null;
			loadRequest = mQuery_RunOvers[category]!=null;
			runnable = mQuery_RunOvers[category];
		}
		if(!havingItem&&loadRequest) {
			// Restarts at page 1 with the phone, token, carno and operation of the last finished
			// query.
			listOrders(runnable.phone, runnable.token, runnable.carno, runnable.category, 1, runnable.operation);
		}
	}
	
	@Override
	public void onSuccess(final String operation) {
		// Moves delivery onto mHandler's thread, whatever thread the implementation reported on.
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
						// given reason unless it is empty; any other code passes the reason
						// unchanged.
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
