/*
 * Runs balance operations off the calling thread and passes their results to registered listeners.
 * Each request is posted as a runnable to the worker handler, and that runnable calls into a
 * BalanceActionImpl built with this proxy as its listener. This proxy's own onSuccess and
 * onFailure repost to the second handler, where every attached listener is notified in attach
 * order. List queries also keep slots under one lock that track the running, waiting and last
 * finished query. These let loadMore and loadRefresh reuse the last phone, token and operation,
 * and they let the proxy drop the results of queries that were superseded.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.BalanceAction;
import com.bravario.car.model.action.impl.BalanceActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.BalanceListBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 提供Balance相关操作的操作代理<br/>
 */

public class BalanceActionProxy implements BalanceAction, ActionListener {

    /**
     * Handler that runs the cash and list-query runnables.
     */
    private Handler mWorker;
    /**
     * Handler on which listener callbacks are delivered.
     */
    private Handler mHandler;

    /**
     * Used only to look up the localized error texts in onFailure.
     */
    private Context mContext;
    /**
     * Built with this proxy as its listener, so the impl can report through the onSuccess and
     * onFailure methods below.
     */
    private BalanceActionImpl mImpl;

    /**
     * Kept in attach order, with duplicates allowed, so a listener attached twice is called twice.
     */
    private java.util.List<ActionListener> listeners;

    public BalanceActionProxy(Handler worker, Handler handler, Context context,
                              HttpConnection connection) {
        mWorker = worker;
        mHandler = handler;
        mContext = context;
        mImpl = new BalanceActionImpl(connection, this);
        listeners = new ArrayList<>();
    }

    @Override
    public void attach(ActionListener actionListener) {
        if (actionListener != null) {
            listeners.add(actionListener);
        }
    }

    @Override
    public void detach(ActionListener actionListener) {
        // List.remove drops only the first occurrence, so a listener that was attached twice needs
        // two detach calls.
        if (actionListener != null && listeners.contains(actionListener)) {
            listeners.remove(actionListener);
        }
    }

    @Override
    public void cash(String phone, String token, String card, String bank, double money, String operation) {
        // Only queues the request and returns before the impl runs it; no query slot is involved.
        mWorker.post(new Runnable_cash(phone, token, card, bank, money, operation));
    }

    /**
     * Guarded by mQuery_Lock: at most one running and one pending query; RunOver is the last query
     * that finished, or after a failure a copy one page back so load-more requests the failed page.
     */
    private Object mQuery_Lock = new Object();
    private WhichRunnable_ListBalances mQuery_Running;
    private WhichRunnable_ListBalances mQuery_Pending;
    private WhichRunnable_ListBalances mQuery_RunOver;
    /**
     * 刷新余额列表
     *
     * @param phone     用户手机
     * @param token     用户token
     * @param operation 操作符
     */
    @Override
    public void listBalances(String phone, String token, String operation) {
        // A fresh query starts at page 1 with the given credentials.
        listBalances(phone, token, 1, operation);
    }

    /**
     * 加载更多Balance列表
     */
    @Override
    public void loadMore() {
        WhichRunnable_ListBalances r = null;
        boolean hasRunning;
        boolean hasPending;
        boolean hasRunOver;
        // Reads the slots as one snapshot under the lock; the request below is issued after the
        // lock is released.
        synchronized (mQuery_Lock) {
            hasRunning = mQuery_Running != null;
            hasPending = mQuery_Pending != null;
            hasRunOver = mQuery_RunOver != null;
            r = mQuery_RunOver;
        }
        // Does nothing before any query has finished, or while a query is running or waiting.
        // Example: after page 2 succeeded, RunOver.cursor is 2 and this call requests page 3. If
        // page 3 then fails, RunOver becomes a copy with cursor 2, so the next call asks for page
        // 3 again.
        if (!hasRunning && !hasPending && hasRunOver) {
            listBalances(r.phone, r.token, r.cursor + 1, r.operation);
        }
    }

    /**
     * 刷新Balance列表
     */
    @Override
    public void loadRefresh() {
        WhichRunnable_ListBalances r = null;
        boolean hasRunning;
        boolean hasPending;
        boolean hasRunOver;
        synchronized (mQuery_Lock) {
            hasRunning = mQuery_Running != null;
            hasPending = mQuery_Pending != null;
            hasRunOver = mQuery_RunOver != null;
            r = mQuery_RunOver;
        }
        if (!hasRunning && !hasPending && hasRunOver) {
            // Refresh reuses the last phone, token and operation but restarts at page 1.
            listBalances(r.phone, r.token, 1, r.operation);
        }
    }

    /**
     * 获取余额列表
     *
     * @param phone     用户手机
     * @param token     用户token
     * @param cursor    分页原则,页码
     * @param operation 操作符
     */
    private void listBalances(String phone, String token, int cursor, String operation) {
        //执行查询
        final WhichRunnable_ListBalances runnable
                = new WhichRunnable_ListBalances(phone, token, cursor, operation);

        // An idle proxy puts the query in the running slot, and a busy one puts it in the pending
        // slot. A third request replaces the waiting one. Example: A is running and B is pending
        // when C arrives; B is removed from the worker queue if it has not started yet, and C
        // takes its slot.
        synchronized (mQuery_Lock) {
            if (mQuery_Running == null) {
                mQuery_Running = runnable;
            } else if (mQuery_Pending == null) {
                mQuery_Pending = runnable;
            } else {
                mWorker.removeCallbacks(mQuery_Pending);
                mQuery_Pending = runnable;
            }
        }

        // Posted in every branch, including when the query only took the pending slot; the slots
        // decide whose result gets reported, not when the runnable runs.
        mWorker.post(runnable);
    }

    /**
     * 是否可继续查询指定Balance
     */
    @Override
    public boolean couldLoadMore() {
        // This getter and the two below read the impl's state on the caller's thread and are not
        // posted to either handler.
        return mImpl.couldLoadMore();
    }

    /**
     * 获取余额列表的个数
     */
    @Override
    public int size() {
        return mImpl.size();
    }

    /**
     * 获取余额列表
     */
    @Override
    public List<com.bravario.car.model.bean.BalanceListBean> getBalances() {
        return mImpl.getBalances();
    }

    @Override
    public void onSuccess(String operation) {
        // Reposted so that listeners are called on the delivery handler's thread instead of the
        // thread that finished the action.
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
    public void onFailure(String operation, int errCode, String reason) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActionListener listener : listeners) {
                    if (listener != null) {
                        String reasonStr = reason;
                        // Parameter, network and timeout errors get fixed local texts, and the
                        // given reason is discarded. ERR_FAIL keeps the given reason unless it is
                        // null or empty. Any other code passes the reason through unchanged.
                        switch (errCode) {
                            case ActionListener.ERR_PARAM:
                                reasonStr = mContext.getString(R.string.msg_err_params);
                                break;
                            case ActionListener.ERR_NETWORK:
                                reasonStr = mContext.getString(R.string.msg_err_network);
                                break;
                            case ActionListener.ERR_TIMEOUT:
                                reasonStr = mContext.getString(R.string.msg_err_time_out);
                                break;
                            case ActionListener.ERR_FAIL:
                                if (TextUtils.isEmpty(reasonStr)) {
                                    reasonStr = mContext.getString(R.string.msg_err_fail);
                                }
                                break;
                        }
                        listener.onFailure(operation, errCode, reasonStr);
                    }
                }
            }
        });
    }

    /**
     * Holds one list query; its fields are public so that loadMore and loadRefresh can read them
     * back from the RunOver slot.
     */
    class WhichRunnable_ListBalances implements Runnable {
        public String phone;
        public String token;
        public int cursor;
        public String operation;

        public WhichRunnable_ListBalances(String phone, String token, int cursor, String operation) {
            this.phone = phone;
            this.token = token;
            this.cursor = cursor;
            this.operation = operation;
        }

        @Override
        public void run() {
            // The impl gets a listener for this one query instead of the proxy, so the slot
            // bookkeeping runs before anything is reported.
            mImpl.listBalances(phone, token, cursor, operation, new ActionListener() {
                @Override
                public void onSuccess(String operation) {
                    synchronized (mQuery_Lock) {
                        // Moves the finished query into RunOver and promotes the waiting one, if
                        // any. It then returns without reporting, so only the success of a query
                        // with nothing waiting behind it reaches listeners.
                        mQuery_RunOver = mQuery_Running;
                        mQuery_Running = null;
                        if (mQuery_Pending != null) {
                            mQuery_Running = mQuery_Pending;
                            mQuery_Pending = null;
                            return;
                        }
                    }
                    BalanceActionProxy.this.onSuccess(operation);
                }

                @Override
                public void onFailure(String operation, int errCode, String reason) {
                    synchronized (mQuery_Lock) {
                        WhichRunnable_ListBalances failed = WhichRunnable_ListBalances.this;
                        // Stores a copy one page back instead of the failed query, so that
                        // loadMore's cursor + 1 retries the same page; a failed page 1 leaves
                        // cursor 0.
                        mQuery_RunOver = new WhichRunnable_ListBalances(failed.phone, failed.token,
                                failed.cursor - 1, failed.operation);
                        mQuery_Running = null;
                        if (mQuery_Pending != null) {
                            mQuery_Running = mQuery_Pending;
                            mQuery_Pending = null;
                            return;
                        }
                    }
                    // Reported only when no query is waiting; the error of a superseded query is
                    // dropped.
                    BalanceActionProxy.this.onFailure(operation, errCode, reason);
                }
            });
        }
    }

    /**
     * Carries the cash arguments to the worker handler. Unlike list queries it has no slot
     * tracking, so no cash request is replaced or removed here.
     */
    class Runnable_cash implements Runnable {
        private String phone;
        private String token;
        private String card;
        private String bank;
        private double money;
        private String operation;

        public Runnable_cash(String phone, String token, String card, String bank, double money, String operation) {
            this.phone = phone;
            this.token = token;
            this.card = card;
            this.bank = bank;
            this.money = money;
            this.operation = operation;
        }

        @Override
        public void run() {
            mImpl.cash(phone, token, card, bank, money, operation);
        }
    }
}
