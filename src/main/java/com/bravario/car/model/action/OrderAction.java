/*
 * Declares the renter order flow: submitting an order and calculating its fee from an order bean,
 * reading status, and confirming car pickup and return. It also covers several payment calls,
 * cancelling, coupon handling and a WeChat pay status query. Results come back through getters for
 * the order, the fee, the balance, the payment request, the UPMP value, the coupon result and the
 * WeChat status. Payment channels are named by category strings, each with a matching operation
 * string.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.DealCouponBean;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.model.bean.OrderCalcfeeBean;
import com.bravario.car.model.bean.WeiXinStatusBean;
import com.bravario.car.wxapi.ReqPay;

public interface OrderAction extends BaseAction{
    /** 远程加载 提交订单*/
    public void submitOrder(OrderBean order, String token, String version);
    /** 远程加载 取消押金支付 */
    public void orderDepositePayCancel(String userId, String token, String orderNo, String reason);
    /** 远程加载 计算订单费用*/
    public void orderCalcfee(OrderBean order, String token, String version);
    /** 远程加载 订单状态查询*/
    public void statusOrder(String orderNo, String orderStatus, String userId);
    /** 远程加载 取车确认*/
    public void sendGetCarAck(String orderNo, String remark, String exceptTime);
    /** 远程加载 还车确认*/
    public void sendBackCarAck(String orderNo, String remark, String exceptTime);
    /** 远程加载 订单支付界面支付交押金*/
    public void payOrderForDeposite(String orderNo, String category, String channel);
    /** 远程加载 订单支付界面支付还车费用*/
    public void payOrderForFinal(String orderNo, String category, String channel);
    /** 远程加载 订单支付界面支付交违章押金*/
    public void payOrderForViolationDeposite(String orderNo, String category, String channel);

    /**
     * A general pay call that takes a user id, unlike payOrderForDeposite and payOrderForFinal,
     * which take none.
     */
    public void payOrder(String userId, String orderNo, String category, String channel);

    /**
     * Takes the amount as a String, plus a coupon id and a task value; the four
     * OPERATION_ORDER_PAY strings all name this call, one per channel.
     */
    public void payTimeSplitOrder(String userId, String token, String orderId
            , String category, String amount, String channel, String couponId, String task);

    /**
     * The same arguments as payTimeSplitOrder, but without coupon id and task.
     */
    public void onPreOrderPay(String userId, String token, String orderId, String category, String amount, String channel);

    /** 远程加载 用户支付*/
    public void onUserPrePay(String orderNo, String category, String channel);
    /** 远程加载 订单取消*/
    public void cancelOrder(String userId, String token, String orderNo);
    /** 远程加载 处理优惠券*/
    public void dealCoupon(String userId, String orderNo, String couponNo, String category);
    /** 远程加载 微信支付查询 get*/
    public void getWeiXinPayStatus(String category, String version, String orderNo);
    /** 远程数据更新，调用view.update()*/
    OrderBean getOrder();

    /**
     * The fee result from orderCalcfee, held apart from the order itself.
     */
    OrderCalcfeeBean getOrderCalcfee();

    /**
     * The balance is returned as a String, not a number.
     */
    String getBalanceAvailable();

    /**
     * Payment request object of the ReqPay type from the app's wxapi package.
     */
    ReqPay getReqPay();
    public String getUPMPTN();

    DealCouponBean getDealCoupon();

    WeiXinStatusBean getWeiXinStatus();

    // pay order
    static final String OPERATION_ORDER_PAY_BRAVARIO = "OrderAction_payTimeSplitOrder_bravario";
    /**
     * The operation strings match the CATEGORY_PAY strings one for one: BRAVARIO, UPMP, ZHIFUBAO
     * and WEIXIN.
     */
    static final String OPERATION_ORDER_PAY_UPMP = "OrderAction_payTimeSplitOrder_upmp";
    static final String OPERATION_ORDER_PAY_ZHIFUBAO = "OrderAction_payTimeSplitOrder_zhifubao";
    static final String OPERATION_ORDER_PAY_WEIXIN = "OrderAction_payTimeSplitOrder_weinxin";

    // category
    static final String CATEGORY_PAY_BRAVARIO = "BRAVARIO";
    /**
     * Channel category values, in upper case.
     */
    static final String CATEGORY_PAY_UPMP = "UPMP";
    static final String CATEGORY_PAY_ZHIFUBAO = "ZHIFUBAO";
    static final String CATEGORY_PAY_WEIXIN = "WEIXIN";

    /**
     * Operation names for the non-payment calls; each value is OrderAction_ followed by the name
     * of its method.
     */
    final static String OPERATION_CANCEL_ORDER = "OrderAction_cancelOrder";
    final static String OPERATION_SUBMIT_ORDER = "OrderAction_submitOrder";
    final static String OPERATION_STATUS_ORDER = "OrderAction_statusOrder";
    final static String OPERATION_CALCULATE_ORDER_FEE = "OrderAction_orderCalcfee";
    /** 取消 - 交押金流程*/
    final static String OPERATION_PAY_CANCEL = "OrderAction_orderDepositePayCancel";
    final static String OPERATION_USER_PREPAY = "OrderAction_onUserPrePay";
    final static String OPERATION_DEAL_COUPON = "OrderAction_dealCoupon";
    final static String OPERATION_QUERY_WEIXIN_PAY_STATUS = "OrderAction_getWeiXinPayStatus";
}
