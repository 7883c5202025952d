/*
 * Holds one page of renter comments, reusing CommentListBean.Comment, plus a remaining count.
 */
package com.bravario.car.model.bean;

import java.util.List;

public class CommentHistoryListFromRenterBean {
    public int renter_comment_remaining;
    public List<CommentListBean.Comment> renter_comment_list;
}
