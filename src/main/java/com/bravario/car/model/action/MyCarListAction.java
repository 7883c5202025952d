/*
 * Declares the owner's car list: listMyCars loads pages remotely, loadMore and loadRefresh page
 * them, and cars are read by position, by car number or as a list of all car numbers. It also
 * exposes the owner verification status as a string and as an int.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.model.bean.MyCarListBean;

import java.util.List;

/**
 * 车主，我的车列表，车主验证状态
 *
 */
public interface MyCarListAction extends BaseAction{
    /** 远程加载 车主 列表*/
    public void listMyCars(String userId, String token, String page);
    /** 向下滑动，载入更多.*/
    void loadMore();
    /** 下拉，刷新列表 */
    void loadRefresh();
    /** 是否可以继续向下滑动，载入更多 */
    boolean couldLoadMore();

    /** 远程数据更新，调用view.update()*/
    public MyCarBean mycarAt(int position);
    List<MyCarListBean> getMyCarLists();

    List<String> getAllCarNOs();

    int size();

    /** 车主验证状态
     *
     *  IDLE-空闲，PENDING-待验证，REJECTED-不通过，PASS-通过 */
    public String getOwnerStatus();
    /** 车主验证状态，见VERIFY_STATUS_INT_* */
    public int getOwnerStatusInt();

    /**
     * Takes a car bean with no user id or token, unlike listMyCars.
     */
    public void addNewAddedCar(MyCarBean car);

    MyCarBean findByCarNO(String carNO);

    // 车主验证状态（整数）
    public static final int VERIFY_STATUS_INT_IDLE = 0;
    /**
     * The int codes do not follow the listing order: PENDING is 1, PASS is 2 and REJECTED is 3, so
     * compare them by equality, not by greater or less.
     */
    public static final int VERIFY_STATUS_INT_PENDING = 1;
    public static final int VERIFY_STATUS_INT_REJECTED = 3;
    public static final int VERIFY_STATUS_INT_PASS = 2;

    public static final String VERIFY_STATUS_IDLE = "IDLE";
    public static final String VERIFY_STATUS_PENDING = "PENDING";
    public static final String VERIFY_STATUS_REJECTED = "REJECTED";
    public static final String VERIFY_STATUS_PASS = "PASS";

    /** 我的车 列表*/
    public static final String OPERATION_LIST_MYCARS = "MyCarListAction_listMyCars";

}
