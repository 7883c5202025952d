/*
 * Runs invite operations on the worker handler and reports their outcome to attached listeners on
 * the second handler. Invite listings are kept apart by category 0, 1 or 2. Each category has its
 * own lock and its own running, pending and last-finished slot in parallel arrays of length 3, so
 * a request in one category never displaces or waits for another. Within a category a newer
 * request replaces an older pending one, and only the request that finishes with nothing waiting
 * behind it is reported. processRequest skips these slots and is posted straight to the worker.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.InviteAction;
import com.bravario.car.model.action.impl.InviteActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.RequestInviteBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.List;

public class InviteActionProxy implements InviteAction, ActionListener{
	
	/**
	 * Handler whose thread runs listings and request handling.
	 */
	private Handler mWorker;
	/**
	 * Handler whose thread calls the listeners.
	 */
	private Handler mHandler;
	/**
	 * A listener attached twice is notified twice; detach removes one copy.
	 */
	private List<ActionListener> listeners;
	private Context mContext;
	private InviteActionImpl mImpl;
	
	
	public InviteActionProxy(Handler worker, Handler handler, Context context, HttpConnection HttpConn) {
		mWorker = worker;
		mHandler = handler;
		mContext = context;
		// The proxy passes itself to the implementation as its listener.
		mImpl = new InviteActionImpl(HttpConn, this);
		
		listeners = new ArrayList<ActionListener>();

		// Indexed by category; the arrays must cover every category that listInvites, loadMore and
		// loadRefresh accept, which is 0 to 2.
		mQuery_Locks = new Object[3];
		mQuery_RunOvers = new Runnable_listInvites[3];
		mQuery_Runnings = new Runnable_listInvites[3];
		mQuery_Pendings = new Runnable_listInvites[3];
		// Only the locks are created here. All slots start null, so loadMore and loadRefresh do
		// nothing until a listing in that category has finished.
		for(int i=0; i<3; i++){
			mQuery_Locks[i] = new Object();
		}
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
	

	@Override
	public void processRequest(final String category, final String requestee, 
						final String requester, final String operation) {
		
		// Posted without the per-category slots, so several requests can queue on the worker and
		// each runs in turn.
		mWorker.post(new Runnable_processRequest(category, requestee, requester, operation));
	}

	@Override
	public void listInvites(String phone, int category, String operation) {
		// An out-of-range category fails at once with code 1 and an empty reason, which onFailure
		// turns into the parameter-error text. Nothing is posted.
		if(category != 0 && category != 1 && category != 2){
			onFailure(operation, 1, "");
		}else{
			// A fresh listing starts at page 1.
			listInvites(phone, category, 1, operation);	
		}
	}

	@Override
	public void loadMore(int category) {
		// Unlike listInvites, an invalid category is ignored here without any report.
		if(category != 0 && category != 1 && category != 2){
			return ;
		}
		Runnable_listInvites r = null;
		boolean hasRunning = false; 
		boolean hasPending = false;
		boolean hasRunOver = false;
		synchronized (mQuery_Locks[category]) {
			hasRunning = (null != mQuery_Runnings[category]);
			hasPending = (null != mQuery_Pendings[category]);
			hasRunOver = (null != mQuery_RunOvers[category]);
			r = mQuery_RunOvers[category];
		}
		//不存在执行中的,也不存在等待中的
		if( !hasRunning && !hasPending && hasRunOver){
			// Example: if category 2 last finished at cursor 4, this asks for cursor 5 in category
			// 2, but only when that category has nothing running or pending.
			listInvites(r.phone, r.category, r.cursor+1, r.operation);
		}
	}

	@Override
	public void loadRefresh(int category) {
		if(category != 0 && category != 1 && category != 2){
			return ;
		}
		Runnable_listInvites r = null;
		boolean hasRunning = false; 
		boolean hasPending = false;
		boolean hasRunOver = false;
		synchronized (mQuery_Locks[category]) {
			hasRunning = (null != mQuery_Runnings[category]);
			hasPending = (null != mQuery_Pendings[category]);
			hasRunOver = (null != mQuery_RunOvers[category]);
			r = mQuery_RunOvers[category];
		}
		//不存在执行中的,也不存在等待中的
		if( !hasRunning && !hasPending && hasRunOver){
			// Page 1 again, with the last finished request's phone and operation.
			listInvites(r.phone, r.category, 1, r.operation);
		}
	}
	
	
	/**
	 * Each lock guards the entries with the same index in the three slot arrays below.
	 */
	private Object[] mQuery_Locks;
	private Runnable_listInvites[] mQuery_Runnings;
	private Runnable_listInvites[] mQuery_Pendings;
	private Runnable_listInvites[] mQuery_RunOvers;
	
	/**
	 * Callers must pass a category from 0 to 2, or the array lookups fail. Every request is
	 * posted, even a pending one; the slots only decide which completion is reported.
	 */
	private void listInvites(String phone, int category, int cursor, String operation){
		Runnable_listInvites r = new Runnable_listInvites(phone, category, cursor, operation);
		//去排队
		synchronized (mQuery_Locks[category]) {
			// An idle category takes r as running, and with one running r waits as pending. With
			// both filled, the old pending request is pulled from the worker queue if it has not
			// started and r replaces it.
			if(null == mQuery_Runnings[category]){
				//队列空闲，抢占
				mQuery_Runnings[category] = r;
			}else if(null == mQuery_Pendings[category]){
				//执行任务太多，等待
				mQuery_Pendings[category] = r;
			}else{
				//废任务，同一时刻支持最多一个执行，一个等待
				mWorker.removeCallbacks(mQuery_Pendings[category]);
				//就地循环抢占
				mQuery_Pendings[category] = r;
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
						// Codes 1 to 3 map to fixed resource texts, 4 keeps a non-empty reason or
						// falls back to the generic failure text, and other codes pass the reason
						// unchanged.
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
		//////////////////////////////////////////////////////////////////////////
		class Runnable_processRequest implements Runnable{
			/**
			 * The category here is a string passed through unchanged, unlike the int categories of
			 * the listings.
			 */
			private String category;
			private String requestee;
			private String requester;
			private String operation;
			
			public Runnable_processRequest(String category, String requestee, String requester, String operation){
				this.category = category;
				this.requestee = requestee;
				this.requester = requester;
				this.operation = operation;
			}
			
			@Override
			public void run() {
				// Runs on the worker thread; any outcome depends on what the implementation
				// reports back to this proxy.
				mImpl.processRequest(category, requestee, requester, operation);
			}
			
		}
		
		//////////////////////////////////////////////////////////////////////////
		class Runnable_listInvites implements Runnable{
			public String phone;
			public int category;
			public int cursor;
			public String operation;
			public Runnable_listInvites(String _phone, int _category, 
					int _cursor, String _operation){
				phone = _phone;
				category = _category;
				cursor = _cursor;
				operation = _operation;
			}
			@Override
			public void run() {
				// The callback touches only this request's category slots, under that category's
				// lock.
				mImpl.listInvites(phone, category, cursor, operation, new ActionListener(){
					@Override
					public void onSuccess(String operation) {
						synchronized (mQuery_Locks[category]) {
							// The running request becomes RunOver for later loadMore calls. A
							// pending request in the same category is promoted, and this success
							// stays silent so only the newest one reports.
							mQuery_RunOvers[category] = mQuery_Runnings[category];
							mQuery_Runnings[category] = null;
							if(null != mQuery_Pendings[category]){
								//将"正在等待"的，变为”正在执行“
								mQuery_Runnings[category] = mQuery_Pendings[category];
								mQuery_Pendings[category] = null;
								return ;						
							}
						}
						//没有正在等的，则说明，自己可以汇报自己的最终成功
						InviteActionProxy.this.onSuccess(operation);
					}
					@Override
					public void onFailure(String operation, int errCode, String reason) {
						// Same hand-over for failures, except RunOver is kept one page back so
						// loadMore asks for the failed page again: reported only when nothing in
						// this category waits.
						synchronized (mQuery_Locks[category]) {
							// Example: a failure at cursor 3 stores cursor 2, so the next loadMore
							// asks for cursor 3 again.
							mQuery_RunOvers[category] = new Runnable_listInvites(phone, category,
									cursor - 1, Runnable_listInvites.this.operation);
							mQuery_Runnings[category] = null;
							if(null != mQuery_Pendings[category]){
								//将"正在等待"的，变为”正在执行“
								mQuery_Runnings[category] = mQuery_Pendings[category];
								mQuery_Pendings[category] = null;
								return ;						
							}
						}
						//没有正在等的，则说明，自己可以汇报自己的最终失败
						InviteActionProxy.this.onFailure(operation, errCode, reason);
					}
				});
			}
		}


		@Override
		public String getAllIgnoreRequester() {
			// The getters below delegate to the implementation and take no category lock.
			return mImpl.getAllIgnoreRequester();
		}


		@Override
		public List<RequestInviteBean> getAllRequestInviteList() {
			return mImpl.getAllRequestInviteList();
		}


		@Override
		public List<RequestInviteBean> getAllFriendInviteList() {
			return mImpl.getAllFriendInviteList();
		}
		
		
		

		@Override
		public int getFriendInviteNum() {
			return mImpl.getFriendInviteNum();
		}


		@Override
		public List<RequestInviteBean> getAllInvietList() {
			return mImpl.getAllInvietList();
		}


		@Override
		public int getMyCanInviteNum() {
			return mImpl.getMyCanInviteNum();
		}


		@Override
		public boolean couldRequestLoadMore() {
			return mImpl.couldRequestLoadMore();
		}


		@Override
		public boolean couldFriendLoadMore() {
			return mImpl.couldFriendLoadMore();
		}


		@Override
		public boolean couldInviteLoadMore() {
			return mImpl.couldInviteLoadMore();
		}

}
