/*
 * Lists comments for any number of keys (car numbers) on a worker Handler and delivers results to
 * attached listeners through a second Handler. Each key gets its own Data record with running,
 * pending and last-finished query slots, created the first time that key is listed. A query's
 * callback moves it into the last-finished slot and promotes any pending query. Only a query with
 * nothing behind it notifies the listeners. loadMore and loadRefresh work only for keys already
 * listed and only when that key is idle.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.CommentListAction;
import com.bravario.car.model.action.impl.CommentListActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CommentListBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentListActionProxy implements CommentListAction, ActionListener {

    private Context mContext;

    private Handler mHandler;
    private Handler mWorker;

    private CommentListActionImpl mImpl;
    private List<ActionListener> listeners;

    /**
     * Bookkeeping for one key: the lock guards the three slots. Running is the posted, unanswered
     * query, Pending is the newer one queued behind it, and RunOver is the last finished query.
     */
    class Data {

        public Object mQuery_Lock;
        public ListCommentsRunnable mQuery_Running;
        public ListCommentsRunnable mQuery_Pending;
        public ListCommentsRunnable mQuery_RunOver;
    }

    /**
     * Keyed by car number; the owners' listing uses the fixed key "FROM_OWNER".
     */
    private HashMap<String, Data> mRunnableMap;

    /**
     * Also serves as the record of a query: loadMore and loadRefresh copy its public fields to
     * build the next request.
     */
    class ListCommentsRunnable implements Runnable {

        public String phone;
        public String token;
        public String car_no;
        public int cursor;
        public String operation;

        public ListCommentsRunnable(String phone, String token, String car_no, int cursor,
                String operation) {
            this.phone = phone;
            this.token = token;
            this.car_no = car_no;
            this.cursor = cursor;
            this.operation = operation;
        }

        @Override
        public void run() {
            mImpl.listComments(phone, token, car_no, cursor, operation, new ActionListener() {

                @Override
                public void onSuccess(String operation) {
                    // The entry exists because listComments creates it before posting this
                    // runnable.
                    Data data = mRunnableMap.get(car_no);
                    synchronized (data.mQuery_Lock) {
                        // A pending query is promoted and the listeners are skipped, so only the
                        // latest query in a burst notifies them.
                        data.mQuery_RunOver = data.mQuery_Running;
                        data.mQuery_Running = null;
                        if (data.mQuery_Pending != null) {
                            data.mQuery_Running = data.mQuery_Pending;
                            data.mQuery_Pending = null;
                            return;
                        }
                    }
                    CommentListActionProxy.this.onSuccess(operation);
                }

                @Override
                public void onFailure(String operation, int errCode, String reason) {
                    Data data = mRunnableMap.get(car_no);
                    synchronized (data.mQuery_Lock) {
                        // Kept one page back so the next loadMore asks for the failed page again.
                        ListCommentsRunnable failed = data.mQuery_Running;
                        data.mQuery_RunOver = new ListCommentsRunnable(failed.phone, failed.token,
                                failed.car_no, failed.cursor - 1, failed.operation);
                        data.mQuery_Running = null;
                        if (data.mQuery_Pending != null) {
                            data.mQuery_Running = data.mQuery_Pending;
                            data.mQuery_Pending = null;
                            return;
                        }
                    }
                    CommentListActionProxy.this.onFailure(operation, errCode, reason);
                }
            });
        }
    }

    /**
     * The impl receives this proxy as its listener, and list queries supply their own per-call
     * listener.
     */
    public CommentListActionProxy(Handler worker, Handler handler, Context context,
            HttpConnection connection) {
        mWorker = worker;
        mHandler = handler;
        mContext = context;
        mImpl = new CommentListActionImpl(connection, this);
        listeners = new ArrayList<ActionListener>();
        mRunnableMap = new HashMap<String, Data>();
    }

    @Override
    public void attach(ActionListener actionListener) {
        // Null is ignored; adding the same listener twice makes it receive each result twice.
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

    @Override
    public void loadMore(String car_no) {
        // A key that was never listed has no Data, so there is nothing to continue.
        Data data = mRunnableMap.get(car_no);
        if (data == null) {
            return;
        }

        boolean hasRunning, hasPending, hasRunOver;
        ListCommentsRunnable r = null;
        synchronized (data.mQuery_Lock) {
            hasRunning = (data.mQuery_Running != null);
            hasPending = (data.mQuery_Pending != null);
            hasRunOver = (data.mQuery_RunOver != null);
            r = data.mQuery_RunOver;
        }

        // Continues from the last finished page, for example RunOver cursor 2 requests cursor 3.
        // The request is skipped while anything is running or pending for this key.
        if (!hasRunning && !hasPending && hasRunOver) {
            listComments(r.phone, r.token, r.car_no, r.cursor + 1, r.operation);
        }
    }

    @Override
    public void loadRefresh(String car_no) {
        Data data = mRunnableMap.get(car_no);
        if (data == null) {
            return;
        }

        boolean hasRunning, hasPending, hasRunOver;
        ListCommentsRunnable r = null;
        synchronized (data.mQuery_Lock) {
            hasRunning = (data.mQuery_Running != null);
            hasPending = (data.mQuery_Pending != null);
            hasRunOver = (data.mQuery_RunOver != null);
            r = data.mQuery_RunOver;
        }

        if (!hasRunning && !hasPending && hasRunOver) {
            // Restarts the same key's listing at cursor 1 under the same idle rule.
            listComments(r.phone, r.token, r.car_no, 1, r.operation);
        }
    }

    // Keeps one running query and at most one pending query per car number;
    // a newer request replaces the pending one.
    private void listComments(String phone, String token, String car_no, int cursor,
            String operation) {
        ListCommentsRunnable query = new ListCommentsRunnable(phone, token, car_no, cursor,
                operation);
        // Data is created lazily per key with empty slots, so the first request for a key always
        // takes the running slot.
        Data data = mRunnableMap.get(car_no);
        if (data == null) {
            data = new Data();
            data.mQuery_Lock = new Object();
            data.mQuery_Pending = null;
            data.mQuery_Running = null;
            data.mQuery_RunOver = null;
            mRunnableMap.put(car_no, data);
        }

        synchronized (data.mQuery_Lock) {
            if (data.mQuery_Running == null) {
                data.mQuery_Running = query;
            } else if (data.mQuery_Pending == null) {
                data.mQuery_Pending = query;
            } else {
                // Only an older pending query that the worker has not started yet is removed,
                // matched by instance.
                mWorker.removeCallbacks(data.mQuery_Pending);
                data.mQuery_Pending = query;
            }
        }

        // Posted in every case, so a pending query still runs after the ones posted earlier on the
        // worker.
        mWorker.post(query);
    }

    @Override
    public boolean couldLoadMore(String car_no) {
        // Reads the impl's stored data on the caller's thread without going through the worker.
        return mImpl.couldLoadMore(car_no);
    }

    @Override
    public int size(String car_no) {
        return mImpl.size(car_no);
    }

    @Override
    public CommentListBean.Comment commentAt(String car_no, int position) {
        return mImpl.commentAt(car_no, position);
    }

    @Override
    public CommentListBean commentListAt(String car_no, int cursor) {
        return mImpl.commentListAt(car_no, cursor);
    }

    @Override
    public void listCommentsFromOwners(String phone, String token, String operation) {
        // The owners' listing has no car number, so "FROM_OWNER" becomes its key and gets its own
        // slots; loadMore("FROM_OWNER") continues it.
        listComments(phone, token, "FROM_OWNER", 1, operation);
    }

    @Override
    public void listCommentsFromRenters(String phone, String token, String car_no, String operation) {
        // A fresh listing for a car number always starts at cursor 1.
        listComments(phone, token, car_no, 1, operation);
    }

    @Override
    public void onSuccess(final String operation) {
        // Listener callbacks run on mHandler's thread, not on the worker that produced the result.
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
                        // Codes 1 to 3 get fixed resource messages. Code 4 keeps a non-empty
                        // reason and falls back to the generic fail message. Other codes pass the
                        // reason through unchanged.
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
