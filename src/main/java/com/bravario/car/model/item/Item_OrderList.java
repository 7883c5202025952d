/*
 * Keeps a user's orders as pages per category (going, done, cancelled) and fetches them through
 * the connection proxy on a worker. Each request goes through the private listOrders, which tracks
 * one running and one pending query under mQuery_Lock and posts every query runnable to mWorker.
 * The runnable builds the request parameters, parses the reply and posts to mHandler an update of
 * the matching page list, followed by observer callbacks. The last finished query is kept as
 * mQuery_RunOver, which loadMore and loadRefresh reuse to ask for the next page or for page 1
 * again. onCreate creates the lists, so it must run before the other methods.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.model.conn.ConnProxySimu;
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

public class Item_OrderList extends Item_Base
{
	/**
	 * Every registered observer is cast to this interface when notified, so each must implement
	 * it.
	 */
	public interface Item_OrderListObserver extends IItem.Item_Observer
	{
		public void onOrderListGot(int cursor);
		public void onOrderListUpdated(String category);
	}
	
	private static final int WHICH_QUERYORDERLIST = 1;
	
	/**
	 * Each list holds pages in fetch order: page 1 first, then load-more pages appended after it.
	 */
	private List<Gson_OrderList> mOrdersGoing;
	private List<Gson_OrderList> mOrdersDone;

	private List<Gson_OrderList> mOrdersCanceled;

	public Item_OrderList(Context appContext)
	{
		super(appContext);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		mOrdersGoing = new ArrayList<Gson_OrderList>();
		mOrdersDone = new ArrayList<Gson_OrderList>();
		mOrdersCanceled = new ArrayList<Gson_OrderList>();
		
		if (mConnProxy instanceof ConnProxySimu) // only work for debug
			listOrders("13900000000", "GOING", 1);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Running is the query awaiting a reply, Pending the latest one queued behind it, and RunOver
	 * the last query whose reply was taken. All three are read and written only under mQuery_Lock.
	 */
	private WhichRunnable_QueryOrderList mQuery_Running, mQuery_Pending, mQuery_RunOver;
	private Object mQuery_Lock = new Object();

	/**
	 * Every new query is posted to mWorker. If one is already running, the new one becomes
	 * pending, and an older pending one is cancelled on mWorker and replaced, so at most one query
	 * waits behind the running one. A null phone does nothing.
	 */
	private void listOrders(String phone, String category, int cursor)
	{
		if (phone != null)
		{
			WhichRunnable_QueryOrderList r = new WhichRunnable_QueryOrderList(phone, category, cursor);
			
			Utils.Log.d("Item_OrderList listOrders running:" + mQuery_Running + ", pending:" + mQuery_Pending);
			
			synchronized (mQuery_Lock)
			{
				if (mQuery_Running == null)
				{
					mQuery_Running = r;
				}
				else if (mQuery_Pending == null)
				{
					mQuery_Pending = r;
				}
				else
				{
					mWorker.removeCallbacks(mQuery_Pending);
					mQuery_Pending = r;
				}
			}
			
			mWorker.post(r);
		}
	}
	
	/**
	 * Any category other than GOING or DONE is fetched as CANCELLED. A null phone or category does
	 * nothing.
	 */
	public void listOrders(String phone, String category) // category: GOING, DONE, CANCELLED
	{
		if (category != null && phone != null)
		{
			if (category.equals("GOING"))
				listGoing(phone);
			else if (category.equals("DONE"))
				listDone(phone);
			else
				listCanceled(phone);
		}
	}
	
	public void listDone(String phone)
	{
		listOrders(phone, "DONE", 1);
	}
	
	public void listGoing(String phone)
	{
		listOrders(phone, "GOING", 1);
	}
	
	public void listCanceled(String phone)
	{
		listOrders(phone, "CANCELLED", 1);
	}
	
	/**
	 * More pages exist when the last fetched page reports order_remaining above zero. With no
	 * pages the answer is false.
	 */
	public boolean couldLoadMore(String category)
	{
		List<Gson_OrderList> list = getOrders(category);
		return (list.size() > 0 && list.get(list.size()-1).order_remaining > 0);
	}
	
	/**
	 * Does nothing while a query is running or pending, or before any query has finished.
	 * Otherwise it repeats the last query with the next cursor, for example 2 becomes 3, and the
	 * reply is appended as a new page.
	 */
	public void loadMore()
	{
		boolean hasRunning, hasPending, hasRunOver;
		WhichRunnable_QueryOrderList r;
		
		synchronized (mQuery_Lock)
		{
			hasRunning = mQuery_Running != null;
			hasPending = mQuery_Pending != null;
			hasRunOver = mQuery_RunOver != null;
			r = mQuery_RunOver;
		}
		
		Utils.Log.d("Item_OrderList loadMore hasRunning:" + hasRunning + ", hasPending:" + hasPending + ", hasRunOver:" + hasRunOver + ", r:" + r);
		
		if (!hasRunning && !hasPending)
		{
			if (hasRunOver)
			{
				listOrders(r.phone, r.category, r.cursor+1);
			}
		}
	}
	
	/**
	 * Uses the same guards as loadMore but asks for cursor 1 again, so the reply replaces all
	 * pages of that category.
	 */
	public void loadRefresh()
	{
		boolean hasRunning, hasPending, hasRunOver;
		WhichRunnable_QueryOrderList r;
		
		synchronized (mQuery_Lock)
		{
			hasRunning = mQuery_Running != null;
			hasPending = mQuery_Pending != null;
			hasRunOver = mQuery_RunOver != null;
			r = mQuery_RunOver;
		}
		
		Utils.Log.d("Item_OrderList loadRefresh hasRunning:" + hasRunning + ", hasPending:" + hasPending + ", hasRunOver:" + hasRunOver + ", r:" + r);
		
		if (!hasRunning && !hasPending)
		{
			if (hasRunOver)
			{
				listOrders(r.phone, r.category, 1);
			}
		}
	}
	
	/**
	 * A null category gives null. Any string other than DONE or CANCELLED maps to the going list.
	 */
	public List<Gson_OrderList> getOrders(String category)
	{
		List<Gson_OrderList> orders = null;
		
		if (category != null)
		{
			if (category.equals("DONE"))
			{
				orders = mOrdersDone;
			}
			else if (category.equals("CANCELLED"))
			{
				orders = mOrdersCanceled;
			}
			else
			{
				orders = mOrdersGoing;
			}
		}
		
		return orders;
	}
	
	/**
	 * Position counts across pages. With pages of 10, 10 and 5 orders, position 13 skips the first
	 * page and gives item 3 of the second. A position past the total gives null.
	 */
	public Gson_Order orderAt(String category, int position)
	{
		Gson_Order order = null;
		
		List<Gson_OrderList> orders = getOrders(category);

		for (Gson_OrderList list : orders)
		{
			int size = list.order_list.size();
			
			if (position < size)
			{
				order = list.order_list.get(position);
				break;
			}
			
			position -= size;
		}

		return order;
	}
	
	public int size(String category)
	{
		int size = 0;
		
		List<Gson_OrderList> orders = getOrders(category);
		
		for (Gson_OrderList orderlist : orders)
		{
			size += orderlist.order_list.size();
		}

		return size;
	}

	/**
	 * Searches all pages of the category and returns the first order with this number, or null if
	 * none matches.
	 */
	public Gson_Order orderAt(String category, String order_no)
	{
		Gson_Order order = null;
		
		List<Gson_OrderList> orders = getOrders(category);

		Outter:
		for (Gson_OrderList list : orders)
		{
			for (Gson_Order o : list.order_list)
			{
				if (o.order_no.equals(order_no))
				{
					order = o;
					break Outter;
				}
			}
		}
		
		return order;
	}
	
	/**
	 * A new order goes to the front of the first going page. When no page was fetched yet, an
	 * empty page with no remaining orders is made for it.
	 */
	public void onOrderSubmitted(Gson_Order order)
	{
		Utils.Log.d("Item_OrderList onOrderSubmitted order:" + order);
		
		if (mOrdersGoing.size() == 0)
		{
			Gson_OrderList list = new Gson_OrderList();
			list.order_list = new ArrayList<Gson_Order>();
			list.order_remaining = 0;
			mOrdersGoing.add(list);
		}
		
		mOrdersGoing.get(0).order_list.add(0, order);
		
		for (Item_Observer obs : mObservers)
		{
			((Item_OrderListObserver)obs).onOrderListUpdated("GOING");
		}
	}
	
	public void onOrderCanceled(String order_no)
	{
		boolean removed = false;
		
		List<Gson_OrderList> orders = getOrders("GOING");
		
		for (Gson_OrderList list : orders)
		{
			for (Gson_Order o : list.order_list)
			{
				if (o.order_no.equals(order_no))
				{
					// Breaking right after the removal keeps the loop from iterating the changed
					// list; the search still continues in later pages.
					list.order_list.remove(o);
					removed = true;
					break;
				}
			}
		}

		if (removed)
		{
			for (Item_Observer obs : mObservers)
			{
				((Item_OrderListObserver)obs).onOrderListUpdated("GOING");
			}
		}
	}
	
	private class WhichRunnable_QueryOrderList implements IWhich
	{
		/**
		 * These fields are public so loadMore and loadRefresh can rebuild a query from the last
		 * finished one.
		 */
		public String phone;
		public int cursor;
		public String category;
		
		public WhichRunnable_QueryOrderList(String phone, String category, int cursor)
		{
			this.phone = phone;
			this.cursor = cursor;
			this.category = category;
		}
		
		@Override
		public int which()
		{
			return WHICH_QUERYORDERLIST;
		}

		@Override
		public void run()
		{
			mConnProxy.queryOrderList(this, Item_OrderList.this, false);
		}

		@Override
		public Map<String, String> listParams(IWhich which)
		{
			// operate is 1 for GOING, 2 for DONE and 0 for anything else, and cursor is sent as
			// decimal text.
			Map<String, String> map = new HashMap<String, String>();

			map.put("phone", phone);
			if (category.equals("GOING"))
				map.put("operate", "1");
			else if (category.equals("DONE"))
				map.put("operate", "2");
			else
				map.put("operate", "0");
			map.put("cursor", String.valueOf(cursor));

			Utils.Log.d("Item_OrderList params phone:" + phone + ", operate:" + map.get("operate") + ", cursor:" + cursor);

			return map;
		}

		@Override
		public void handleResponseJson(IWhich which, String json)
		{
			final Gson_OrderList gson;
			final int final_cursor;
			boolean isLoadMore = false;

			synchronized (mQuery_Lock)
			{
				// A reply counts as load-more only when its cursor directly follows the last
				// finished one. For example, RunOver 2 and Running 3 append, while a refresh with
				// cursor 1 clears the list first. With no earlier query, the cursor reported to
				// observers is 1.
				if (mQuery_RunOver != null)
				{
					isLoadMore = (mQuery_RunOver.cursor + 1 == mQuery_Running.cursor);
					final_cursor = mQuery_Running.cursor;
				}
				else
				{
					final_cursor = 1;
				}
				
				mQuery_RunOver = mQuery_Running;
				mQuery_Running = null;
				
				// When a newer query is pending, this reply is dropped. The pending query, which
				// was already posted to mWorker, becomes the running one.
				if (mQuery_Pending != null)
				{
					mQuery_Running = mQuery_Pending;
					mQuery_Pending = null;

					return;
				}
			}
			
			Type type = new TypeToken<Gson_OrderList>(){}.getType();
			gson = (Gson_OrderList) Gson_S.fromJson(json, type);

			if (gson != null)
			{
				Utils.Log.d("Item_OrderList handleResponseJson gson:" + gson);
			}
			
			final boolean final_isLoadMore = isLoadMore;
			
			// The page lists and observers are changed only inside this posted runnable, on the
			// thread of mHandler.
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					List<Gson_OrderList> orders =  getOrders(category);
					
					if (final_isLoadMore)
					{
						if (gson != null)
							orders.add(gson);
					}
					else
					{
						orders.clear();
						if (gson != null)
							orders.add(gson);
					}
					
					for (int i = 0; i < mObservers.size(); ++i)
						((Item_OrderListObserver)mObservers.get(i)).onOrderListGot(final_cursor);
				}
			});
		}

		@Override
		public void handleResposneError(IWhich which, final AppConstants.ErrorNO err)
		{
			// As with a response, an error is not reported when a newer request is already
			// pending. A failed load-more is not recorded, so the same page is asked for again.
			synchronized (mQuery_Lock)
			{
				if (mQuery_RunOver == null || mQuery_Running.cursor != mQuery_RunOver.cursor + 1)
					mQuery_RunOver = mQuery_Running;
				mQuery_Running = null;
				
				if (mQuery_Pending != null)
				{
					mQuery_Running = mQuery_Pending;
					mQuery_Pending = null;
					
					return;
				}
			}
			
			// Observers receive the error through onItemError, on the thread of mHandler.
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					for (int i = 0; i < mObservers.size(); ++i)
						mObservers.get(i).onItemError(Item_OrderList.this, err);
				}
			});
		}
	}

}
