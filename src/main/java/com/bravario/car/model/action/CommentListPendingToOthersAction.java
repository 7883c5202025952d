/*
 * Declares pending comment lists, split by an int category into comments owed to owners (0) and to
 * renters (1), each loaded, paged, counted and read by position.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.CommentPendingListBean;

/**
 * 待评列表，待评 车主、 租客
 * pending comment list job
 *
 */
public interface CommentListPendingToOthersAction extends BaseAction{
    /** 远程加载 */
    public void listPendingComments(String userId, String token, int category, String page);
    /** 向下滑动，载入更多.*/
    void loadMore(int category);
    /** 下拉，刷新列表 */
    void loadRefresh(int category);
    /** 是否可以继续向下滑动，载入更多 */
    boolean couldLoadMore(int category);
    int size(int category);
    CommentPendingListBean.Gson_CommentPending commentAt(int category, int position);

    public static final String PARAM_CATEGORY_OWNER = "OWNER";
    public static final String PARAM_CATEGORY_RENTER = "RENTER";

    public static final int CATEGORY_PENDING_TO_OWNER = 0;
    public static final int CATEGORY_PENDING_TO_RENTER = 1;
    /**
     * Two categories, so valid values are 0 and 1; the owner and renter numbering here is the
     * reverse of CommentAction's.
     */
    static final int CATEGORY_MAX = 2;
}
