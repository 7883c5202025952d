/*
 * Declares booking of a time-split rental: TimeSplitOrderSubmit sends the order, and
 * getTimeSplitOrder reads the result.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.TimeSplitOrderBean;

/**
 * 分时租赁-订单预定
 *
 */
public interface TimeSplitOrderAction extends BaseAction{
    /**
     * times is an int count, while the coupon and deal ids go as strings.
     */
    public void TimeSplitOrderSubmit(String city, String storeId, String car_model, String type, String userId, int times, String unlcoupon, String szDealId, String token);
    /** 远程数据更新，调用view.update()*/
    TimeSplitOrderBean getTimeSplitOrder();

    final static String OPERATION_ORDER_SUBMIT = "TimeSplitOrderAction_TimeSplitOrderSubmit";
}
