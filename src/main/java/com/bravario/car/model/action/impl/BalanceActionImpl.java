/*
 * Handles the account balance: a withdrawal request and a paged balance history, both sent as HTTP
 * POST forms through the shared HttpConnection and parsed from JSON with Gson. Results come back
 * asynchronously through ConnListener callbacks, which report to an ActionListener with the
 * caller's operation tag. Code 3 means the connection failed, and code 4 means the reply was
 * unusable or refused. Each history page is kept as one BalanceListBean in mBalances, which
 * couldLoadMore, size and getBalances read.
 */
package com.bravario.car.model.action.impl;

import com.bravario.car.model.action.BalanceAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.BalanceListBean;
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

public class BalanceActionImpl implements BalanceAction {

	private static final String TAG = "BalanceActionImpl";
	private HttpConnection mConn;
	private ActionListener mActionListener;
	/**
	 * Pages of history in arrival order; only replies with a non-null pay_list are added, which
	 * size relies on.
	 */
	private List<BalanceListBean> mBalances;
	
	public BalanceActionImpl(HttpConnection conn, ActionListener im) {
		mConn = conn;
		mActionListener = im;
		mBalances = new ArrayList<BalanceListBean>();
	}
	
	@Override
	public void attach(ActionListener listener) {
		
	}

	@Override
	public void detach(ActionListener listener) {
		
	}

	@Override
	public boolean couldLoadMore() {
	    // Asks only the newest page: with two pages where the last reports balance_remaining 0,
	    // the answer is false; an empty list also gives false.
	    if (mBalances != null && mBalances.size() > 0) {
	        BalanceListBean last = mBalances.get(mBalances.size() - 1);
	        return last.balance_remaining > 0;
	    }
		return false;
	}
	
	@Override
	public int size() {
	    // Counts entries, not pages: pages holding 20 and 7 entries give 27.
	    int count = 0;
	    for (BalanceListBean balance : mBalances) {
	        count += balance.pay_list.size();
	    }
		return count;
	}

	@Override
	public void listBalances(String phone, String token, String operation) {
	}

	@Override
	public void loadRefresh() {
	}

	@Override
	public void loadMore() {
	}

    @Override
    public void cash(String phone, String token, String bankCard, String bankType, double amount,
            final String operation) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("token", token);
        params.put("card", bankCard);
        params.put("bank", bankType);
        // The amount goes out in Double.toString form, so 50 is sent as 50.0.
        params.put("money", String.valueOf(amount));
        
        // the session token is kept out of the log
        HashMap<String, String> logParams = new HashMap<String, String>(params);
        logParams.remove("token");
        LogUtil.d(TAG, "cash params:" + logParams.toString());
        
        mConn.post("http://www.carrental.example/carrental/User/enchashment", params,
                new ConnListener() {
            
            @Override
            public void onSuccess(String response) {
                LogUtil.d(TAG, "cash response:" + response);
                Type type = new TypeToken<ResultBean>() {}.getType();
                ResultBean result = (ResultBean) GsonUtil.fromJson(response, type);
                if (result != null && result.isPass()) {
                    if (mActionListener != null)
                        mActionListener.onSuccess(operation);
                } else {
                    // An unparseable reply and a refused one both end here with code 4; the
                    // server's reason is passed on only when one was given, otherwise the empty
                    // string.
                    String reason = "";
                    if (result != null && result.getReason() != null) {
                        reason = result.getReason();
                    }
                    if (mActionListener != null)
                        mActionListener.onFailure(operation,
                                4, reason);
                }
            }
            
            @Override
            public void onFailure() {
                if (mActionListener != null)
                    mActionListener.onFailure(operation,
                            3, "");
            }
        });
    }

    /**
     * Unlike cash, this reports to the listener passed in rather than to mActionListener.
     */
    public void listBalances(String phone, String token, final int cursor, final String operation,
            final ActionListener actionListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("token", token);
        params.put("cursor", String.valueOf(cursor));
        
        // the session token is kept out of the log
        HashMap<String, String> logParams = new HashMap<String, String>(params);
        logParams.remove("token");
        LogUtil.d(TAG, "listBalances params:" + logParams.toString());
        
        mConn.post("http://www.carrental.example/carrental/User/balancedetail", params,
                new ConnListener() {
            
            @Override
            public void onSuccess(String response) {
                LogUtil.d(TAG, "listBalances response:" + response);
                Type type = new TypeToken<BalanceListBean>() {}.getType();
                BalanceListBean balanceList = (BalanceListBean) GsonUtil.fromJson(response, type);
                if (balanceList != null && balanceList.pay_list != null) {
                    // A cursor of 1 or less starts over and drops earlier pages; any higher cursor
                    // appends, so asking for page 2 after page 1 leaves two pages. A repeated
                    // cursor above 1 adds the same page again.
                    if (cursor <= 1)
                        mBalances.clear();
                    mBalances.add(balanceList);
                    if (actionListener != null)
                        actionListener.onSuccess(operation);
                } else {
                    if (actionListener != null)
                        actionListener.onFailure(operation,
                                4, "");
                }
            }
            
            @Override
            public void onFailure() {
                if (actionListener != null)
                    actionListener.onFailure(operation,
                            3, "");
            }
        });
    }

    @Override
    public List<BalanceListBean> getBalances()
    {
        // Hands out the live list, so replies that arrive later change what a caller holds.
        return mBalances;
    }

}
