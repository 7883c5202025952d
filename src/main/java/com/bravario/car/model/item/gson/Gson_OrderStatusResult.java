package com.bravario.car.model.item.gson;

/**
 * 查询订单状态的结果
 */
public class Gson_OrderStatusResult extends Gson_Order {
}
