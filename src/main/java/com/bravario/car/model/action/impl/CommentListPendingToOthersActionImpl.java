/*
 * Pages through comments still awaiting the user's rating, held in two lists selected by cat.
 * listPendingComments posts phone, cursor and a category: OWNER for cat 0, RENTER otherwise. It
 * stores each parsed CommentPendingListBean page in mPendingComments[cat], clearing that list
 * first when cursor is 1 or less. size, commentAt and couldLoadMore read the stored pages as one
 * flat list and treat any cat other than 0 or 1 as empty.
 */
package com.bravario.car.model.action.impl;

import com.bravario.car.model.action.CommentListPendingToOthersAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CommentPendingListBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentListPendingToOthersActionImpl implements CommentListPendingToOthersAction {
	private static final String TAG = "CommentListPendingToOthersActionImpl";
	
	private HttpConnection mConn;
	private ActionListener mActionListener;
	/**
	 * Index 0 holds OWNER-category pages and index 1 holds RENTER-category pages; each element is
	 * one page, kept in arrival order.
	 */
	private List<CommentPendingListBean>[] mPendingComments;
	
	public CommentListPendingToOthersActionImpl(final HttpConnection conn, final ActionListener actionListener) {
		mConn             = conn;
		mActionListener   = actionListener;
		// A generic array cannot be created, so a raw one is used. Every slot is filled so that
		// later reads never meet null.
		mPendingComments  = new ArrayList[2];
		
		for( int i =0; i<2; i++ ) {
			mPendingComments[i] = new ArrayList<CommentPendingListBean>();
		}
	}
	
	@Override
	public void attach(ActionListener listener) {

	}

	@Override
	public void detach(ActionListener listener) {

	}

	@Override
	public void listPendingComments(String phone, String token, int cat, String operation) {

	}

	@Override
	public void loadMore(int cat) {

	}

	@Override
	public void loadRefresh(int cat) {

	}
	
	/**
	 * Results go to the actionListener argument, not mActionListener. cat must be 0 or 1, since it
	 * indexes the two-slot array when a page arrives.
	 */
	public void listPendingComments(String phone, String token, final int cat, final int cursor, 
			                        final String operation, final ActionListener actionListener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("token", token);
		params.put("cursor", String.valueOf(cursor));
        if (0 == cat) {
            params.put("category", "OWNER");
        } else {
            params.put("category", "RENTER");
        }
		// keep the session token out of the log
		HashMap<String, String> logParams = new HashMap<String, String>(params);
		logParams.remove("token");
		LogUtil.d(TAG, "listPendingComments params:" + logParams.toString());
		mConn.post("http://www.carshare.example/app/Comment/pendinglist", params, new ConnListener() {
			
			@Override
			public void onSuccess(String s) {
				LogUtil.d(TAG, "listPendingComments response:" + s);
				Type type = new TypeToken<CommentPendingListBean>() {}.getType();
				CommentPendingListBean comments = (CommentPendingListBean) GsonUtil.fromJson(s, type);
				// If the body or its pending_comment_list is missing, code 4 is reported and the
				// stored pages stay unchanged. A failed connection gives code 3.
				if (null == comments || null == comments.pending_comment_list) {
					if (null != actionListener) {
						actionListener.onFailure(operation, 4, "");
					}
				} else {
					// A cursor of 1 or less starts over. For example, cursor 3 after pages 1 and 2
					// leaves three stored pages.
					if (cursor <= 1)
						mPendingComments[cat].clear();
					mPendingComments[cat].add(comments);
					if (null != actionListener) {
						actionListener.onSuccess(operation);
					}
				}
			}
			
			@Override
			public void onFailure() {
				if (null != actionListener) {
					actionListener.onFailure(operation, 3, "");
				}
			}
		});
	}
	
	@Override
	public boolean couldLoadMore(int cat) {
		// Depends on the last stored page's pending_comment_remaining; with no pages the result is
		// false.
		if( 0 == cat || 1 == cat ) {
			return mPendingComments[cat] != null && mPendingComments[cat].size() > 0 
					&& mPendingComments[cat].get(mPendingComments[cat].size() - 1).pending_comment_remaining > 0;
		} else {
			return false;
		}
	}
	
	@Override
	public int size(int cat) {
		int size = 0;
		if( 0 == cat || 1 == cat ) {
			for( CommentPendingListBean pendingComments : mPendingComments[cat] ) {
				size += pendingComments.pending_comment_list.size();
			}
		}
		return size;
	}

	@Override
	public CommentPendingListBean.Gson_CommentPending commentAt(int cat, int i) {
		if( 0 == cat || 1 == cat ) {
			// Subtracts page lengths until i falls inside one. With pages of 8 and 3, i = 9
			// returns the second item of the second page. An index at or past the total returns
			// null.
			for( CommentPendingListBean pendingComments : mPendingComments[cat] ) {
				if( i < pendingComments.pending_comment_list.size() ) {
					return pendingComments.pending_comment_list.get(i);
				} else {
					i -= pendingComments.pending_comment_list.size();
				}
			}
		}
		return null;
	}
}
