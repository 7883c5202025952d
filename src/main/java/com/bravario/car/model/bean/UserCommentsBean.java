/*
 * Holds one page of comments and the remaining count; toString concatenates each comment's text
 * and then appends that count.
 */
package com.bravario.car.model.bean;

import java.util.List;

public class UserCommentsBean {
	public List<CommentListBean.Comment> comment_list;
	public int comment_remaining;

	@Override
	public String toString() {
		String comments = "";
		if(comment_list != null) {
			for(CommentListBean.Comment comment:comment_list) {
				comments += comment;
			}
		}
		return "{ comment_list:"+comments + ", comment_remaining:" + comment_remaining + " }";
	}
}
