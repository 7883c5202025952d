/*
 * Declares an owner's order lists for one car, split by an int category into cancelled (0),
 * ongoing (1) and done (2), each loaded, paged, counted and read by position.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.OrderBean;

/**
 * 车主，我的车, 合同列表
 *
 */
public interface MyCarOrderListAction extends BaseAction{
    /** 远程加载 车主 列表*/
    public void listOrders(String userId, String token, String car, int category, String status);
    /** 向下滑动，载入更多.*/
    void loadMore(int category);
    /** 下拉，刷新列表 */
    void loadRefresh(int category);
    /** 是否可以继续向下滑动，载入更多 */
    boolean couldLoadMore(int category);

    OrderBean orderAt(int category, int position);

    int size(int category);

    public static final int CATEGORY_CANCEL = 0;
    public static final int CATEGORY_ONGOING = 1;
    public static final int CATEGORY_DONE = 2;
    /**
     * Three categories, so valid values are 0 to 2.
     */
    static final int CATEGORY_MAX = 3;
    /** 我的车-合同列表*/
    public static final String OPERATION_LIST_ORDERS = "MyCarOrderListAction_listOrders";
}
