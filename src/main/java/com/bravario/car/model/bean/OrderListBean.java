/*
 * Holds one page of orders and the remaining count; toString concatenates each order's text but
 * leaves out order_remaining.
 */
package com.bravario.car.model.bean;

import java.util.List;

public class OrderListBean {
	public List<OrderBean> order_list;
	public int order_remaining;
	
	@Override
	public String toString() {
		String orders = "";
		if(order_list != null) {
			for(OrderBean order:order_list) {
				orders += order;
			}
		}
		return "{ order_list:"+orders + "}";
	}
}
