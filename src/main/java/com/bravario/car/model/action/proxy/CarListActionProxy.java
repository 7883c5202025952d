/*
 * Loads paged car lists in the background and reports the results to attached listeners. listCars,
 * loadMore and loadRefresh each build a WhichRunnable_listCars and post it to the worker handler.
 * That runnable calls the CarListActionImpl with its own callback, which updates the running,
 * pending and last finished slots under one lock. The callback then forwards to this proxy's
 * onSuccess or onFailure, which repost to the delivery handler. The list condition and the loaded
 * cars stay in the impl and are read or set directly on the caller's thread.
 */
package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.CarListAction;
import com.bravario.car.model.action.impl.CarListActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CarListBean;
import com.bravario.car.model.bean.CarListConditionBean;
import com.bravario.car.model.conn.HttpConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 提供车辆列表的Model功能的操作代理<br/>
 **/

public class CarListActionProxy implements CarListAction, ActionListener {

  /**
   * Handler that runs the list-query runnables.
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
  private CarListActionImpl mImpl;
  
  /**
   * Kept in attach order, with duplicates allowed, so a listener attached twice is called twice.
   */
  private java.util.List<ActionListener> listeners;
  
  public CarListActionProxy(Handler worker, Handler handler, Context context, 
      HttpConnection connection) {
    mWorker = worker;
    mHandler = handler;
    mContext = context;
    mImpl = new CarListActionImpl(connection, this);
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
    // List.remove drops only the first occurrence, so a duplicate attach needs a second detach.
    if (actionListener != null && listeners.contains(actionListener)) {
      listeners.remove(actionListener);
    }
  }

  @Override
  public CarListConditionBean getCondition() {
    return mImpl.getCondition();
  }
  
  @Override
  public void setCondition(CarListConditionBean carListCondition) {
    // Set on the impl directly instead of through the worker handler; no query is started by this
    // call.
    mImpl.setCondition(carListCondition);
  }

  @Override
  public CarListConditionBean getConditionCopied() {
    return mImpl.getConditionCopied();
  }
  
  /**
   * At most one running and one pending query; RunOver holds the last finished one, or after a
   * failure a copy one page back, for loadMore and loadRefresh.
   */
  private Object mQuery_Lock = new Object();
  private WhichRunnable_listCars mQuery_Running;
  private WhichRunnable_listCars mQuery_Pending;
  private WhichRunnable_listCars mQuery_RunOver;
  /**
   * 刷新车辆信息列表
   */
  @Override
  public void listCars(String serviceType, String operation) {
    // A fresh list starts at page 1 for the given service type.
    listCars(serviceType, 1, operation);
  }
  
  /**
   * 加载更多车辆列表信息
   */
  @Override
  public void loadMore() {
    WhichRunnable_listCars r = null;
    boolean hasRunning;
    boolean hasPending;
    boolean hasRunOver;
    synchronized (mQuery_Lock) {
      hasRunning = mQuery_Running != null;
      hasPending = mQuery_Pending != null;
      hasRunOver = mQuery_RunOver != null;
      r = mQuery_RunOver;
    }
    // Does nothing before any query has finished, or while a query is running or waiting. Example:
    // after page 2 succeeded, RunOver.cursor is 2 and this call requests page 3.
    if (!hasRunning && !hasPending && hasRunOver) {
      listCars(r.serviceType, r.cursor + 1, r.operation);
    }
  }
  
  /**
   * 刷新车辆信息列表
   */
  @Override
  public void loadRefresh() {
    WhichRunnable_listCars r = null;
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
      // Refresh reuses the last service type and operation but restarts at page 1.
      listCars(r.serviceType, 1, r.operation);
    }
  }
  
  /**
   * 获取车辆信息列表
   * @param cursor 分页原则,页码
   * @param operation 操作符
   */
  private void listCars(String serviceType, int cursor, String operation) {
    
    //执行查询
    final WhichRunnable_listCars runnable 
        = new WhichRunnable_listCars(serviceType, cursor, operation);
    
    // An idle proxy puts the query in the running slot, and a busy one puts it in the pending
    // slot. A third request replaces the waiting one. Example: A is running and B is pending when
    // C arrives; B is removed from the worker queue if it has not started yet, and C takes its
    // slot.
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
    
    // Posted in every branch; the slots decide whose result gets reported, not when the runnable
    // runs.
    mWorker.post(runnable);
  }
  
  /**
   * 是否可继续查询车辆列表
   */
  @Override
  public boolean couldLoadMore() {
    // This getter and the ones below read the impl's state on the caller's thread and are not
    // posted to either handler.
    return mImpl.couldLoadMore();
  }
  
  /**
   * 获取车辆信息列表中的指定车辆信息
   */
  @Override
  public CarListBean.CarListItem carAt(int position) {
    return mImpl.carAt(position);
  }
  
  /**
   * 获取车辆信息列表的个数
   */
  @Override
  public int size() {
    return mImpl.size();
  }

  @Override
  public List<CarListBean> getmCarLists()
  {
    return mImpl.getmCarLists();
  }


  @Override
  public void onSuccess(String operation) {
    // Reposted so that listeners are called on the delivery handler's thread instead of the thread
    // that finished the query.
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
            // Parameter, network and timeout errors get fixed local texts, and the given reason is
            // discarded. ERR_FAIL keeps the given reason unless it is null or empty. Other codes
            // pass the reason through unchanged.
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
  class WhichRunnable_listCars implements Runnable {
    public String serviceType;
    public int cursor;
    public String operation;
    
    public WhichRunnable_listCars(String serviceType, int cursor, String operation) {
      this.serviceType = serviceType;
      this.cursor = cursor;
      this.operation = operation;
    }
    
    @Override
    public void run() {
      // The impl gets a callback for this one query instead of the proxy, so the slot bookkeeping
      // runs before anything is reported.
      mImpl.listCars(serviceType, cursor, operation, new ActionListener() {
        @Override
        public void onSuccess(String operation) {
          synchronized (mQuery_Lock) {
            // Moves the finished query into RunOver and promotes the waiting one, if any. It then
            // returns without reporting, so only the success of a query with nothing waiting
            // behind it reaches listeners.
            mQuery_RunOver = mQuery_Running;
            mQuery_Running = null;
            if (mQuery_Pending != null) {
              mQuery_Running = mQuery_Pending;
              mQuery_Pending = null;
              return;
            }
          }
          CarListActionProxy.this.onSuccess(operation);
        }
        @Override
        public void onFailure(String operation, int errCode, String reason) {
          // Same promotion on failure, except RunOver points one page back, so loadMore asks for
          // the failed page again; an error from a superseded query is not reported.
          synchronized (mQuery_Lock) {
            // Example: a failed page 3 stores cursor 2, so loadMore requests page 3 again, and a
            // failed page 1 stores cursor 0.
            mQuery_RunOver = new WhichRunnable_listCars(serviceType, cursor - 1,
                WhichRunnable_listCars.this.operation);
            mQuery_Running = null;
            if (mQuery_Pending != null) {
              mQuery_Running = mQuery_Pending;
              mQuery_Pending = null;
              return;
            }
          }
          CarListActionProxy.this.onFailure(operation, errCode, reason);
        }  
      });
    }
  }
}
