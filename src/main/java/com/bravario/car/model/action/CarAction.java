package com.bravario.car.model.action;

import com.bravario.car.model.bean.CarBeanBean;

/**
 * 车详情action
 * car detail load job
 * 
 */
public interface CarAction extends BaseAction{
    /** 远程加载 车详情*/
    public void detailCar(String userId, String carNo);
    /** 收藏车*/
    public void favorCar(String userId, String token, String carNo, boolean favor, String category);

    /** 远程数据更新，调用view.update()*/
    CarBeanBean getCar();

    /** 车详情*/
    public static final String OPERATION_DETAILCAR = "CarAction_detailCar";
    /** 收藏车*/
    public static final String OPERATION_FAVORCAR = "CarAction_favorCar";
}
