/*
 * Loads the user's favourite cars page by page, keeping each reply's CarListBean in arrival order
 * so positions run on across pages. The five-argument listFavorCars posts phone, token and cursor
 * and reports to the listener passed with that call, not to the constructor's. A cursor of 1 or
 * less clears earlier pages first. carAt and size walk the stored pages, and couldLoadMore looks
 * only at the last page's car_remaining. The interface's three-argument listFavorCars, loadMore,
 * loadRefresh, attach and detach have empty bodies.
 */
package com.bravario.car.model.action.impl;

import com.bravario.car.model.action.FavorCarListAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CarListBean;
import com.bravario.car.model.bean.CarListBean.CarListItem;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavorCarListActionImpl implements FavorCarListAction {
    private static final String TAG = "FavorCarListActionImpl";

    private ActionListener mActionListener;
    private HttpConnection mConn;
    /**
     * One entry per loaded page, each with a non-null car_list.
     */
    private List<CarListBean> mFavorCars;

    public FavorCarListActionImpl(HttpConnection conn, ActionListener actionListener) {
        mConn = conn;
        mActionListener = actionListener;
        mFavorCars = new ArrayList<CarListBean>();
    }

    @Override
    public void attach(ActionListener actionListener) {
    }

    @Override
    public void detach(ActionListener actionListener) {
    }

    @Override
    public void listFavorCars(String phone, String token, final String operation) {
    }

    /**
     * The listener given here receives this request's outcome; mActionListener is not used.
     */
    public void listFavorCars(String phone, String token, final int cursor, final String operation, final ActionListener actionListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("token", token);
        params.put("cursor", String.valueOf(cursor));
        LogUtil.d(TAG, "listFavorCars params: phone=" + phone + ", cursor=" + cursor);
        this.mConn.post("https://www.rental.example/rental/FavorCar/favcarlist", params, new ConnListener() {
            @Override
            public void onSuccess(String response) {
                LogUtil.d(TAG, "listFavorCars response:" + response);
                Type type = new TypeToken<CarListBean>() {
                }.getType();
                CarListBean carList = GsonUtil.fromJson(response, type);
                // A page without car_list is rejected as code 4, which lets carAt and size read
                // car_list without null checks.
                if (carList != null && carList.car_list != null) {
                    // the first page replaces everything loaded before
                    if (cursor <= 1) {
                        mFavorCars.clear();
                    }
                    // Each accepted page is appended at the end of the list.
                    mFavorCars.add(carList);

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

    @Override
    public void loadMore() {
    }

    @Override
    public void loadRefresh() {
    }

    @Override
    public boolean couldLoadMore() {
        // With no pages loaded it answers false; otherwise more remain when the last page reports
        // car_remaining above 0.
        if (mFavorCars != null && mFavorCars.size() > 0) {
            CarListBean carlist = mFavorCars.get(mFavorCars.size() - 1);
            return (carlist.car_remaining > 0);
        }

        return false;
    }

    @Override
    public CarListItem carAt(int position) {
        // Subtracts each page's size until the position fits: with pages of 10 and 5, position 12
        // skips the first page and returns index 2 of the second; positions past the total give
        // null.
        for (CarListBean carlist : mFavorCars) {
            if (position < carlist.car_list.size()) {
                return carlist.car_list.get(position);
            } else {
                position -= carlist.car_list.size();
            }
        }

        return null;
    }

    @Override
    public int size() {
        // Total number of cars over all pages, which is the range carAt accepts.
        int sum = 0;

        for (CarListBean carlist : mFavorCars) {
            sum += carlist.car_list.size();
        }

        return sum;
    }
    
    @Override
    public List<CarListBean> getFavorCars() {
    	return mFavorCars;
    }
}
