/*
 * Submits ratings of an order's owner or renter, and pages through two kinds of received comments
 * over HTTP. Every outcome goes to an ActionListener, tagged with the caller's operation string.
 * commentOwner and commentRenter both go through comment, which posts the form and turns the
 * ResultBean into success or failure. listComments posts a cursor-based page request and appends
 * each parsed UserCommentsBean page to mComments[category]. size, commentAt and couldLoadMore then
 * read those stored pages as one flat list, so they only reflect pages whose success callback has
 * already run.
 */
package com.bravario.car.model.action.impl;

import com.bravario.car.model.action.CommentAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CommentListBean;
import com.bravario.car.model.bean.ResultBean;
import com.bravario.car.model.bean.UserCommentsBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentActionImpl implements CommentAction{
    private static final String TAG = "CommentActionImpl";

    private HttpConnection mConn;
    private ActionListener mActionListener;
    /**
     * Two page lists: index 0 is filled from the renter-comment request and index 1 from the
     * owner-comment request. Each element is one server page, kept in arrival order.
     */
    private List<UserCommentsBean>[] mComments;

    public CommentActionImpl(HttpConnection conn, ActionListener actionListener) {
        mConn = conn;
        mActionListener = actionListener;
        // A generic array cannot be created directly, so a raw ArrayList array is made and each
        // slot is filled below; readers never meet a null slot.
        mComments = new ArrayList[2];
        for (int i=0; i<2; i++) {
            mComments[i] = new ArrayList<>();
        }
    }

    @Override
    public void attach(ActionListener listener) {

    }

    @Override
    public void detach(ActionListener listener) {

    }

    @Override
    public void commentOwner(String orderNo, String content, int rate, String token, final String operation) {
        comment(orderNo, content, rate, "OWNER", token, operation);
    }

    @Override
    public void commentRenter(String orderNo, String content, int rate, String token, final String operation) {
        comment(orderNo, content, rate, "RENTER", token, operation);
    }

    /**
     * Shared by commentOwner and commentRenter, which differ only in category. rate is sent as its
     * decimal string, so 5 becomes "5".
     */
    private void comment(String orderno, String content, int rate, String category, String token, final String operation) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("order_no", orderno);
        params.put("category", category);
        params.put("content", content);
        params.put("rating", String.valueOf(rate));
        params.put("token", token);
        // keep the session token out of the log
        HashMap<String, String> logParams = new HashMap<>(params);
        logParams.remove("token");
        LogUtil.d(TAG, "comment params:"+logParams.toString());
        // The full params, token included, are sent; only the log copy is trimmed. The callbacks
        // capture operation so the listener can tell which request finished.
        mConn.post("http://www.carshare.example/app/Comment/comment", params, new ConnListener() {
            @Override
            public void onSuccess(String res) {
                LogUtil.d(TAG, "comment response:"+res);
                Type type = new TypeToken<ResultBean>() {}.getType();
                ResultBean result = (ResultBean) GsonUtil.fromJson(res, type);
                // A null parse result and a response whose isPass is false are both reported with
                // code 4. The server's reason is passed on only when present; otherwise an empty
                // string is sent.
                if (null == result || !result.isPass()) {
                    String reason = "";
                    if (null != result && null != result.getReason()) {
                        reason = result.getReason();
                    }

                    if(null != mActionListener) {
                        mActionListener.onFailure(operation, 4, reason);
                    }
                } else {
                    if(null != mActionListener) {
                        mActionListener.onSuccess(operation);
                    }
                }
            }

            @Override
            public void onFailure() {
                if(null != mActionListener) {
                    // Code 3 marks a failed connection, with no reason text.
                    mActionListener.onFailure(operation, 3, "");
                }
            }
        });
    }

    @Override
    public void listComments(String phone, String token, String carno, int category, String operation) {

    }

    @Override
    public void loadMore(int category) {

    }

    @Override
    public void loadRefresh(int category) {

    }

    /**
     * This overload does the actual request, and results go to the actionListener argument, not
     * mActionListener. category 0 selects the renter-comment request keyed by phone; any other
     * value selects the owner-comment request keyed by car number.
     */
    public void listComments(String phone, String token, final String carno,
                             final int category, final int cursor, final String operation,
                             final ActionListener actionListener) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("cursor", String.valueOf(cursor));
        // keep the session token out of the log
        HashMap<String, String> logParams = new HashMap<>(params);
        logParams.remove("token");
        String urlStr = null;
        if(category == 0) {
            //获取租客评论
            params.put("phone", phone);
            logParams.put("phone", phone);
            urlStr = "http://www.carshare.example/app/Order/rentercomment";
            LogUtil.d(TAG, "listRenterComments params:"+logParams.toString()+" url:"+urlStr);
        } else {
            //获取车主评论
            params.put("car_no", carno);
            logParams.put("car_no", carno);
            urlStr = "http://www.carshare.example/app/Order/ownercomment";
            LogUtil.d(TAG, "listOwnerComments params:"+logParams.toString()+" url:"+urlStr);
        }
        mConn.post(urlStr, params, new ConnListener() {
            @Override
            public void onSuccess(String res) {
                LogUtil.d(TAG, "listComments response:"+res);
                Type type = new TypeToken<UserCommentsBean>() {}.getType();
                UserCommentsBean comments = (UserCommentsBean) GsonUtil.fromJson(res, type);
                if (null == comments || null == comments.comment_list) {
                    if(null != actionListener) {
                        actionListener.onFailure(operation, 4, "");
                    }
                } else {
                    // A cursor of 1 or less means a first page, so stored pages are dropped first;
                    // higher cursors append. For example, cursor 1 then 2 leaves two pages, and a
                    // later cursor 1 leaves one. category must be 0 or 1 here because it indexes
                    // the two-slot array.
                    if (cursor <= 1) mComments[category].clear();
                    mComments[category].add(comments);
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
    public boolean couldLoadMore(int category) {
        // More pages exist when the most recent page reports a positive comment_remaining. With no
        // stored pages, or a category other than 0 or 1, the result is false.
        if (category == 0 || category == 1) {
            return mComments[category] != null && mComments[category].size() > 0 &&
                    mComments[category].get(mComments[category].size() - 1).comment_remaining > 0;
        } else {
            return false;
        }
    }

    @Override
    public int size(int category) {
        int size = 0;
        if (category == 0 || category == 1) {
            // Sums the lists of all stored pages, so pages of 10 and 4 comments give 14; other
            // categories give 0.
            for (UserCommentsBean comments : mComments[category])
                size += comments.comment_list.size();
        }
        return size;
    }

    @Override
    public CommentListBean.Comment commentAt(int category, int i) {
        if (category == 0 || category == 1) {
            // Maps a flat index onto pages by subtracting each page's size until the index fits.
            // With pages of 10 and 4, i = 12 skips the first page, becomes 2, and returns the
            // third comment of the second page. An index at or past the total returns null.
            for (UserCommentsBean comments : mComments[category]) {
                if (i < comments.comment_list.size())
                    return comments.comment_list.get(i);
                else
                    i -= comments.comment_list.size();
            }
        }
        return null;
    }
}
