/*
 * Holds the order number the server returns after an order is submitted.
 */
package com.bravario.car.model.item.gson;

/**
 * 提交订单的结果.
 */
public class Gson_OrderSubmitResult {
    public String order_no; // json字段:"order_no".
}
