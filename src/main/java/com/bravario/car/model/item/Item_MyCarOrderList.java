/*
 * Keeps paged order lists for five order categories and fetches them through a shared connection
 * proxy on a worker thread. For each category it tracks one running query, at most one pending
 * query and the last finished ("run-over") query, all guarded by that category's lock. Responses
 * are parsed on the worker, and the page lists are then changed and observers told on the handler
 * thread. loadMore and loadRefresh reuse the run-over query's phone and car number, so each works
 * only after listOrders has run for that category. onCreate must run first, since every array is
 * built there.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.model.item.gson.Gson_Order;
import com.bravario.car.model.item.gson.Gson_OrderList;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item_MyCarOrderList extends Item_Base {
	/**
	 * Category values 0 to 4 index every per-category array, and CATEGORY_MAX is their size.
	 */
	final static public int CATEGORY_PENDING = 0;
	final static public int CATEGORY_ONGOING = 1;
	final static public int CATEGORY_COMMENT = 2;
	final static public int CATEGORY_DONE = 3;
	final static public int CATEGORY_CANCEL = 4;
	final static public int CATEGORY_MAX = 5;
	
	public interface Item_MyCarOrderListObserver extends IItem.Item_Observer {
		/**
		 * Called on the handler thread once a category's page list has been replaced or extended;
		 * cursor is the page that was loaded.
		 */
		void onMyCarOrderListGot(int category, int cursor);
	}
	
	public Item_MyCarOrderList(Context appContext) {
		super(appContext);
	}

	private Object[] mQuery_Locks;
	private WhichRunnable_ListMyCarOrders[] mQuery_Pendings;
	private WhichRunnable_ListMyCarOrders[] mQuery_Runnings;
	/**
	 * Holds the last finished query per category; loadMore and loadRefresh build their next
	 * request from it.
	 */
	private WhichRunnable_ListMyCarOrders[] mQuery_RunOvers;

	/**
	 * Each entry is one received page, in arrival order; size and orderAt read them as one flat
	 * list.
	 */
	private List<Gson_OrderList>[] mOrders;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mQuery_Locks = new Object[CATEGORY_MAX];
		mQuery_RunOvers = new WhichRunnable_ListMyCarOrders[CATEGORY_MAX];
		mQuery_Runnings = new WhichRunnable_ListMyCarOrders[CATEGORY_MAX];
		mQuery_Pendings = new WhichRunnable_ListMyCarOrders[CATEGORY_MAX];
		mOrders = new ArrayList[CATEGORY_MAX];
		
		for (int i = 0; i < CATEGORY_MAX; ++i) {
			mQuery_Locks[i] = new Object();
			mOrders[i] = new ArrayList<Gson_OrderList>();
		}
	}

	/**
	 * One request for one page of one category; it carries its own parameters and handles its own
	 * reply.
	 */
	class WhichRunnable_ListMyCarOrders implements IItem.IWhich {
		public int category;
		public int cursor;
		
		public String phone;
		public String carno;
		
		public WhichRunnable_ListMyCarOrders(int category, String phone, String carno, int cursor) {
			this.category = category;
			this.cursor = cursor;
			
			this.phone = phone;
			this.carno = carno;
		}
		
		@Override
		public int which() {
			return 0;
		}

		@Override
		public void run() {
			// Passes itself as the request, so listParams, handleResponseJson and
			// handleResposneError below are called back on this object.
			mConnProxy.mycarOrderList(this, Item_MyCarOrderList.this, true);
		}

		@Override
		public void handleResponseJson(IItem.IWhich which, String json) {
			Utils.Log.d("Item_MyCarOrderList listMyCarOrders handleResponseJson json:" + json);
			boolean isLoadMore = false;
			int cursor = 1;

			synchronized (mQuery_Locks[category]) {
				// A load-more is detected when the running cursor is one past the finished one:
				// run-over cursor 2 and running cursor 3 append the page, while cursor 1 replaces
				// the list. With no run-over query, the reply counts as a first page with cursor
				// 1.
				if (mQuery_RunOvers[category] != null && mQuery_Runnings[category] != null) {
					if (mQuery_RunOvers[category].cursor + 1 == mQuery_Runnings[category].cursor) {
						isLoadMore = true;
					} else {
						isLoadMore = false;
					}
					cursor = mQuery_Runnings[category].cursor;
				}

				mQuery_RunOvers[category] = mQuery_Runnings[category];
				mQuery_Runnings[category] = null;
				// A newer request is waiting, so this reply is dropped unparsed; the pending
				// runnable was already posted to the worker and will run as the new running query.
				if (mQuery_Pendings[category] != null) {
					mQuery_Runnings[category] = mQuery_Pendings[category];
					mQuery_Pendings[category] = null;
					return;
				}
			}

			Type type = new TypeToken<Gson_OrderList>(){}.getType();
			final Gson_OrderList gson = (Gson_OrderList) Gson_S.fromJson(json, type);
			if (gson != null) {
				Utils.Log.d("Item_MyCarOrderList handleResponseJson gson:" + gson);
			}
			
			final boolean final_isLoadMore = isLoadMore;
			final int final_cursor = cursor;
			// The list change and observer calls are moved to the handler thread.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (final_isLoadMore) {
						if (gson != null) {
							mOrders[category].add(gson);
						}
					} else {
						mOrders[category].clear();
						if (gson != null) {
							mOrders[category].add(gson);
						}
					}

					for (IItem.Item_Observer obs : mObservers) {
						((Item_MyCarOrderListObserver) obs).onMyCarOrderListGot(category, final_cursor);
					}
				}
				
			});
		}

		@Override
		public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO err) {
			// On failure the failed query still becomes the run-over one, except a failed
			// load-more, so a later loadMore asks for the failed page again.
			synchronized (mQuery_Locks[category]) {
				// A failed first page, refresh or out-of-order page replaces the run-over query;
				// only a failed next page (cursor one past run-over) leaves it in place.
				if (mQuery_RunOvers[category] == null
						|| mQuery_Runnings[category].cursor != mQuery_RunOvers[category].cursor + 1)
					mQuery_RunOvers[category] = mQuery_Runnings[category];
				mQuery_Runnings[category] = null;

				if (mQuery_Pendings[category] != null) {
					mQuery_Runnings[category] = mQuery_Pendings[category];
					mQuery_Pendings[category] = null;

					return;
				}
			}
			Utils.Log.d("Item_MyCarOrderList listOrders handleResposneError json:" + err);
			
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					for (IItem.Item_Observer obs : mObservers) {
						obs.onItemError(Item_MyCarOrderList.this, err);
					}
				}
				
			});
		}

		@Override
		public Map<String, String> listParams(IItem.IWhich which) {
			Map<String, String> map = new HashMap<String, String>();
			// The server numbers categories from 1, so CATEGORY_PENDING (0) is sent as "1".
			map.put("category", String.valueOf(category + 1));
			map.put("phone", phone);
			map.put("car_no", carno);
			map.put("cursor", String.valueOf(cursor));
			return map;
		}
	};

	private void listOrders(int category, String phone, String carno, int cursor) {
		// Requests without a phone or car number are ignored without any callback.
		if (phone == null || carno == null) {
			return;
		}
		WhichRunnable_ListMyCarOrders r = new WhichRunnable_ListMyCarOrders(category, phone, carno, cursor);
		
		Utils.Log.d("Item_MyCarOrderList listOrders category:" + category
				+ " running:" + mQuery_Runnings[category] 
						+ ", pending:" + mQuery_Pendings[category]);
		// one running and at most one pending query per category; a newer request replaces the pending one
		synchronized (mQuery_Locks[category]) {
			if (mQuery_Runnings[category] == null) {
				mQuery_Runnings[category] = r;
			} else if (mQuery_Pendings[category] == null) {
				mQuery_Pendings[category] = r;
			} else {
				// The replaced pending runnable is pulled off the worker queue so it never runs;
				// only the newest pending request is kept.
				mWorker.removeCallbacks(mQuery_Pendings[category]);
				mQuery_Pendings[category] = r;
			}
		}
		
		// The new request is posted even when it only became pending; its reply is then dropped by
		// the promotion logic if another request is still waiting.
		mWorker.post(r);
	}
	
	/**
	 * Always asks for page 1, which replaces the category's list when it arrives.
	 */
	public void listOrders(int category, String phone, String carno) {
		listOrders(category, phone, carno, 1);
	}
	
	public boolean couldLoadMore(int category) {
		// More pages exist when the last received page reports order_remaining above zero; an
		// empty list gives false.
		return mOrders[category] != null && mOrders[category].size() > 0
				&& mOrders[category].get(mOrders[category].size() - 1).order_remaining > 0;
	}
	public void loadMore(int category) {
		boolean hasRunning;
		boolean hasPending;
		boolean hasRunOver;
		WhichRunnable_ListMyCarOrders r;
		synchronized (mQuery_Locks[category]) {
			hasRunning = mQuery_Runnings[category] != null;
			hasPending = mQuery_Pendings[category] != null;
			hasRunOver = mQuery_RunOvers[category] != null;
			r = mQuery_RunOvers[category];
		}
		
		Utils.Log.d("Item_MyCarOrderList loadMore category:" + category
				+ " hasRunning:" + hasRunning 
						+ ", hasPending:" + hasPending
						+ ", hasRunOver:" + hasRunOver
							+ ", r:" + r);
		// Skipped while any request is running or waiting, so page requests never overlap; without
		// a finished query it does nothing.
		if (hasRunning || hasPending) {
			return;
		}
		
		if (hasRunOver) {
			// Asks for the page after the last finished one, with the same phone and car number.
			listOrders(r.category, r.phone, r.carno, r.cursor+1);
		}
	}
	
	public void loadRefresh(int category) {
		boolean hasRunning;
		boolean hasPending;
		boolean hasRunOver;
		WhichRunnable_ListMyCarOrders r;
		synchronized (mQuery_Locks[category]) {
			hasRunning = mQuery_Runnings[category] != null;
			hasPending = mQuery_Pendings[category] != null;
			hasRunOver = mQuery_RunOvers[category] != null;
			r = mQuery_RunOvers[category];
		}
		
		Utils.Log.d("Item_MyCarOrderList loadRefresh category:" + category
				+ " hasRunning:" + hasRunning 
						+ ", hasPending:" + hasPending
						+ ", hasRunOver:" + hasRunOver
							+ ", r:" + r);
		if (hasRunning || hasPending) {
			return;
		}
		
		if (hasRunOver) {
			// Reloads from page 1 with the last finished query's phone and car number.
			listOrders(r.category, r.phone, r.carno, 1);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Sums order counts over all received pages, e.g. pages of 10 and 4 give 14.
	 */
	public int size(int category) {
		int size = 0;
		
		for (Gson_OrderList gol : mOrders[category]) {
			size += gol.order_list.size();
		}
		
		return size;
	}
	
	public Gson_Order orderAt(int category, int position) {
		Gson_Order gson = null;
		for (Gson_OrderList gol : mOrders[category]) {
			// Walks the pages, taking each page's size off the position: with pages of 10 and 10,
			// position 13 skips the first and returns index 3 of the second. A position past the
			// end returns null.
			if (position < gol.order_list.size()) {
				gson = gol.order_list.get(position);
				break;
			}
			position -= gol.order_list.size();
		}
		
		return gson;
	}
}
