/*
 * Declares comment operations: two comment lists kept apart by an int category, renter 0 and owner
 * 1, each with its own load-more, refresh, size and read by position. It also posts a rating and
 * text against an order, either as owner or as renter. The role is also passed as the string OWNER
 * or RENTER.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.CommentListBean;

/**
 * 评论action，发评论，评论列表-车主评论，评论列表-租客评论
 * comment job
 *
 */
public interface CommentAction extends BaseAction{
    /** 远程加载 */
    public void listComments(String userId, String token, String role, int category, String page);
    /** 向下滑动，载入更多.*/
    void loadMore(int category);
    /** 下拉，刷新列表 */
    void loadRefresh(int category);
    /** 是否可以继续向下滑动，载入更多 */
    boolean couldLoadMore(int category);
    /**
     * Valid categories run from 0 up to CATEGORY_MAX minus one.
     */
    int size(int category);
    CommentListBean.Comment commentAt(int category, int position);

    /**
     * rating is an int and content is free text, and orderNo ties the comment to one order.
     */
    void commentOwner(String userId, String token, int rating, String content, String orderNo);
    void commentRenter(String userId, String token, int rating, String content, String orderNo);

    /** 车主评论*/
    public static final String OPERATION_LIST_COMMENTS_OWNER = "CommentAction_listComments_owner";
    /** 租客评论*/
    public static final String OPERATION_LIST_COMMENTS_RENTER = "CommentAction_listComments_renter";

    /** 评价车主*/
    public static final String OPERATION_COMMENT_OWNER = "CommentAction_commentOwner";

    /** 角色参数，表示OWNER*/
    public static final String PARAM_CATEGORY_OWNER = "OWNER";
    /** 角色参数，表示RENTER*/
    public static final String PARAM_CATEGORY_RENTER = "RENTER";

    /** 评论列表，车主评论页数值 */
    public static final int CATEGORY_OWNER = 1;
    /** 评论列表，租客评论页数值  */
    public static final int CATEGORY_RENTER = 0;

    /**
     * Count of categories: 2 covers CATEGORY_RENTER (0) and CATEGORY_OWNER (1).
     */
    static final int CATEGORY_MAX = 2;
}
