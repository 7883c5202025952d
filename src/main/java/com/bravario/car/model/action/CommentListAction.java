/*
 * Declares per-car comment lists: comments from owners and from renters are loaded by car number
 * and paged by car number. They are read back by a category string, either as one comment or as
 * one whole page bean by index.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.CommentListBean;

/**
 * 评论列表action-当前订单的 车主评论、租客评论
 * comment list job
 *
 */
public interface CommentListAction extends BaseAction{
    /** 远程加载 */
    public void listCommentsFromOwners(String userId, String token, String carNo);
    /**
     * Unlike the owner list, this call also takes the owner's id.
     */
    public void listCommentsFromRenters(String userId, String token, String carNo, String ownerId);
    /** 向下滑动，载入更多.*/
    void loadMore(String carNo);
    /** 下拉，刷新列表 */
    void loadRefresh(String carNo);
    /** 是否可以继续向下滑动，载入更多 */
    boolean couldLoadMore(String carNo);
    int size(String carNo);
    CommentListBean.Comment commentAt(String category, int position);
    CommentListBean commentListAt(String category, int index);

    public static final String PARAM_CATEGORY_OWNER = "OWNER";
    public static final String PARAM_CATEGORY_RENTER = "RENTER";
    public static final String PARAM_CARNO_FROM_OWNER = "FROM_OWNER";
}
