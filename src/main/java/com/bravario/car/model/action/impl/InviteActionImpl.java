/*
 * Fetches invite and request lists from the server and caches them in three slots by category: 0
 * for invites, 1 for the user's own requests and 2 for friend requests. listInvites posts a page
 * request, parses the reply into one RequestInviteBean per page and appends it to the category's
 * slot, clearing the slot first when the cursor is 1 or less. processRequest posts a decision on a
 * single request and only reports the outcome; it changes no cached data. The getters and the
 * couldXLoadMore checks read the cached pages only, so they reflect what earlier successful
 * listInvites calls stored. Listeners get onSuccess(operation), or onFailure(operation, code,
 * reason) with code 3 when the connection fails and 4 when the reply is missing, unparsable or not
 * passed.
 */
package com.bravario.car.model.action.impl;

import android.text.TextUtils;

import com.bravario.car.model.action.InviteAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.RequestInviteBean;
import com.bravario.car.model.bean.ResultBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InviteActionImpl
        implements InviteAction {

    private static final String TAG = "InviteActionImpl";

    private HttpConnection mConn;
    private ActionListener mActionListener;
    // Index 0: invites, 1: own requests, 2: friend requests
    private List<RequestInviteBean>[] mRequestInviteLists;

    public InviteActionImpl(HttpConnection conn,
                            ActionListener actionListener) {
        mConn = conn;
        mActionListener = actionListener;
        // All three slots are created up front so listInvites and the getters can index them
        // directly; a raw ArrayList array is used because Java cannot create a generic array.
        mRequestInviteLists = new ArrayList[3];
        for (int i=0; i<3; ++i) {
            mRequestInviteLists[i] = new ArrayList<RequestInviteBean>();
        }
    }

    /**
     * attach and detach leave the listener unchanged, so processRequest always reports to the
     * listener passed to the constructor.
     */
    @Override
    public void attach(ActionListener actionListener) {
    }

    @Override
    public void detach(ActionListener actionListener) {
    }

    @Override
    public void listInvites(String phone, int category, String operation) {
        // NOTE: not implementation, use listInvites(phone, category, cursor...) instead.
    }

    /**
     * Paging is driven by the cursor argument of listInvites, not by these methods, which do
     * nothing.
     */
    @Override
    public void loadMore(int category) {
    }

    @Override
    public void loadRefresh(int category) {
    }

    /**
     * Sends category, requestee and requester as form params; operation is passed back to the
     * listener so the caller can tell which call finished. Success needs a parsed ResultBean whose
     * isPass() is true; otherwise the listener gets code 4 with the server's reason, or an empty
     * string when none was given, so the reason is never null.
     */
    @Override
    public void processRequest(String category, String requestee, String requester, final String operation) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("category", category);
        params.put("requestee", requestee);
        params.put("requester", requester);
        LogUtil.d(TAG, "processRequest params:" + params.toString());

        final String url = "http://www.carshare.example/carshare/User/processrequest";
        mConn.post(
                url,
                params,
                new ConnListener() {

                    @Override
                    public void onSuccess(String content) {
                        LogUtil.d(TAG, "processRequest response:" + content);
                        Type type = new TypeToken<ResultBean>() {
                        }.getType();
                        ResultBean resultBean = GsonUtil.fromJson(content, type);

                        if (resultBean != null && resultBean.isPass()) {
                            if (mActionListener != null) {
                                mActionListener.onSuccess(operation);
                            }
                        } else {
                            String reason = "";
                            if (resultBean != null && resultBean.getReason() != null) {
                                reason = resultBean.getReason();
                            }

                            if (mActionListener != null) {
                                mActionListener.onFailure(operation, 4, reason);
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (mActionListener != null) {
                            mActionListener.onFailure(operation, 3, "");
                        }
                    }
                });
    }

    /**
     * Category 0 posts to the invite list endpoint with no category param, while 1 and 2 post to
     * the request list endpoint with category MINE or FRIEND. Unlike processRequest, results go to
     * the actionListener argument rather than the constructor's listener, so a null argument
     * silences the callback while the cache is still updated.
     */
    public void listInvites(String phone, final int category, final int cursor, final String operation, final ActionListener actionListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("cursor", String.valueOf(cursor));
        String url = "";
        switch (category) {
            case 0: {
                url = "http://www.carshare.example/carshare/User/invitelist";
                break;
            }
            case 1: {
                params.put("category", "MINE");
                url = "http://www.carshare.example/carshare/User/requestlist";
                break;
            }
            case 2: {
                params.put("category", "FRIEND");
                url = "http://www.carshare.example/carshare/User/requestlist";
                break;
            }
            default:
                break;
        }
        LogUtil.d(TAG, "listInvites params:" + params.toString() + " url:" + url);
        mConn.post(
                url,
                params,
                new ConnListener() {

                    @Override
                    public void onSuccess(String content) {
                        LogUtil.d(TAG, "listInvites response:" + content);
                        Type type = new TypeToken<RequestInviteBean>() {
                        }.getType();
                        RequestInviteBean requestInviteBean = GsonUtil.fromJson(content, type);

                        if (requestInviteBean != null) {
                            // A cursor of 1 or less means a first page or refresh, so older pages
                            // are dropped; larger cursors append. For example, cursor 1 then
                            // cursor 2 leaves two pages in the slot, and a later cursor 1 call
                            // leaves one.
                            if (cursor <= 1) {
                                mRequestInviteLists[category].clear();
                            }
                            mRequestInviteLists[category].add(requestInviteBean);

                            if (actionListener != null) {
                                actionListener.onSuccess(operation);
                            }
                        } else {
                            if (actionListener != null) {
                                actionListener.onFailure(operation, 4, "");
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (actionListener != null) {
                            actionListener.onFailure(operation, 3, "");
                        }
                    }
                });
    }

    /**
     * Joins the inviter of every entry in every cached friend-request page with ';' and then cuts
     * the trailing separator; for inviters a and b the buffer holds "a;b;" and the result is
     * "a;b". Returns an empty string when no friend pages are cached or none of them holds an
     * entry.
     */
    @Override
    public String getAllIgnoreRequester() {
        StringBuffer b = new StringBuffer();
        String ret = "";
        if (mRequestInviteLists[2] != null && mRequestInviteLists[2].size() != 0) {
            for (RequestInviteBean l : mRequestInviteLists[2]) {
                for (RequestInviteBean.Invite i : l.friend_rqst_list) {
                    b.append(i.inviter).append(";");
                }
            }
            String ignoreRequested = b.toString();
            if (TextUtils.isEmpty(ignoreRequested)) {
                ret = "";
            } else {
                ret = ignoreRequested.substring(0, ignoreRequested.length() - 1);
            }
        }
        return ret;
    }

    @Override
    public List<RequestInviteBean> getAllRequestInviteList() {
        return mRequestInviteLists[1];
    }

    @Override
    public List<RequestInviteBean> getAllFriendInviteList() {
        return mRequestInviteLists[2];
    }

    /**
     * Counts entries across all cached friend pages, not the pages themselves.
     */
    @Override
    public int getFriendInviteNum() {
        int count = 0;
        for (RequestInviteBean l : mRequestInviteLists[2]) {
            count += l.friend_rqst_list.size();
        }
        return count;
    }

    @Override
    public List<RequestInviteBean> getAllInvietList() {
        return mRequestInviteLists[0];
    }

    /**
     * Takes invite_count from the most recently appended page only, since pages are stored in
     * cursor order; returns 0 before any invite page is cached.
     */
    @Override
    public int getMyCanInviteNum() {
        int num = 0;
        int size = mRequestInviteLists[0].size();
        if (size > 0) {
            num = mRequestInviteLists[0].get(size - 1).invite_count;
        }
        return num;
    }

    /**
     * Each couldXLoadMore check reads the remaining count on the last cached page of its slot; an
     * empty slot gives false, so a first page must be loaded through listInvites before paging can
     * continue.
     */
    @Override
    public boolean couldRequestLoadMore() {
        return mRequestInviteLists[1] != null
                && mRequestInviteLists[1].size() > 0
                && mRequestInviteLists[1].get(mRequestInviteLists[1].size() - 1).my_rqst_remaining > 0;
    }

    @Override
    public boolean couldFriendLoadMore() {
        return mRequestInviteLists[2] != null
                && mRequestInviteLists[2].size() > 0
                && mRequestInviteLists[2].get(mRequestInviteLists[2].size() - 1).friend_rqst_remaining > 0;
    }

    @Override
    public boolean couldInviteLoadMore() {
        return mRequestInviteLists[0] != null
                && mRequestInviteLists[0].size() > 0
                && mRequestInviteLists[0].get(mRequestInviteLists[0].size() - 1).invite_remaining > 0;
    }
}
