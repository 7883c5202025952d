/*
 * Declares the car list contract: listCars loads remotely by user and location code, loadMore and
 * loadRefresh page the list, and a condition bean can be set, read directly or read as a copy.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.CarListBean;
import com.bravario.car.model.bean.CarListConditionBean;

import java.util.List;

/**
 * homepage listview操作
 * car list load job
 *
 */
public interface CarListAction extends BaseAction{
    /** 远程加载 车列表*/
    public void listCars(String userId, String arrLoc);
    /** 向下滑动，载入更多.*/
    void loadMore();
    /** 下拉，刷新列表 */
    void loadRefresh();
    /** 是否可以继续向下滑动，载入更多 */
    boolean couldLoadMore();

    /** 远程数据更新，调用view.update()*/

    List<CarListBean> getmCarLists();

    int size();

    /**
     * Reads one item by position, returned as a nested CarListItem, while getmCarLists returns
     * whole CarListBean pages.
     */
    CarListBean.CarListItem carAt(int position);

    public void setCondition(CarListConditionBean condition);
    public CarListConditionBean getCondition();
    /**
     * Paired with getCondition; by name it hands back a copy, which a caller can edit and then
     * pass to setCondition.
     */
    public CarListConditionBean getConditionCopied();

    /** 车列表*/
    public static final String OPERATION_LIST_CAR = "CarListAction_listCars";
}
