package com.bravario.car.model.action;

import com.bravario.car.model.bean.RequestInviteBean;

import java.util.List;

/**
 * 我的推荐、好友请求列表
 * myinvite list action
 *
 */
public interface InviteAction extends BaseAction{
    /** 远程加载 */
    public void listInvites(String userId, int category, String status);
    /** 向下滑动，载入更多.*/
    void loadMore(int index);
    /** 下拉，刷新列表 */
    void loadRefresh(int inviteRefresh);
    /** 是否可以继续向下滑动，载入更多 */
    boolean couldInviteLoadMore();
    /**
     * Each list has its own load-more check, rather than one check that takes a category.
     */
    boolean couldRequestLoadMore();
    boolean couldFriendLoadMore();

    /**
     * These are counts returned as ints, not lists.
     */
    int getFriendInviteNum();
    int getMyCanInviteNum();
    List<RequestInviteBean> getAllRequestInviteList();
    List<RequestInviteBean> getAllFriendInviteList();
    List<RequestInviteBean> getAllInvietList();
    /**
     * Returns a single String, not a list, for all ignored requesters.
     */
    String getAllIgnoreRequester();
    /**
     * action takes PARAM_ACCEPT or PARAM_IGNORE, and requester names the user whose request is
     * being answered.
     */
    public void processRequest(String userId, String token, String requester, String action);


    /** 我的推荐列表*/
    public static final String OPERATION_LIST_INVITES_MYINVITE = "InviteAction_listInvites_myInvite";
    /** 我发出的请求列表*/
    public static final String OPERATION_LIST_INVITES_REQUEST_SENT = "InviteAction_listInvites_request_sent";
    /** 好友请求我的列表*/
    public static final String OPERATION_LIST_INVITES_REQUEST_RECEIVED = "InviteAction_listInvites_request_received";
    /** 好友验证 同意/忽略*/
    public static final String OPERATION_PROCESS_REQUEST = "InviteAction_processRequest";

    /** 参数 我的推荐列表*/
    public static final int CATEGORY_MYINVITE= 0;
    /** 参数 我发出的请求 列表*/
    public static final int CATEGORY_REQUEST_SENT= 1;
    /** 参数 好友请求我的 列表*/
    public static final int CATEGORY_REQUEST_RECEIVED= 2;

    /**
     * Three categories, so valid values run from 0 to 2.
     */
    static final int CATEGORY_MAX = 3;
    /**
     * String forms of the sent and received request lists, separate from the int categories above.
     */
    public static final String PARAM_REQUEST_SENT = "MINE";
    public static final String PARAM_REQUEST_RECEIVED = "FRIEND";
    public static final String PARAM_ACCEPT = "ACCEPT";
    public static final String PARAM_IGNORE = "IGNORE";
}
