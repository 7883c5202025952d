/*
 * Runs order-list page queries for the categories DONE, CANCELLED and GOING on the worker handler,
 * and reports the results to attached listeners on the other handler. Queries pass through three
 * slots guarded by mQuery_Lock. Running is the query in flight, Pending holds at most one waiting
 * query, and RunOver keeps the last finished query so loadMore and loadRefresh can rebuild it with
 * a new cursor. A query that finishes while another one waits hands over to it and is not
 * reported. Failures are turned into localized messages by error code before delivery.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.OrderListAction;
import com.bravario.car.model.action.impl.OrderListActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.OrderBean;
import com.bravario.car.model.bean.OrderListBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表操作，代理
 */
public class OrderListActionProxy implements OrderListAction, ActionListener {

    private Context                 mContext;
    /**
     * Every onSuccess and onFailure is posted to this handler, so listeners run on its thread.
     */
    private Handler                 mHandler;
    /**
     * Each query runnable is posted here, and removeCallbacks takes a replaced pending query off
     * this handler's queue.
     */
    private Handler                 mWorker;

    /**
     * loadMore, loadRefresh, listOrders and the query callbacks read or change the three slots
     * below only while holding this lock.
     */
    private Object                  mQuery_Lock    = new Object();
    /**
     * This is the query whose callback has not arrived yet; it is null when the proxy is idle.
     */
    private Runnable_listOrders     mQuery_Running;
    /**
     * At most one query waits here behind Running, and a newer request replaces it.
     */
    private Runnable_listOrders     mQuery_Pending;
    /**
     * This starts as null and keeps loadMore and loadRefresh from doing anything until the first
     * query finishes.
     */
    private Runnable_listOrders     mQuery_RunOver;

    private OrderListActionImpl     mImpl;
    private List<ActionListener>    listeners;

    public OrderListActionProxy(Handler worker, Handler handler, Context context, HttpConnection conn) {
        mWorker = worker;
        mHandler = handler;
        mContext = context;

        // The impl is given this proxy as its ActionListener, so anything it reports that way
        // arrives at onSuccess and onFailure below and is moved onto mHandler.
        mImpl = new OrderListActionImpl(conn, this);
        listeners = new ArrayList<ActionListener>();

    }

    @Override
    public void attach(ActionListener actionListener) {
        // Null is ignored. The same listener added twice is kept twice and notified twice.
        if (actionListener != null) {
            listeners.add(actionListener);
        }
    }

    @Override
    public void detach(ActionListener actionListener) {
        // remove drops only the first occurrence of a listener that was attached more than once.
        if (actionListener != null && listeners.contains(actionListener)) {
            listeners.remove(actionListener);
        }
    }

    @Override
    public void listOrders(String phone, String tkInfo, String category, String whichAck) {
        // The category check compares string contents.
        if (!"DONE".equals(category) //已完成
                && !"CANCELLED".equals(category) //已取消
                && !"GOING".equals(category) //进行中
        ) {
            // An unknown category such as "ALL" is reported as error 4 with an empty reason, which
            // onFailure replaces with msg_err_fail; no query is posted.
            onFailure(whichAck, 4, "");
            return;// 类别不对
        }
        // A new listing always starts at page 1.
        listOrders(phone, tkInfo, category, 1, whichAck);
    }

    @Override
    public void loadMore() {
        boolean runnningNotNull;
        boolean pendingNotNull;
        boolean runOverNotNull;
        Runnable_listOrders runOver;
        // The three slots are copied under the lock so the checks below see one consistent state.
        synchronized (mQuery_Lock) {
            runnningNotNull = (mQuery_Running != null);
            pendingNotNull = (mQuery_Pending != null);
            runOverNotNull = (mQuery_RunOver != null);
            runOver = mQuery_RunOver;
        }

        // Nothing happens while a query is running or waiting. For example, RunOver at cursor 3
        // with both other slots empty requests cursor 4. After a failure on page 4, RunOver holds
        // cursor 3, so the next loadMore asks for 4 again.
        if (!runnningNotNull && !pendingNotNull && runOverNotNull) {
            // 没有请求待处理、有上次请求完成
            listOrders(runOver.phone, runOver.tkInfo, runOver.category,
                    runOver.cursor + 1, runOver.whichAck);
        }
    }

    @Override
    public void loadRefresh() {
        boolean runnningNotNull;
        boolean pendingNotNull;
        boolean runOverNotNull;
        Runnable_listOrders runOver;
        synchronized (mQuery_Lock) {
            runnningNotNull = (mQuery_Running != null);
            pendingNotNull = (mQuery_Pending != null);
            runOverNotNull = (mQuery_RunOver != null);
            runOver = mQuery_RunOver;
        }

        // This uses the same guard as loadMore, but repeats the last query from page 1 with its
        // phone, tkInfo, category and whichAck.
        if (!runnningNotNull && !pendingNotNull && runOverNotNull) {
            // 没有请求待处理、有上次请求完成
            listOrders(runOver.phone, runOver.tkInfo, runOver.category, 1,
                    runOver.whichAck);
        }
    }

    /**
     * Unlike the four-argument overload, this does not check the category.
     */
    public void listOrders(String phone, String tkInfo, String category, int cursor, String whichAck) {
        Runnable_listOrders run = new Runnable_listOrders(phone, tkInfo, category, cursor, whichAck);
        synchronized (mQuery_Lock) {
            // An idle proxy makes the query Running, a busy one makes it Pending, and a third
            // request replaces the Pending one. For example, A is running and B is pending when C
            // arrives: B is taken off the worker queue and C waits. When A succeeds, C becomes
            // Running and A's success is not reported.
            if (mQuery_Running == null) {
                mQuery_Running = run;
            } else if (mQuery_Pending == null) {
                mQuery_Pending = run;
            } else {
                mWorker.removeCallbacks(mQuery_Pending);
                mQuery_Pending = run;
            }
        }
        // Every query is posted, Running or Pending alike, and the worker runs them in posting
        // order.
        mWorker.post(run);
    }

    @Override
    public boolean couldLoadMore(String category) {
        // An invalid category gives false without asking the impl. The getters below use the same
        // guard and return an empty list, null or 0.
        if (!"DONE".equals(category) //已完成
                && !"CANCELLED".equals(category) //已取消
                && !"GOING".equals(category) //进行中
        ) { return false; // 类别不对
        }

        return mImpl.couldLoadMore(category);
    }

    @Override
    public List<OrderListBean> getOrders(String category) {
        // Only an invalid category gets this new empty list; a valid one returns the impl's list
        // instead.
        List<OrderListBean> orderList = new ArrayList<OrderListBean>();

        if (!"DONE".equals(category) //已完成
                && !"CANCELLED".equals(category) //已取消
                && !"GOING".equals(category) //进行中
        ) { return orderList; // 类别不对
        }

        orderList = mImpl.getOrders(category);
        return orderList;
    }

    @Override
    public OrderBean orderAt(String category, int position) {
        if (!"DONE".equals(category) //已完成
                && !"CANCELLED".equals(category) //已取消
                && !"GOING".equals(category) //进行中
        ) { return null; // 类别不对
        }
        // The position is passed on without a range check.
        return mImpl.orderAt(category, position);
    }

    @Override
    public int size(String category) {
        if (!"DONE".equals(category) //已完成
                && !"CANCELLED".equals(category) //已取消
                && !"GOING".equals(category) //进行中
        ) { return 0; // 类别不对
        }

        return mImpl.size(category);
    }

    @Override
    public OrderBean orderAt(String category, String order_no) {
        if (!"DONE".equals(category) //已完成
                && !"CANCELLED".equals(category) //已取消
                && !"GOING".equals(category) //进行中
        ) {
            return null; // 类别不对
        }
        return mImpl.orderAt(category, order_no);
    }

    @Override
    public void onOrderSubmitted(OrderBean order) {
        // This is forwarded on the caller's thread and bypasses both the worker and the query
        // slots.
        mImpl.onOrderSubmitted(order);
    }

    @Override
    public void onOrderCanceled(String order_no) {
        mImpl.onOrderCanceled(order_no);
    }

    @Override
    public void onSuccess(final String whichAck) {
        // Listeners are called on mHandler's thread, whichever thread reported the result.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (ActionListener l : listeners) {
                    if (l != null) {
                        l.onSuccess(whichAck);
                    }
                }
            }
        });
    }

    @Override
    public void onFailure(final String whichAck, final int errCode, final String reason) {

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (ActionListener l : listeners) {
                    if (l != null) {
                        String rsn = reason;
                        // Codes 1 to 3 replace the reason with a fixed localized message. Code 4
                        // keeps the given reason unless it is null or empty. Any other code passes
                        // the reason through unchanged.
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
                                    rsn = mContext.getString(R.string.msg_err_fail);
                                }
                                break;
                        }
                        l.onFailure(whichAck, errCode, rsn);
                    }
                }
            }
        });

    }

    /**
     * One listing request. loadMore and loadRefresh read its public fields back through RunOver to
     * rebuild it with another cursor.
     */
    class Runnable_listOrders implements Runnable {
        public String phone;
        public String tkInfo;
        public String category;
        public int    cursor;
        public String whichAck;

        public Runnable_listOrders(String phone, String tkInfo, String category, int cursor, String whichAck) {
            this.phone = phone;
            this.tkInfo = tkInfo;
            this.category = category;
            this.cursor = cursor;
            this.whichAck = whichAck;
        }

        @Override
        public void run() {
            // A per-query listener is passed instead of the proxy, so the slot hand-over happens
            // before any result is posted.
            mImpl.listOrders(phone, tkInfo, category, cursor, whichAck, new ActionListener() {

                @Override
                public void onSuccess(String whichAck) {
                    synchronized (mQuery_Lock) {
                        // The finished query becomes the base for the next loadMore. If another
                        // query waits, it becomes Running and this result is dropped, because that
                        // query's runnable is already on the worker queue.
                        mQuery_RunOver = mQuery_Running;
                        mQuery_Running = null;
                        if (mQuery_Pending != null) {
                            mQuery_Running = mQuery_Pending;
                            mQuery_Pending = null;
                            return;
                        }
                    }

                    OrderListActionProxy.this.onSuccess(whichAck);
                }

                @Override
                public void onFailure(String whichAck, int errCode, String reason) {
                    // This is the same hand-over as onSuccess, except RunOver points at the page
                    // before the failed one, so loadMore asks for it again. A superseded failure
                    // is not reported.
                    synchronized (mQuery_Lock) {
                        Runnable_listOrders failed = Runnable_listOrders.this;
                        // Example: a failure on page 1 stores cursor 0, so loadMore requests page
                        // 1 again, while loadRefresh starts from 1 either way.
                        mQuery_RunOver = new Runnable_listOrders(failed.phone, failed.tkInfo,
                                failed.category, failed.cursor - 1, failed.whichAck);
                        mQuery_Running = null;
                        if (mQuery_Pending != null) {
                            mQuery_Running = mQuery_Pending;
                            mQuery_Pending = null;
                            return;
                        }
                    }
                    OrderListActionProxy.this.onFailure(whichAck, errCode, reason);
                }
            });

        }

    }
}
