/*
 * Declares the user's order lists, keyed by the category strings GOING, DONE and CANCELLED:
 * listOrders loads a page per category, and reads take a category. onOrderCanceled and
 * onOrderSubmitted update the held lists locally.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.model.bean.OrderListBean;

import java.util.List;

/**
 * 我的订单，订单列表
 * order list action
 *
 */
public interface OrderListAction extends BaseAction{
    // categories
    /** 进行中 */
    public static final String ORDER_CATEGORY_GOING = "GOING";
    /** 已完成 */
    public static final String ORDER_CATEGORY_DONE = "DONE";
    /** 已取消 */
    public static final String ORDER_CATEGORY_CANCELLED = "CANCELLED";

    /** 远程加载 */
    public void listOrders(String userId, String token, String category, String page);
    /** 向下滑动，载入更多.*/
    void loadMore();
    /** 下拉，刷新列表 */
    void loadRefresh();
    /** 是否可以继续向下滑动，载入更多 */
    boolean couldLoadMore(String category);

    /** 远程数据更新，调用view.update()*/

    List<OrderListBean> getOrders(String category);

    /**
     * Two lookups exist, by position here and by order id below, both within one category.
     */
    OrderBean orderAt(String category, int position);

    /**
     * Count per category; loadMore and loadRefresh take no category, unlike couldLoadMore and
     * size.
     */
    int size(String category);

    /** 取消订单成功后，更新本地订单列表 */
    public void onOrderCanceled(String orderNo);
    /**
     * Takes the submitted order bean so the held lists can include it.
     */
    void onOrderSubmitted(OrderBean mOrder);

    OrderBean orderAt(String category, String orderId);

    /** 我的订单-进行中*/
    public static final String OPERATION_LIST_ORDERS_GOING = "OrderListAction_listOrders_going";
    /** 我的订单-已完成*/
    public static final String OPERATION_LIST_ORDERS_DONE = "OrderListAction_listOrders_done";
    /** 我的订单-已取消*/
    public static final String OPERATION_LIST_ORDERS_CANCELLED = "OrderListAction_listOrders_cancelled";
}
