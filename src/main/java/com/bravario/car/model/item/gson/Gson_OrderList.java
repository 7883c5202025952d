/*
 * Wraps a list of orders together with an order_remaining count, both filled from JSON.
 */
package com.bravario.car.model.item.gson;

import java.util.List;

/**
 * 订单列表
 */
public class Gson_OrderList {
    public List<Gson_Order> order_list;
    public int order_remaining;

    /**
     * Joins each order's string with no separator; order_remaining is not printed.
     */
    @Override
    public String toString() {
        String content = "";
        if (order_list != null) {
            for (Gson_Order item : order_list) {
                content += item;
            }
        }
        return "{ order_list:" + content + "}";
    }
}
