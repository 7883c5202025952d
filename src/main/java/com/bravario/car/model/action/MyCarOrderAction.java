/*
 * Declares an owner's order operations: accepting or rejecting with details, reading status,
 * cancelling and confirming car return. Each takes an order number with user id and token, and
 * getOrder reads the resulting order.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.OrderBean;

/**
 * 我的车-订单操作
 *
 */
public interface MyCarOrderAction extends BaseAction{
    /** 远程加载 接受订单 */
    public void acceptOrder(String userId, String token, String orderNo, String details);
    /** 远程加载 拒绝订单 */
    public void rejectOrder(String userId, String token, String orderNo, String details);
    /** 远程加载 订单状态 */
    public void statusOrder(String userId, String token, String orderNo);
    /** 远程加载 车主取消订单 */
    public void cancelOrder(String userId, String token, String orderNo);
    /** 远程加载 还车确认 */
    public void sendBackCarAck(String userId, String token, String orderNo);
    /** 远程数据更新，调用view.update()*/
    OrderBean getOrder();

    /**
     * The only operation name in this interface; the other calls have none here.
     */
    public static final String OPERATION_STATUS_ORDER = "MyCarOrderAction_statusOrder";

    /**
     * Process values accept and reject, in lower case.
     */
    public static final String PROCESS_ACCEPT = "accept";
    public static final String PROCESS_REJECT = "reject";
}
