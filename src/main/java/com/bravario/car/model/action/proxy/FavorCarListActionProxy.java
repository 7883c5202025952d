/*
 * Runs favorite-car list requests on the worker handler and reports their outcome to attached
 * listeners on the second handler. Each request is wrapped in a Runnable_listFavorCars and booked
 * into one running slot and one pending slot under mQuery_Lock. A newer request displaces an older
 * pending one. When the implementation answers, the callback frees the running slot, promotes any
 * pending request, and reports only when nothing is left waiting. The last finished request is
 * kept in mQuery_RunOver so loadMore and loadRefresh can reuse its phone, token and operation.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.FavorCarListAction;
import com.bravario.car.model.action.impl.FavorCarListActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CarListBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.List;

public class FavorCarListActionProxy implements FavorCarListAction, ActionListener {
	
	/**
	 * Handler whose thread runs the list requests.
	 */
	private Handler mWorker;
	/**
	 * Handler whose thread calls the listeners.
	 */
	private Handler mHandler;
	/**
	 * Attaching the same listener twice makes it notified twice, and each detach removes only one
	 * copy.
	 */
	private List<ActionListener> listeners;
	private Context mContext;
	private FavorCarListActionImpl mImpl;
	
	
	public FavorCarListActionProxy(Handler worker, Handler handler, Context context, HttpConnection HttpConn) {
		mWorker = worker;
		mHandler = handler;
		mContext = context;
		// The proxy hands itself to the implementation as its listener, so results reported
		// through it reach onSuccess and onFailure below.
		mImpl = new FavorCarListActionImpl(HttpConn, this);
		
		listeners = new ArrayList<ActionListener>();
	}



	@Override
	public void attach(ActionListener actionListener) {
		if(actionListener != null)
		{
			listeners.add(actionListener);
		}
	}

	@Override
	public void detach(ActionListener actionListener) {
		if(actionListener != null && listeners.contains(actionListener))
		{
			listeners.remove(actionListener);
		}
	}

	/**
	 * Guards the three slots below: at most one running and one pending request, plus the last one
	 * that finished, which stays null until a request completes.
	 */
	private Object mQuery_Lock = new Object();
	private Runnable_listFavorCars mQuery_Running;
	private Runnable_listFavorCars mQuery_Pending;
	private Runnable_listFavorCars mQuery_RunOver;
	@Override
	public void listFavorCars(String phone, String token, String operation) {
		// A fresh listing always starts at page 1.
		listFavorCars(phone, token, 1, operation);
	}

	@Override
	public void loadMore() {
		boolean hasRunning = false;
		boolean hasPending = false;
		boolean hasRunOver = false;
		Runnable_listFavorCars r = null;
		synchronized (mQuery_Lock) {
			hasRunning = (null != mQuery_Running);
			hasPending = (null != mQuery_Pending);
			hasRunOver = (null != mQuery_RunOver);
			r = mQuery_RunOver;
		}
		//不存在执行中的,也不存在等待中的
		if( !hasRunning && !hasPending && hasRunOver){
			// Example: if the last finished request had cursor 2, this asks for cursor 3 with the
			// same phone, token and operation. Before any request has finished, RunOver is null
			// and the call does nothing.
			listFavorCars(r.phone, r.token, r.cursor+1, r.operation);
		}
	}

	@Override
	public void loadRefresh() {
		boolean hasRunning = false;
		boolean hasPending = false;
		boolean hasRunOver = false;
		Runnable_listFavorCars r = null;
		synchronized (mQuery_Lock) {
			hasRunning = (null != mQuery_Running);
			hasPending = (null != mQuery_Pending);
			hasRunOver = (null != mQuery_RunOver);
			r = mQuery_RunOver;
		}
		//不存在执行中的,也不存在等待中的
		if( !hasRunning && !hasPending && hasRunOver){
			// Starts again from page 1 with the last finished request's parameters, and is
			// likewise ignored while anything is running or pending.
			listFavorCars(r.phone, r.token, 1, r.operation);
		}
	}
	
	/**
	 * Every request is posted to the worker, including one that only becomes pending; the slots
	 * decide which completion gets reported.
	 */
	private void listFavorCars(String phone, String token, int cursor, String operation){
		Runnable_listFavorCars r = new Runnable_listFavorCars(phone, token, cursor, operation);
		//去排队
		synchronized (mQuery_Lock) {
			// An idle queue takes r as running, and with one running r waits as pending. With both
			// slots filled, the old pending request is pulled from the worker queue if it has not
			// started yet and r takes its place, so at most one request is pending.
			if(null == mQuery_Running){
				//队列空闲，抢占
				mQuery_Running = r;
			}else if(null == mQuery_Pending){
				//执行任务太多，等待
				mQuery_Pending = r;
			}else{
				//废任务，同一时刻支持最多一个执行，一个等待
				mWorker.removeCallbacks(mQuery_Pending);
				//就地循环抢占
				mQuery_Pending = r;
			}
		}
		//提交执行
		mWorker.post(r);
	}

	
	
	//接口通知事件
	@Override
	public void onSuccess(final String operation) {
		// Listeners are called on mHandler's thread in attach order, and null entries are skipped.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for(ActionListener l : listeners)
				{
					if(l != null)
					{
						l.onSuccess(operation);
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
				for(ActionListener l : listeners)
				{
					if(l != null)
					{
						// The message is chosen per listener: codes 1 to 3 use fixed resource
						// texts, 4 keeps the reason unless it is empty, and any other code passes
						// the reason unchanged.
						String msg = reason;
						switch (errCode) {
						case 1:
							msg = mContext.getString(R.string.msg_err_params);
							break;
						case 2:
							msg = mContext.getString(R.string.msg_err_network);
							break;							
						case 3:
							msg = mContext.getString(R.string.msg_err_time_out);
							break;
						case 4:
							if (TextUtils.isEmpty(msg)) {
								msg = mContext.getString(R.string.msg_err_fail);
							}
							break;
						}
						l.onFailure(operation, errCode, msg);
					}
				}
			}
		});
	}
	

	@Override
	public boolean couldLoadMore() {
		return mImpl.couldLoadMore();
	}

	@Override
	public CarListBean.CarListItem carAt(int position) {
		return mImpl.carAt(position);
	}

	@Override
	public int size() {
		return mImpl.size();
	}
	
	@Override
	public List<CarListBean> getFavorCars() {
		return mImpl.getFavorCars();
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	class Runnable_listFavorCars implements Runnable{
		/**
		 * Public so loadMore and loadRefresh can read them back from the RunOver copy.
		 */
		public String phone;
		public String token;
		public int cursor;
		public String operation;
		public Runnable_listFavorCars(String _phone, String _token, int _cursor, String _operation){
			phone = _phone;
			token = _token;
			cursor = _cursor;
			operation = _operation;
		}
		@Override
		public void run() {
			// Runs on the worker thread; the anonymous listener does the slot hand-over before
			// anything is reported.
			mImpl.listFavorCars(phone, token, cursor, operation, 
						new ActionListener(){
							@Override
							public void onSuccess(String operation) {
								synchronized (mQuery_Lock) {
									// Whatever is marked running becomes RunOver, so a later
									// loadMore continues from its cursor. If a request is pending,
									// it is promoted and this success stays silent, because that
									// newer request will report.
									mQuery_RunOver = mQuery_Running;
									mQuery_Running = null;
									if(null != mQuery_Pending){
										//将"正在等待"的，变为”正在执行“
										mQuery_Running = mQuery_Pending;
										mQuery_Pending = null;
										return ;						
									}
								}
								//没有正在等的，则说明，自己可以汇报自己的最终成功
								FavorCarListActionProxy.this.onSuccess(operation);
							}
							@Override
							public void onFailure(String operation, int errCode, String reason) {
								// Same hand-over as onSuccess, except RunOver is kept one page back
								// so loadMore asks for the failed page again. A failure is
								// reported only if nothing waits behind it.
								synchronized (mQuery_Lock) {
									// Example: a failure at cursor 1 stores cursor 0, so loadMore
									// asks for cursor 1 again.
									mQuery_RunOver = new Runnable_listFavorCars(phone, token, cursor - 1,
											Runnable_listFavorCars.this.operation);
									mQuery_Running = null;
									if(null != mQuery_Pending){
										//将"正在等待"的，变为”正在执行“
										mQuery_Running = mQuery_Pending;
										mQuery_Pending = null;
										return ;						
									}
								}
								//没有正在等的，则说明，自己可以汇报自己的最终失败
								FavorCarListActionProxy.this.onFailure(operation, errCode, reason);
							}
						});
		}
	}
}
