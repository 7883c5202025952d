package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.CommentListPendingToOthersAction;
import com.bravario.car.model.action.impl.CommentListPendingToOthersActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CommentPendingListBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * 作为对象“待评论列表”ActionProxy
 * 
 * @see CommentListPendingToOthersAction
 */
public class CommentListPendingToOthersActionProxy implements
        CommentListPendingToOthersAction,
        ActionListener {

    private Handler mWorker;
    private Handler mHandler;
    private Context mContext;

    private CommentListPendingToOthersActionImpl mImpl;

    private List<ActionListener> listeners;

    /**
     * Each of these arrays has two slots, indexed by comment type 0 or 1. A slot's lock guards the
     * RunOver, Running and Pending entries at that same index.
     */
    private Object[] mQuery_Locks;
    private Runnable_listPendingComments[] mQuery_RunOvers;
    private Runnable_listPendingComments[] mQuery_Runnings;
    private Runnable_listPendingComments[] mQuery_Pendings;

    public CommentListPendingToOthersActionProxy(Handler worker,
            Handler handler, Context context, HttpConnection httpConnection) {
        mWorker = worker;
        mHandler = handler;
        mContext = context;

        mImpl = new CommentListPendingToOthersActionImpl(httpConnection, this);

        listeners = new ArrayList<>();

        mQuery_Locks = new Object[2];
        mQuery_RunOvers = new Runnable_listPendingComments[2];
        mQuery_Runnings = new Runnable_listPendingComments[2];
        mQuery_Pendings = new Runnable_listPendingComments[2];
        // Only the locks need objects. A null entry in the other arrays means that state is empty
        // for that type.
        for (int i = 0; i < 2; i++) {
            mQuery_Locks[i] = new Object();
        }
    }

    @Override
    public void attach(ActionListener actionListener) {
        // Nothing stops the same listener being added twice, and it is then notified twice. A
        // single detach removes only one occurrence.
        if (null != actionListener)
            listeners.add(actionListener);
    }

    @Override
    public void detach(ActionListener actionListener) {
        if (null != actionListener && listeners.contains(actionListener))
            listeners.remove(actionListener);
    }

    @Override
    public void listPendingComments(String phone, String token,
            int comment_type, String operation) {

        // Only types 0 and 1 fit the two-slot arrays. Any other type is reported as error code 1
        // and fetches nothing. A fresh listing always starts at cursor 1.
        switch (comment_type) {
        case 0:
        case 1:
            listPendingComments(phone, token, comment_type, 1, operation);
            break;
        default:
            onFailure(operation, 1, "");
            break;
        }
    }

    @Override
    public void loadMore(int comment_type) {
        switch (comment_type) {
        case 0:
        case 1:
            boolean running = false;
            boolean pending = false;
            boolean runover = false;
            Runnable_listPendingComments last = null;
            // All three states are read under the type's lock, so the flags below describe one
            // consistent moment.
            synchronized (mQuery_Locks[comment_type]) {
                if (null != mQuery_Runnings[comment_type])
                    running = true;
                if (null != mQuery_Pendings[comment_type])
                    pending = true;
                if (null != mQuery_RunOvers[comment_type])
                    runover = true;
                last = mQuery_RunOvers[comment_type];
            }

            // The next page is requested only when no query is running or queued and an earlier
            // finished query exists to continue from. For example, a finished cursor of 2 requests
            // cursor 3. Otherwise the call does nothing.
            if (!running) {
                if (!pending) {
                    if (runover) {
                        listPendingComments(last.phone, last.token,
                                last.category, last.cursor + 1, last.operation);
                    }
                }
            }
            break;
        // Unknown types are ignored here without a failure callback, unlike listPendingComments.
        default:
            break;
        }
    }

    @Override
    public void loadRefresh(int comment_type) {
        switch (comment_type) {
        case 0:
        case 1:
            boolean running = false;
            boolean pending = false;
            boolean runover = false;
            Runnable_listPendingComments last = null;
            synchronized (mQuery_Locks[comment_type]) {
                if (null != mQuery_Runnings[comment_type])
                    running = true;
                if (null != mQuery_Pendings[comment_type])
                    pending = true;
                if (null != mQuery_RunOvers[comment_type])
                    runover = true;
                last = mQuery_RunOvers[comment_type];
            }

            // A refresh reuses the last query's phone, token and operation but goes back to cursor
            // 1. It has the same idle conditions as loadMore.
            if (!running) {
                if (!pending) {
                    if (runover) {
                        listPendingComments(last.phone, last.token,
                                last.category, 1, last.operation);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /* at most one running and one pending query per category; a newer request replaces the pending one */
    private void listPendingComments(String phone, String token,
            int comment_type, int cursor, String operation) {

        Runnable_listPendingComments runnable = new Runnable_listPendingComments(
                phone, token, comment_type, cursor, operation);

        // The first request takes the running slot and the second waits in the pending slot. A
        // third request removes the waiting one from the worker queue and takes its place, so at
        // most one request waits.
        synchronized (mQuery_Locks[comment_type]) {
            if (null == mQuery_Runnings[comment_type]) {
                mQuery_Runnings[comment_type] = runnable;
            } else if (null == mQuery_Pendings[comment_type]) {
                mQuery_Pendings[comment_type] = runnable;
            } else {
                mWorker.removeCallbacks(mQuery_Pendings[comment_type]);
                mQuery_Pendings[comment_type] = runnable;
            }
        }

        // The post happens outside the lock. Handler.post may be called from any thread.
        mWorker.post(runnable);
    }

    @Override
    public void onSuccess(final String operation) {

        // Listeners are called on mHandler's thread. The list is read there without a lock, the
        // same list that attach and detach change.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (ActionListener listener : listeners) {
                    if (null != listener)
                        listener.onSuccess(operation);
                }
            }
        });
    }

    @Override
    public void onFailure(final String operation, final int errCode,
            final String reason) {

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (ActionListener listener : listeners) {
                    if (null != listener) {
                        String rsn = reason;

                        // Codes 1, 2 and 3 replace the reason with a local message. Code 4 keeps
                        // the given reason unless it is empty. Any other code passes the reason
                        // through unchanged.
                        switch (errCode) {
                        case 1:
                            rsn = mContext.getString(R.string.msg_err_params);
                            break;
                        case 2:
                            rsn = mContext.getString(R.string.msg_err_network);
                            break;
                        case 3:
                            rsn = mContext.getString(R.string.msg_err_time_out);
                            break;
                        case 4:
                            if (TextUtils.isEmpty(rsn)) {
                                rsn = mContext
                                        .getString(R.string.msg_err_fail);
                            }
                            break;
                        }

                        listener.onFailure(operation, errCode, rsn);
                    }
                }
            }
        });
    }

    @Override
    public boolean couldLoadMore(int comment_type) {
        return mImpl.couldLoadMore(comment_type);
    }

    @Override
    public int size(int comment_type) {
        return mImpl.size(comment_type);
    }

    @Override
    public CommentPendingListBean.Gson_CommentPending commentAt(int comment_type, int index) {
        return mImpl.commentAt(comment_type, index);
    }

    /**
     * Holds the parameters of one query. loadMore and loadRefresh read these fields to repeat the
     * query with a new cursor.
     */
    class Runnable_listPendingComments implements Runnable {

        public String phone;
        public String token;
        public int category;
        public int cursor;
        public String operation;

        public Runnable_listPendingComments(String phone, String token,
                int category, int cursor, String operation) {
            super();
            this.phone = phone;
            this.token = token;
            this.category = category;
            this.cursor = cursor;
            this.operation = operation;
        }

        @Override
        public void run() {
        }
    }

}
