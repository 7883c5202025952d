/*
 * Declares the owner's my-car page: loading one car's time list by car number and updating the
 * car, its photos, its driving license and its insurance. It also fetches an order badge and holds
 * the current car, which setMyCar replaces.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.model.bean.MyCarOrderBadgeBean;
import com.bravario.car.model.bean.UserBean;

/**
 * 车主，我的车页面
 *
 */
public interface MyCarAction extends BaseAction{
    /** 远程加载 */
    public void mycarTimeList(String userId, String token, String carNo);
    /**
     * Update calls take the user bean rather than a separate id and token.
     */
    public void updateMyCar(MyCarBean bean, UserBean mFocus, String category);
    /**
     * type selects which photo is updated; this interface defines no values for it.
     */
    public void updateMyCarPhoto(int type, String carNo, UserBean mFocus);
    public void updateDrivingLicense(String carNo, UserBean mFocus);
    public void updateInsurance(String carNo, UserBean mFocus);

    public void badgeMyCarOrder(String userId, String token, String carNo);

    /** 远程数据更新，调用view.update()*/
    MyCarBean getMyCar();
    MyCarOrderBadgeBean getMyCarOrderBadge();

    String getMyCarNo();
    /** 我的车*/
    public static final String OPERATION_MYCAR_TIMELIST = "MyCarAction_mycarTimeList";
    /** 我的车-更新*/
    public static final String OPERATION_UPDATE_MYCAR = "MyCarAction_updateMyCar";
    public void setMyCar(MyCarBean bean);

    /**
     * The same verification status strings as in MyCarListAction.
     */
    public static final String VERIFY_STATUS_IDLE = "IDLE";
    public static final String VERIFY_STATUS_PENDING = "PENDING";
    public static final String VERIFY_STATUS_REJECTED = "REJECTED";
    public static final String VERIFY_STATUS_PASS = "PASS";
}
