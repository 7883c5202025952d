/*
 * Declares the balance contract: a remotely loaded list of balance records with load-more and
 * refresh paging, and a cash request. The two operation strings match the method names
 * listBalances and cash.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.BalanceListBean;

import java.util.List;

public interface BalanceAction extends BaseAction{
    /** 提现 */
    public static final String OPERATION_CASH = "BalanceAction_cash";
    /** 余额查询 */
    public static final String OPERATION_LIST_BALANCE = "BalanceAction_listBalances";

    /** 远程加载 */
    public void listBalances(String userId, String token, String status);
    /** 向下滑动，载入更多.*/
    void loadMore();
    /** 下拉，刷新列表 */
    void loadRefresh();
    /** 是否可以继续向下滑动，载入更多 */
    boolean couldLoadMore();

    /** 远程数据更新，调用view.update()*/
    List<BalanceListBean> getBalances();

    /**
     * Count of loaded balance entries; it takes no status or page argument, so it covers a single
     * list.
     */
    int size();

    /** 提现 */
    void cash(String userId, String token, String type, String account, double amount, String remark);
}
