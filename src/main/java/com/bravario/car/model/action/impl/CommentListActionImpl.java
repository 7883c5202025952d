/*
 * Pages through comment history over HTTP and keeps the fetched pages per category string, so they
 * can be read as one list. listComments builds its request from the category: the literal
 * FROM_OWNER asks for RENTER-category history by phone. Any other value is sent as a car number
 * and asks for OWNER-category history for that car. Each parsed CommentListBean is appended under
 * that exact string, and a cursor of 1 or less resets the list first. size, commentAt,
 * commentListAt and couldLoadMore read the map afterwards.
 */
package com.bravario.car.model.action.impl;

import com.bravario.car.model.action.CommentListAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CommentListBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentListActionImpl implements CommentListAction {
    private static final String TAG = "CommentListActionImpl";

    private HttpConnection mConn;
    private ActionListener mActionListener;
    /**
     * Keyed by the category string given to listComments, so each car number gets its own page
     * list. A key appears only once its first page has arrived successfully.
     */
    private HashMap<String, List<CommentListBean>> mCommentsMap;

    public CommentListActionImpl(HttpConnection conn, ActionListener actionListener) {
        mConn = conn;
        mActionListener = actionListener;
        mCommentsMap = new HashMap<>();
    }

    @Override
    public void attach(ActionListener listener) {

    }

    @Override
    public void detach(ActionListener listener) {

    }

    @Override
    public void listCommentsFromOwners(String phone, String token, String operation) {

    }

    @Override
    public void listCommentsFromRenters(String phone, String token, String carno, String operation) {

    }

    @Override
    public void loadMore(String category) {

    }

    @Override
    public void loadRefresh(String category) {

    }

    public void listComments(String phone, String token, final String category, final int cursor, final String operation, final ActionListener actionListener) {
        HashMap<String, String> params = new HashMap<>();
        if ("FROM_OWNER".equals(category)) {
            //获取车主的评论
            params.put("phone", phone);
            params.put("token", token);
            params.put("category", "RENTER");
        } else {
            //获取租客对车主的评论
            params.put("phone", phone);
            params.put("token", token);
            params.put("category", "OWNER");
            // In this branch the category string itself is sent as the car number.
            params.put("car_no", category);
        }
        params.put("cursor", String.valueOf(cursor));
        // keep the session token out of the log
        HashMap<String, String> logParams = new HashMap<>(params);
        logParams.remove("token");
        LogUtil.d(TAG, "listComments params:"+logParams.toString());
        mConn.post("http://www.carshare.example/app/Comment/historylist", params, new ConnListener() {
            @Override
            public void onSuccess(String res) {
                LogUtil.d(TAG, "listComments response:"+res);
                Type type = new TypeToken<CommentListBean>() {}.getType();
                CommentListBean commentList = (CommentListBean) GsonUtil.fromJson(res, type);
                // If the parse result or its commented_list is missing, code 4 is reported and
                // nothing is stored. A failed connection gives code 3 instead.
                if (null == commentList || null == commentList.commented_list) {
                    if(null != actionListener) {
                        actionListener.onFailure(operation, 4, "");
                    }
                } else {
                    List<CommentListBean> comments = mCommentsMap.get(category);
                    if(null == comments) {
                        comments = new ArrayList<>();
                        mCommentsMap.put(category, comments);
                    }

                    // A cursor of 1 or less replaces the stored pages; higher cursors append to
                    // them.
                    if (cursor <= 1) comments.clear();
                    comments.add(commentList);
                    if(null != actionListener) {
                        actionListener.onSuccess(operation);
                    }
                }
            }

            @Override
            public void onFailure() {
                if(null != actionListener) {
                    actionListener.onFailure(operation, 3, "");
                }
            }
        });
    }

    @Override
    public boolean couldLoadMore(String category) {
        // True only when at least one page is stored and the latest page has commented_remaining
        // above zero; an unknown category gives false.
        List<CommentListBean> comment = mCommentsMap.get(category);
        return comment != null && comment.size() > 0 &&
                comment.get(comment.size() - 1).commented_remaining > 0;
    }

    @Override
    public int size(String category) {
        int size = 0;
        List<CommentListBean> commentList = mCommentsMap.get(category);
        if(null != commentList) {
            for (CommentListBean comments : commentList)
                size += comments.commented_list.size();
        }
        return size;
    }

    @Override
    public CommentListBean.Comment commentAt(String category, int i) {
        List<CommentListBean> commentList = mCommentsMap.get(category);
        if(null != commentList) {
            // Walks the pages, subtracting each page's length until i falls inside one. With pages
            // of 5 and 5, i = 7 returns the third item of the second page. An unknown category or
            // an index past the total returns null.
            for (CommentListBean comments : commentList) {
                if (i < comments.commented_list.size())
                    return comments.commented_list.get(i);
                else
                    i -= comments.commented_list.size();
            }
        }

        return null;
    }

    @Override
    public CommentListBean commentListAt(String category, int position) {
        // position counts whole pages, not comments, and is passed straight to List.get. An
        // unknown category returns null.
        List<CommentListBean> commentList = mCommentsMap.get(category);
        return (null != commentList) ? commentList.get(position) : null;
    }
}
