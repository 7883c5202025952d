/*
 * Runs comment requests for two list categories (0 and 1) on a worker Handler and reports results
 * to attached listeners through a second Handler. Submitting a comment goes straight to the
 * worker. Each category's list query passes through three slots: running, pending and the last
 * finished query. New queries fill the running slot, then the pending slot. loadMore and
 * loadRefresh rebuild the next request from the last finished query, and only when the category is
 * idle. Result callbacks reach the listeners only when no newer query is waiting, so a burst of
 * requests produces one notification.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.CommentAction;
import com.bravario.car.model.action.impl.CommentActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CommentListBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.List;

public class CommentActionProxy implements CommentAction, ActionListener {

    private Context mContext;

    /**
     * mHandler is where listener callbacks are delivered; mWorker is where every network runnable
     * is executed.
     */
    private Handler mHandler;
    private Handler mWorker;

    /**
     * The impl gets this proxy as its listener, so commentOwner and commentRenter results arrive
     * at this.onSuccess/onFailure directly, while list queries pass their own listener per call.
     */
    private CommentActionImpl mImpl;
    private List<ActionListener> listeners;

    /**
     * Captures the arguments so the impl call runs later on the worker thread, not on the caller's
     * thread.
     */
    class CommentOwnerRunnable implements Runnable {
        private String orderNo;
        private String content;
        private int rating;
        private String token;
        private String operation;

        public CommentOwnerRunnable(String orderNo, String content, int rating,
                String token, String operation) {
            this.orderNo = orderNo;
            this.content = content;
            this.rating = rating;
            this.token = token;
            this.operation = operation;
        }

        @Override
        public void run() {
            mImpl.commentOwner(orderNo, content, rating, token, operation);
        }
    }

    class CommentRenterRunnable implements Runnable {
        private String orderNo;
        private String content;
        private int rating;
        private String token;
        private String operation;

        public CommentRenterRunnable(String orderNo, String content, int rating,
                String token, String operation) {
            this.orderNo = orderNo;
            this.content = content;
            this.rating = rating;
            this.token = token;
            this.operation = operation;
        }

        @Override
        public void run() {
            mImpl.commentRenter(orderNo, content, rating, token, operation);
        }
    }

    /**
     * Besides running the query, an instance is the record of it: loadMore and loadRefresh read
     * these public fields from the last finished query to build the next request.
     */
    class ListCommentsRunnable implements Runnable {
        public String phone;
        public String token;
        public String carno;
        public int category;
        public int cursor;
        public String operation;

        public ListCommentsRunnable(String phone, String token, String carno, int category,
                int cursor, String operation) {
            this.phone = phone;
            this.token = token;
            this.carno = carno;
            this.category = category;
            this.cursor = cursor;
            this.operation = operation;
        }

        @Override
        public void run() {
            mImpl.listComments(phone, token, carno, category, cursor, operation,
                    new ActionListener() {

                        @Override
                        public void onSuccess(String operation) {
                            // The finished query becomes RunOver, the base for the next loadMore.
                            // If a newer query is pending it is promoted to running and listeners
                            // are not told, because that newer result will notify them instead.
                            synchronized (mQuery_Locks[category]) {
                                mQuery_RunOvers[category] = mQuery_Runnings[category];
                                mQuery_Runnings[category] = null;
                                if (mQuery_Pendings[category] != null) {
                                    mQuery_Runnings[category] = mQuery_Pendings[category];
                                    mQuery_Pendings[category] = null;
                                    return;
                                }
                            }
                            CommentActionProxy.this.onSuccess(operation);
                        }

                        @Override
                        public void onFailure(String operation, int errCode, String reason) {
                            // Same hand-off as onSuccess, except RunOver is kept one page back so
                            // loadMore asks for the failed page again. A failure is dropped when a
                            // newer query is already queued.
                            synchronized (mQuery_Locks[category]) {
                                mQuery_RunOvers[category] = new ListCommentsRunnable(phone, token,
                                        carno, category, cursor - 1,
                                        ListCommentsRunnable.this.operation);
                                mQuery_Runnings[category] = null;
                                if (mQuery_Pendings[category] != null) {
                                    mQuery_Runnings[category] = mQuery_Pendings[category];
                                    mQuery_Pendings[category] = null;
                                    return;
                                }
                            }
                            CommentActionProxy.this.onFailure(operation, errCode, reason);
                        }
                    });
        }
    }

    /**
     * Each array is indexed by category 0 or 1 and guarded by the lock at the same index. Running
     * is the query posted and not yet answered, Pending is a newer one queued behind it, and
     * RunOver is the last query that finished.
     */
    private Object[] mQuery_Locks;
    private ListCommentsRunnable[] mQuery_Runnings;
    private ListCommentsRunnable[] mQuery_Pendings;
    private ListCommentsRunnable[] mQuery_RunOvers;

    public CommentActionProxy(Handler worker, Handler handler, Context context,
            HttpConnection connection) {
        mWorker = worker;
        mHandler = handler;
        mContext = context;
        mImpl = new CommentActionImpl(connection, this);
        listeners = new ArrayList<ActionListener>();

        // Size 2 matches the only categories that loadMore, loadRefresh and the public
        // listComments accept.
        mQuery_Locks = new Object[2];
        mQuery_RunOvers = new ListCommentsRunnable[2];
        mQuery_Runnings = new ListCommentsRunnable[2];
        mQuery_Pendings = new ListCommentsRunnable[2];
        for (int idx = 0; idx < 2; idx++) {
            mQuery_Locks[idx] = new Object();
        }
    }

    @Override
    public void attach(ActionListener actionListener) {
        // Null is ignored; the same listener can be added twice and is then called twice per
        // result.
        if (actionListener != null) {
            listeners.add(actionListener);
        }
    }

    @Override
    public void detach(ActionListener actionListener) {
        if (actionListener != null && listeners.contains(actionListener)) {
            listeners.remove(actionListener);
        }
    }

    /**
     * Asks for the page after the last finished one, for example RunOver cursor 3 gives a request
     * for cursor 4. After a failed request for page 4, RunOver holds cursor 3, so the same page 4
     * is requested again.
     */
    @Override
    public void loadMore(int category) {
        if (category != 0 && category != 1) {
            return;
        }

        boolean hasRunning, hasPending, hasRunOver;
        ListCommentsRunnable r = null;
        synchronized (mQuery_Locks[category]) {
            hasRunning = (mQuery_Runnings[category] != null);
            hasPending = (mQuery_Pendings[category] != null);
            hasRunOver = (mQuery_RunOvers[category] != null);
            r = mQuery_RunOvers[category];
        }

        // Does nothing while a query is running or pending, or before any query has finished, so
        // repeated scroll triggers cannot stack requests.
        if (!hasRunning && !hasPending && hasRunOver) {
            listComments(r.phone, r.token, r.carno, r.category, r.cursor + 1, r.operation);
        }
    }

    /**
     * Repeats the last finished query from cursor 1 under the same idle conditions as loadMore.
     */
    @Override
    public void loadRefresh(int category) {
        if (category != 0 && category != 1) {
            return;
        }

        boolean hasRunning, hasPending, hasRunOver;
        ListCommentsRunnable r = null;
        synchronized (mQuery_Locks[category]) {
            hasRunning = (mQuery_Runnings[category] != null);
            hasPending = (mQuery_Pendings[category] != null);
            hasRunOver = (mQuery_RunOvers[category] != null);
            r = mQuery_RunOvers[category];
        }

        if (!hasRunning && !hasPending && hasRunOver) {
            listComments(r.phone, r.token, r.carno, r.category, 1, r.operation);
        }
    }

    // Keeps one running query and at most one pending query per category;
    // a newer request replaces the pending one.
    private void listComments(String phone, String token, String carno, int category, int cursor,
            String operation) {
        ListCommentsRunnable query = new ListCommentsRunnable(phone, token, carno, category, cursor,
                operation);
        synchronized (mQuery_Locks[category]) {
            if (mQuery_Runnings[category] == null) {
                mQuery_Runnings[category] = query;
            } else if (mQuery_Pendings[category] == null) {
                mQuery_Pendings[category] = query;
            } else {
                // The older pending query is dropped from the worker queue only if it has not
                // started yet; it is matched by instance.
                mWorker.removeCallbacks(mQuery_Pendings[category]);
                mQuery_Pendings[category] = query;
            }
        }

        // Every query is posted, whichever slot it took, so a pending query runs after the queries
        // posted before it on the same worker.
        mWorker.post(query);
    }

    @Override
    public void commentOwner(String orderNo, String content, int rating,
            String token, String operation) {
        // Comment submissions bypass the slots: each call is posted and its result reaches
        // listeners through this.onSuccess/onFailure.
        mWorker.post(new CommentOwnerRunnable(orderNo, content, rating, token,
                operation));
    }

    @Override
    public void commentRenter(String orderNo, String content, int rating,
            String token, String operation) {
        mWorker.post(new CommentRenterRunnable(orderNo, content, rating, token,
                operation));
    }

    @Override
    public boolean couldLoadMore(int category) {
        // These reads go to the impl's stored list data on the caller's thread and do not post to
        // the worker.
        return mImpl.couldLoadMore(category);
    }

    @Override
    public int size(int category) {
        return mImpl.size(category);
    }

    @Override
    public CommentListBean.Comment commentAt(int category, int position) {
        return mImpl.commentAt(category, position);
    }

    @Override
    public void listComments(String phone, String token, String carno, int category,
            String operation) {
        // An unknown category is reported with code 1 and an empty reason, which onFailure
        // replaces with the params message.
        if (category != 0 && category != 1) {
            onFailure(operation, 1, "");
            return;
        }

        // A new listing always starts at cursor 1.
        listComments(phone, token, carno, category, 1, operation);
    }

    @Override
    public void onSuccess(final String operation) {
        // Posting moves the callback from the worker thread to mHandler's thread before any
        // listener runs.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (ActionListener listener : listeners) {
                    if (listener != null) {
                        listener.onSuccess(operation);
                    }
                }
            }
        });
    }

    @Override
    public void onFailure(final String operation, final int errCode, final String reason) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (ActionListener listener : listeners) {
                    if (listener != null) {
                        String r = reason;
                        // Codes 1 to 3 always replace the reason with a fixed resource string.
                        // Code 4 keeps a non-empty server reason and falls back to the generic
                        // fail message. Any other code passes the reason through unchanged.
                        switch (errCode) {
                            case 1:
                                r = mContext.getString(R.string.msg_err_params);
                                break;
                            case 2:
                                r = mContext.getString(R.string.msg_err_network);
                                break;
                            case 3:
                                r = mContext.getString(R.string.msg_err_time_out);
                                break;
                            case 4:
                                if (TextUtils.isEmpty(r)) {
                                    r = mContext.getString(R.string.msg_err_fail);
                                }
                                break;
                            default:
                                break;
                        }
                        listener.onFailure(operation, errCode, r);
                    }
                }
            }
        });
    }

}
