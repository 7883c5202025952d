/*
 * Caches the owner's car list as pages of MyCarListBean in arrival order and answers queries over
 * them as if they were one flat list. listMyCars posts a page request and appends the parsed page,
 * clearing the cache first when the cursor is 1 or less. addNewAddedCar puts a locally created car
 * at the very front. size, mycarAt, getAllCarNOs and findByCarNO walk the pages in order, and
 * getOwnerStatus derives a single status from all cached cars.
 */
package com.bravario.car.model.action.impl;

import com.bravario.car.model.action.MyCarListAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.model.bean.MyCarListBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyCarListActionImpl
        implements MyCarListAction {

    private static final String TAG = "MyCarListActionImpl";

    private HttpConnection mConn;
    private ActionListener mActionListener;
    private List<MyCarListBean> mMyCarLists;

    public MyCarListActionImpl(HttpConnection conn,
                               ActionListener actionListener) {
        mConn = conn;
        mActionListener = actionListener;

        mMyCarLists = new ArrayList<MyCarListBean>();
    }

    @Override
    public void attach(ActionListener actionListener) {
    }

    @Override
    public void detach(ActionListener actionListener) {
    }

    @Override
    public void listMyCars(String phone, String token, String operation) {
        // NOTE: not implementation, use listMyCars(phone, token, cursor...) instead.
    }

    /**
     * A reply without mycar_list counts as a failure with code 4, so every cached page has a
     * non-null mycar_list, which the walking methods depend on. Results go to the actionListener
     * argument, not the constructor's listener.
     */
    public void listMyCars(String phone, String token, final int cursor, final String operation, final ActionListener actionListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("owner_phone", phone);
        params.put("token", token);
        params.put("cursor", String.valueOf(cursor));

        // The token is removed only from a copy, so the posted params still carry it.
        HashMap<String, String> loggedParams = new HashMap<String, String>(params);
        loggedParams.remove("token");
        LogUtil.d(TAG, "listMyCars params:" + loggedParams.toString());
        mConn.post(
                "http://www.carshare.example/carshare/MyCar/carlist",
                params,
                new ConnListener() {

                    @Override
                    public void onSuccess(String content) {
                        LogUtil.d(TAG, "listMyCars response:" + content);

                        Type type = new TypeToken<MyCarListBean>() {
                        }.getType();
                        MyCarListBean listBean = GsonUtil.fromJson(content, type);

                        if (listBean != null && listBean.mycar_list != null) {
                            // A cursor of 1 or less starts over; for example, cursors 1 then 2
                            // leave two pages cached, and a new cursor 1 leaves one.
                            if (cursor <= 1) {
                                mMyCarLists.clear();
                            }
                            mMyCarLists.add(listBean);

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

    /**
     * When nothing is cached, an empty first page is created so the car has a place to go. The car
     * goes to index 0 of the first page, so mycarAt(0) returns it. Then the constructor's listener
     * is told, as if a list had been loaded.
     */
    @Override
    public void addNewAddedCar(MyCarBean mycar) {
        if (mycar != null) {
            if (mMyCarLists.size() == 0) {
                // 插入一个new object
                MyCarListBean mmgs = new MyCarListBean();
                mmgs.mycar_list = new ArrayList<MyCarBean>();
                mMyCarLists.add(0, mmgs);
            }
            mMyCarLists.get(0).mycar_list.add(0, mycar);
            mActionListener.onSuccess("MyCarListAction_listMyCars");
        }
    }

    /**
     * Reads mycar_remaining from the last cached page only; with no pages it returns false.
     */
    @Override
    public boolean couldLoadMore() {
        return mMyCarLists != null
                && mMyCarLists.size() > 0
                && mMyCarLists.get(mMyCarLists.size() - 1).mycar_remaining > 0;
    }

    @Override
    public List<String> getAllCarNOs() {
        ArrayList<String> carNOs = new ArrayList<String>();
        for (MyCarListBean myCarList : mMyCarLists) {
            for (MyCarBean c : myCarList.mycar_list) {
                carNOs.add(c.car_no);
            }
        }
        return carNOs;
    }

    /**
     * Returns the first car whose car_no matches, breaking out of both loops, or null when none
     * does; every cached car must have a non-null car_no.
     */
    @Override
    public MyCarBean findByCarNO(String carNO) {
        MyCarBean myCar = null;
        for (MyCarListBean myCarList : mMyCarLists) {
            for (MyCarBean c : myCarList.mycar_list) {
                if (c.car_no.equals(carNO)) {
                    myCar = c;
                    break;
                }
            }

            if (myCar != null) {
                break;
            }
        }
        return myCar;
    }

    /**
     * Subtracts each page's size until the position falls inside a page; with pages of 3 and 2
     * cars, position 4 becomes index 1 of the second page, and position 5 or more gives null.
     */
    @Override
    public MyCarBean mycarAt(int position) {
        MyCarBean myCar = null;
        for (MyCarListBean s : mMyCarLists) {
            if (position < s.mycar_list.size()) {
                myCar = s.mycar_list.get(position);
                return myCar;
            } else {
                position -= s.mycar_list.size();
            }
        }
        return myCar;
    }

    @Override
    public int size() {
        int size = 0;
        for (MyCarListBean myCarList : mMyCarLists) {
            size += myCarList.mycar_list.size();
        }
        return size;
    }

    /**
     * Returns PASS as soon as any car isPassed; otherwise PENDING if any car is cached, and IDLE
     * only when none is, so the result is always one of these three strings.
     */
    @Override
    public String getOwnerStatus() {
        // NOTE: default status is idle
        String ownerVerifyStatus = "IDLE";
        for (MyCarListBean myCarList : mMyCarLists) {
            for (MyCarBean c : myCarList.mycar_list) {
                ownerVerifyStatus = c.verify_status;
                if (c.isPassed()) {
                    ownerVerifyStatus = "PASS";
                    return ownerVerifyStatus;
                }
            }
        }

        // NOTE: if not passed and not 0 means owner is pending status
        if (size() > 0) {
            ownerVerifyStatus = "PENDING";
        }

        return ownerVerifyStatus;
    }

    /**
     * Maps PENDING to 1, PASS to 2, REJECTED to 3 and anything else to 0, so IDLE gives 0.
     */
    @Override
    public int getOwnerStatusInt() {
        String status = getOwnerStatus();
        Utils.Log.d("ItemMycarList getOwnerStatusInt status:" + status);
        int ownerStatus = 0;
        if (status.equals("PENDING")) {
            ownerStatus = 1;
        } else if (status.equals("PASS")) {
            ownerStatus = 2;
        } else if (status.equals("REJECTED")) {
            ownerStatus = 3;
        }
        return ownerStatus;
    }

    /**
     * Returns the cache itself, so a caller's changes affect size, mycarAt and the other queries.
     */
    @Override
    public List<MyCarListBean> getMyCarLists() {
        return mMyCarLists;
    }
}
