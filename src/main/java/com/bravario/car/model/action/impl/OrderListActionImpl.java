/*
 * Keeps the user's order lists in three buffers (going, done, cancelled), filled page by page from
 * the server and read back as flat lists by size and orderAt. listOrders maps the category name to
 * an operate code and posts it with the cursor. It then appends the parsed page, or restarts the
 * buffer when cursor is 1 or less. onOrderSubmitted and onOrderCanceled change the buffers locally
 * without a request. They tell the constructor's listener which list changed, using fixed
 * operation strings.
 */
package com.bravario.car.model.action.impl;

import com.bravario.car.model.action.OrderListAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.model.bean.OrderListBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 订单列表
 * 
 */
public class OrderListActionImpl implements OrderListAction {

	private static final String TAG = "OrderListActionImpl";

	private ActionListener mActionListener;

	private HttpConnection mConn;

	/**
	 * Each list holds pages in arrival order; local insertions always go into the first page.
	 */
	private List<OrderListBean> mOrdersGoing;
	private List<OrderListBean> mOrdersDone;
	private List<OrderListBean> mOrdersCanceled;

	public OrderListActionImpl(HttpConnection conn,
			ActionListener actionListener) {
		mConn = conn;
		mActionListener = actionListener;
		mOrdersGoing = new ArrayList<OrderListBean>();
		mOrdersDone = new ArrayList<OrderListBean>();
		mOrdersCanceled = new ArrayList<OrderListBean>();
	}

	@Override
	public void attach(ActionListener actionListener) {
	}

	@Override
	public void detach(ActionListener actionListener) {
	}

	@Override
	public void listOrders(String phone, String token, String category,
			String operation) {
	}

	public void listOrders(String phone, String token, final String category,
			final int cursor, final String operation,
			final ActionListener actionListener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("token", token);
		// GOING sends operate 1, DONE sends 2, and any other name, including CANCELLED, sends 0.
		// category must not be null here, since equals is called on it.
		if (category.equals("GOING")) {
			params.put("operate", "1");
		}
		else if (category.equals("DONE")) {
			params.put("operate", "2");
		}
		else {
			params.put("operate", "0");
		}
		params.put("cursor", String.valueOf(cursor));
		LogUtil.d(TAG, "listOrders params:" + params.toString());
		mConn.post("http://www.carrental.example/app/Order/orderlist", params, new ConnListener() {

			@Override
			public void onSuccess(String response) {
				LogUtil.d(TAG, "listOrders response:" + response);
				Type type = new TypeToken<OrderListBean>() {
				}.getType();
				OrderListBean orderList = GsonUtil.fromJson(response, type);
				if (orderList != null && orderList.order_list != null) {
					if (category.equals("GOING")) {
						if (cursor <= 1) {
							mOrdersGoing.clear();
						}
						mOrdersGoing.add(orderList);
					}
					else if (category.equals("DONE")) {
						if (cursor <= 1) {
							mOrdersDone.clear();
						}
						mOrdersDone.add(orderList);
					}
					else {
						if (cursor <= 1) {
							mOrdersCanceled.clear();
						}
						mOrdersCanceled.add(orderList);
					}
					if (actionListener != null) {
						actionListener.onSuccess(operation);
					}
				} else {
					if (actionListener != null) {
						actionListener.onFailure(operation,
								4, "");
					}
				}
			}

			@Override
			public void onFailure() {
				if (actionListener != null) {	
					actionListener.onFailure(operation,
							3, "");
				}
			}
		});
	}

	@Override
	public void loadRefresh() {

	}

	@Override
	public void loadMore() {

	}

	@Override
	public boolean couldLoadMore(String category) {
		List<OrderListBean> list = getOrders(category);
		// Decided by the newest page's order_remaining; an empty buffer means there is nothing to
		// load.
		return list.size() > 0 && list.get(list.size() - 1).order_remaining > 0;
	}

	@Override
	public List<OrderListBean> getOrders(String category) {
		// The mapping here differs from listOrders: unknown names fall to the going list here,
		// while listOrders files them as cancelled. A null category returns null.
		List<OrderListBean> list = null;
		if (category == null) {
			
		}
		else if (category.equals("DONE")) {
			list = mOrdersDone;
		}
		else if (category.equals("CANCELLED")) {
			list = mOrdersCanceled;
		}
		else {
			list = mOrdersGoing;
		}
		return list;
	}

	@Override
	public OrderBean orderAt(String category, int position) {
		List<OrderListBean> orders = getOrders(category);
		// Same page-skipping walk as a flat index: pages of 10 and 5 with position 12 give index 2
		// of the second page.
		for (OrderListBean list : orders) {
			if (position < list.order_list.size()) {
				return list.order_list.get(position);
			}
			else {
				position -= list.order_list.size();
			}
		}
		return null;
	}

	@Override
	public int size(String category) {
		int size = 0;
		List<OrderListBean> orders = getOrders(category);
		for (OrderListBean orderlist : orders) {
			size += orderlist.order_list.size();
		}
		return size;
	}

	@Override
	public OrderBean orderAt(String category, String order_no) {
		List<OrderListBean> orders = getOrders(category);
		for (OrderListBean list : orders) {
			for (OrderBean bean : list.order_list) {
				if (bean.order_no.equals(order_no)) {
					return bean;
				}
			}
		}
		return null;
	}

	@Override
	public void onOrderSubmitted(OrderBean order) {
		Utils.Log.d("OrderListAction onOrderSubmitted order:" + order);
		// Creates an empty first page with order_remaining 0 when none has been loaded, so the new
		// order has somewhere to go.
		if (mOrdersGoing.size() == 0) {
			OrderListBean list = new OrderListBean();
			list.order_list = new ArrayList<OrderBean>();
			list.order_remaining = 0;
			mOrdersGoing.add(list);
		}
		// The new order goes to the front of the first page, so it shows first in the going list.
		// mActionListener is called unchecked, so this path needs a non-null listener from the
		// constructor.
		mOrdersGoing.get(0).order_list.add(0, order);
		mActionListener.onSuccess("OrderListAction_listOrders_going");
	}

	@Override
	public void onOrderCanceled(String order_no) {
		// Stays an empty bean when nothing matches; it is only used once removed is true.
		boolean removed = false;
		OrderBean cancelOrder = new OrderBean();
		List<OrderListBean> orders = getOrders("GOING");
		for (OrderListBean list : orders) {
			for (OrderBean o : list.order_list) {
				if (o.order_no.equals(order_no)) {
					cancelOrder = o;
					list.order_list.remove(o);
					removed = true;
					// The break leaves only the inner loop, which remove has just changed; the
					// outer loop still scans later pages.
					break;
				}
			}
		}
		if (removed) {
			// The listener hears about the going list first and the cancelled list second.
			mActionListener.onSuccess("OrderListAction_listOrders_going");
			// Marked with status "0", then moved to the front of the cancelled list's first page,
			// which is created empty if needed.
			cancelOrder.order_status = "0";
			if (mOrdersCanceled.size() == 0) {
				OrderListBean list = new OrderListBean();
				list.order_list = new ArrayList<OrderBean>();
				list.order_remaining = 0;
				mOrdersCanceled.add(list);
			}
			mOrdersCanceled.get(0).order_list.add(0, cancelOrder);
			mActionListener.onSuccess("OrderListAction_listOrders_cancelled");
		}
	}

}
