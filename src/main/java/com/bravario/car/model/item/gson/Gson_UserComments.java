/*
 * Holds one page of a user's comments plus a remaining count, with a debug string that joins every
 * comment.
 */
package com.bravario.car.model.item.gson;

import java.util.List;

/**
 * 用户的评论列表
 */
public class Gson_UserComments {
    /**
     * 对应的json字段: comment_list
     */
    public List<Gson_CommentList.Comment> comment_list;

    /**
     * Printed after the joined comments; a null comment_list prints as an empty string.
     */
    public int comment_remaining;

    @Override
    public String toString() {
        String comments = "";

        if (comment_list != null) {
            for (Gson_CommentList.Comment c : comment_list) {
                comments += c;
            }
        }

        return "{ comment_list:" + comments + ", comment_remaining:" + comment_remaining + " }";
    }
}
