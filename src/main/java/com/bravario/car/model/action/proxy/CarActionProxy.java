/*
 * Runs car detail and favourite requests on the worker handler and passes their results to
 * attached listeners on the other handler. Each request becomes a small runnable that calls the
 * CarActionImpl, which was built with this proxy as its listener. The proxy's onSuccess and
 * onFailure repost to the delivery handler and notify each listener in attach order. There is no
 * query tracking, so every posted request stays queued, and getCar reads the impl's current state
 * on the caller's thread.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.CarAction;
import com.bravario.car.model.action.impl.CarActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CarBeanBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: CarAction的实现代理类<br/>
 */

public class CarActionProxy implements CarAction, ActionListener {

    /**
     * Handler that runs the detail and favourite runnables.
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
    private CarActionImpl mImpl;

    /**
     * Kept in attach order, with duplicates allowed, so a listener attached twice is called twice.
     */
    private java.util.List<ActionListener> listeners;

    public CarActionProxy(Handler worker, Handler handler, Context context,
                          HttpConnection connection) {
        mWorker = worker;
        mHandler = handler;
        mContext = context;
        mImpl = new CarActionImpl(connection, this);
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
        // List.remove drops only the first occurrence, so a duplicate attach needs a matching
        // second detach.
        if (actionListener != null && listeners.contains(actionListener)) {
            listeners.remove(actionListener);
        }
    }

    @Override
    public void detailCar(String carno, String operation) {
        // Returns at once, and nothing is requested on the caller's thread.
        mWorker.post(new Runnable_detailCar(carno, operation));
    }

    @Override
    public void favorCar(String phone, String token, String carno, boolean isFavor, String operation) {
        // Queued like the detail request; the isFavor flag is carried unchanged to the impl.
        mWorker.post(new Runnable_favorCar(phone, token, carno, isFavor, operation));
    }

    /**
     * 返回CarBean数据
     */
    @Override
    public CarBeanBean getCar() {
        // Not posted to either handler: returns whatever car the impl holds at call time.
        return mImpl.getCar();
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
                        // null or empty. Other codes pass the reason through unchanged.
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
     * Captures the detail arguments so the impl call runs later on the worker handler.
     */
    class Runnable_detailCar implements Runnable {
        private String carno;
        private String operation;

        public Runnable_detailCar(String carno, String operation) {
            this.carno = carno;
            this.operation = operation;
        }

        @Override
        public void run() {
            mImpl.detailCar(carno, operation);
        }
    }

    /**
     * Captures the favourite arguments, including the isFavor flag, for the impl call on the
     * worker handler.
     */
    class Runnable_favorCar implements Runnable {
        private String phone;
        private String token;
        private String carno;
        private boolean isFavor;
        private String operation;

        public Runnable_favorCar(String phone, String token, String carno, boolean isFavor, String operation) {
            this.phone = phone;
            this.token = token;
            this.carno = carno;
            this.isFavor = isFavor;
            this.operation = operation;
        }

        @Override
        public void run() {
            mImpl.favorCar(phone, token, carno, isFavor, operation);
        }
    }
}
