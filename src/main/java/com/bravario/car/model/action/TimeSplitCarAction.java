package com.bravario.car.model.action;

/**
 * 分时租赁-查车
 * search action
 *
 */
public interface TimeSplitCarAction extends BaseAction{
    /** 远程加载 分时租赁车辆*/
    public void queryTimeSplitCar(String content, String city, String store, String duration, String type, String userId);
}
