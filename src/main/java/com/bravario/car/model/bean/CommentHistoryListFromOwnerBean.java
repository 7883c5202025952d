/*
 * Holds one page of owner comments, reusing CommentListBean.Comment, plus a remaining count.
 */
package com.bravario.car.model.bean;

import java.util.List;

public class CommentHistoryListFromOwnerBean {
    public int owner_comment_remaining;
    public List<CommentListBean.Comment> owner_comment_list;
}
