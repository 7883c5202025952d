package com.bravario.car.model.action;

import com.bravario.car.model.bean.FreeParkInfoBean;

/**
 * getParkInfo is overloaded: with arguments it loads remotely, and without them it returns the
 * loaded FreeParkInfoBean.
 */
public interface ParkAction extends BaseAction{
    /** 远程加载 获取 车牌号、当前地址*/
    public void getParkInfo(String orderNo, String userId);
    /** 远程数据*/
    FreeParkInfoBean getParkInfo();
    /** 远程加载 保存 车牌号、当前地址*/
    public void freeparkCar(FreeParkInfoBean parkInfo, String userId);

    /** 保存 车牌号、当前地址*/
    public static final String OPERATION_PARK = "ParkAction_freeparkCar";
    /** 获取 车牌号、当前地址*/
    public static final String OPERATION_GET_PARKINFO = "ParkAction_getParkInfo";
}
