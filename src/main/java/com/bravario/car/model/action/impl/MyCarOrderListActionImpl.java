/*
 * Fetches pages of orders for one car and keeps them in three per-category buffers, indexed by the
 * integer category. Each reply page is appended to its buffer, or replaces the buffer's contents
 * when cursor is 1 or less. size and orderAt treat a buffer's pages as one flat list.
 * couldLoadMore checks the order_remaining of the newest page to decide whether another page
 * exists.
 */
package com.bravario.car.model.action.impl;

import com.bravario.car.model.action.MyCarOrderListAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.model.bean.OrderListBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyCarOrderListActionImpl implements MyCarOrderListAction {

	private static final String TAG = "MyCarOrderListActionImpl";

	private ActionListener mActionListener;
	private HttpConnection mConn;
	/**
	 * One list of pages per category; category must be 0, 1 or 2, since any other index is out of
	 * bounds for this three-slot array.
	 */
	private List<OrderListBean> mOrderLists[];

	public MyCarOrderListActionImpl(HttpConnection conn,
			ActionListener actionListener) {
		mConn = conn;
		mActionListener = actionListener;
		mOrderLists = (List<OrderListBean>[])new ArrayList[3];
		for (int i = 0; i < 3; i++) {
			mOrderLists[i] = new ArrayList<OrderListBean>();
		}
	}

	@Override
	public void attach(ActionListener actionListener) {
	}

	@Override
	public void detach(ActionListener actionListener) {
	}

	@Override
	public void listOrders(String phone, String token, String carno,
			int category, final String operation) {
	}

	/**
	 * Reports to the actionListener argument rather than the one held in the field, so each caller
	 * chooses its own receiver.
	 */
	public void listOrders(String phone, String token, String carno,
			final int category, final int cursor, final String operation,
			final ActionListener actionListener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("token", token);
		params.put("category", String.valueOf(category));
		params.put("car_no", carno);
		params.put("cursor", String.valueOf(cursor));
		LogUtil.d(TAG, "listOrders params:" + params.toString());
		mConn.post("http://www.carrental.example/app/Order/mycarorderlist", params,
				new ConnListener() {

					@Override
					public void onSuccess(String response) {
						LogUtil.d(TAG, "listOrders response:" + response);
						Type type = new TypeToken<OrderListBean>() {
						}.getType();
						OrderListBean orderList = GsonUtil.fromJson(response,
								type);
						if (orderList != null && orderList.order_list != null) {
							// A cursor of 0 or 1 means a fresh first page, so earlier pages are
							// dropped; higher cursors append after them.
							if (cursor <= 1) {
								mOrderLists[category].clear();
							}
							mOrderLists[category].add(orderList);
							if (actionListener != null) {
								actionListener.onSuccess(operation);
							}
						} 
						else {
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
	public void loadRefresh(int category) {
	}

	@Override
	public void loadMore(int category) {
	}

	@Override
	public boolean couldLoadMore(int category) {
		// Only the last page decides: with pages whose order_remaining values are 5 and then 0,
		// nothing more can be loaded.
		return mOrderLists[category] != null
				&& mOrderLists[category].size() > 0
				&& mOrderLists[category].get(
					mOrderLists[category].size() - 1).order_remaining > 0;
	}

	@Override
	public int size(int category) {
		int size = 0;
		for (OrderListBean orderlist : mOrderLists[category]) {
			size += orderlist.order_list.size();
		}
		return size;
	}

	@Override
	public OrderBean orderAt(int category, int position) {
		// Walks the pages, subtracting each page's length. With pages of 10 and 10 orders,
		// position 13 skips the first page and returns index 3 of the second. A position past the
		// total gives null.
		for (OrderListBean list : mOrderLists[category]) {
			if (position < list.order_list.size()) {
				return list.order_list.get(position);
			}
			else {
				position -= list.order_list.size();
			}
		}
		return null;
	}

}
