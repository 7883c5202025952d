package com.bravario.car.model.action;

import com.bravario.car.model.bean.CarListBean;

import java.util.List;

/**
 * 收藏车列表
 * car list load job
 *
 */
public interface FavorCarListAction extends BaseAction{
    /** 远程加载 收藏车列表*/
    public void listFavorCars(String userId, String token, String page);
    /** 向下滑动，载入更多.*/
    void loadMore();
    /** 下拉，刷新列表 */
    void loadRefresh();
    /** 是否可以继续向下滑动，载入更多 */
    boolean couldLoadMore();

    /** 远程数据更新，调用view.update()*/

    /** 每页收藏车*/
    List<CarListBean> getFavorCars();

    /** 当前已加载收藏的记录数*/
    int size();

    /** 第position项收藏车*/
    CarListBean.CarListItem carAt(int position);

    /** 收藏车列表页-远程加载*/
    public static final String OPERATION_LIST_FAVORS = "FavorCarListAction_listFavorCars";

}
