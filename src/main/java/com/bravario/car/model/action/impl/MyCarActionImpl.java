/*
 * Holds the owner's current car in mMyCar and keeps it in step with the server. updateMyCar posts
 * only the fields that are set on a partial MyCarBean and, on success, merges them into mMyCar.
 * The photo, driving-license and insurance methods change mMyCar locally, then send a minimal
 * update that moves the car to PENDING once checkVerifyStatus is satisfied. mycarTimeList and
 * badgeMyCarOrder both key on mMyCar.car_no and write their replies back into mMyCar or
 * mMyCarOrderBadge. Every outcome goes to the listener given at construction, with code 3 for
 * connection failures and 4 for missing, unparsable or rejected replies.
 */
package com.bravario.car.model.action.impl;

import android.text.TextUtils;

import com.bravario.car.model.action.MyCarAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.MyCarBean;
import com.bravario.car.model.bean.MyCarOrderBadgeBean;
import com.bravario.car.model.bean.MyCarTimeListBean;
import com.bravario.car.model.bean.ResultBean;
import com.bravario.car.model.bean.UserBean;
import com.bravario.car.model.conn.ConnListener;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.GsonUtil;
import com.bravario.car.util.LogUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class MyCarActionImpl
        implements MyCarAction {

    private static final String TAG = "MyCarActionImpl";

    private HttpConnection mConn;
    private ActionListener mActionListener;
    /**
     * Starts as an empty MyCarBean and may be replaced through setMyCar; mycarTimeList and
     * badgeMyCarOrder read its car_no without a null check, so it must be set before they are
     * called.
     */
    private MyCarBean mMyCar;
    /**
     * Starts empty and is replaced as a whole by each successful badgeMyCarOrder reply.
     */
    private MyCarOrderBadgeBean mMyCarOrderBadge;

    public MyCarActionImpl(HttpConnection conn,
                           ActionListener actionListener) {
        mConn = conn;
        mActionListener = actionListener;

        mMyCar = new MyCarBean();
        mMyCarOrderBadge = new MyCarOrderBadgeBean();
    }

    @Override
    public void attach(ActionListener actionListener) {
    }

    @Override
    public void detach(ActionListener actionListener) {
    }

    @Override
    public void setMyCar(MyCarBean myCar) {
        mMyCar = myCar;
    }

    @Override
    public MyCarBean getMyCar() {
        return mMyCar;
    }

    /**
     * The verify check runs on mMyCar merged with car through getUpdatedCar, not on car alone,
     * because a partial update may not carry every field the check counts. When the check passes,
     * car itself is marked PENDING so the new status goes out with this same request. Both car and
     * user are dereferenced, so neither may be null.
     */
    @Override
    public void updateMyCar(final MyCarBean car, final UserBean user, final String operation) {
        if (mMyCar != null) {
            MyCarBean updateCar = mMyCar.getUpdatedCar(car);
            if (checkVerifyStatus(updateCar, user)) {
                car.verify_status = "PENDING";
            }
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", user.getToken());
        final MyCarBean updateCar = car;
        // car_no and owner_phone are always put, even when null; every other field is put only
        // when set, so fields left unset on car are left out of the request.
        params.put("car_no", updateCar.car_no);
        params.put("owner_phone", updateCar.owner_phone);
        if (updateCar.verify_status != null)
            params.put("verify_status", updateCar.verify_status);
        if (updateCar.description != null)
            params.put("description", updateCar.description);
        if (updateCar.how_get != null)
            params.put("how_get", updateCar.how_get);
        if (updateCar.brand != null)
            params.put("brand", updateCar.brand);
        if (updateCar.model != null)
            params.put("model", updateCar.model);
        if (updateCar.gear_box != null)
            params.put("gear_box", updateCar.gear_box);
        if (updateCar.volume != null)
            params.put("volume", updateCar.volume);
        if (updateCar.reg_time != null)
            params.put("reg_time", updateCar.reg_time);
        if (updateCar.carriable != null)
            params.put("carriable", updateCar.carriable);
        if (updateCar.mileage != null)
            params.put("mileage", updateCar.mileage);
        if (updateCar.config != null)
            params.put("config", updateCar.config);
        // Prices treat 0 as unset, so this method cannot send a price of zero.
        if (updateCar.price_per_hour != 0)
            params.put("price_per_hour", String.valueOf(updateCar.price_per_hour));
        if (updateCar.price_per_day != 0)
            params.put("price_per_day", String.valueOf(updateCar.price_per_day));
        if (updateCar.price_per_week != 0)
            params.put("price_per_week", String.valueOf(updateCar.price_per_week));
        if (updateCar.city != null)
            params.put("city", updateCar.city);
        // longitude and latitude are sent only together with location, so a coordinate change
        // needs location set as well.
        if (updateCar.location != null) {
            params.put("location", updateCar.location);
            params.put("longitude", String.valueOf(updateCar.longitude));
            params.put("latitude", String.valueOf(updateCar.latitude));
        }
        if (updateCar.trust != null) {
            params.put("trust", updateCar.trust);
        }
        if (updateCar.auto_accept != null) {
            params.put("auto_accept", updateCar.auto_accept);
        }
        if (updateCar.start_time != null) {
            params.put("start_time", updateCar.start_time);
        }
        if (updateCar.end_time != null) {
            params.put("end_time", updateCar.end_time);
        }
        if (updateCar.rent_indicator != null) {
            params.put("rent_indicator", updateCar.rent_indicator);
        }
        if (updateCar.short_rent_config != null) {
            params.put("short_rent_config", updateCar.short_rent_config);
        }
        if (updateCar.long_rent_config != null) {
            params.put("long_rent_config", updateCar.long_rent_config);
        }
        // The time list goes out as a JSON string inside the form params.
        if (updateCar.available_time_list != null) {
            params.put("available_time_list", GsonUtil.toJson(updateCar.available_time_list));
        }
        // area_type and service_type are skipped when empty as well as when null, unlike the other
        // string fields.
        if (!TextUtils.isEmpty(updateCar.area_type)) {
            params.put("area_type", updateCar.area_type);
        }
        if (!TextUtils.isEmpty(updateCar.service_type)) {
            params.put("service_type", updateCar.service_type);
        }

        // Logs a copy without the token; params itself still carries the token for the post.
        LogUtil.d(TAG, "updateMyCar params:" + withoutToken(params).toString());

        String url = "http://www.carshare.example/carshare/MyCar/submit";
        mConn.post(
                url,
                params,
                new ConnListener() {

                    @Override
                    public void onSuccess(String content) {
                        LogUtil.d(TAG, "updateMyCar response:" + content);
                        Type type = new TypeToken<ResultBean>() {
                        }.getType();
                        ResultBean resultBean = GsonUtil.fromJson(content, type);

                        if (resultBean != null && resultBean.isPass()) {
                            // When the reply concerns the cached car, the sent fields are merged
                            // into it; for any other car_no, or no cached car, the sent bean
                            // becomes the cached car. updateCar.car_no is dereferenced here, so it
                            // must not be null.
                            if (mMyCar != null && updateCar.car_no.equals(mMyCar.car_no)) {
                                mMyCar.update(updateCar);
                            } else {
                                mMyCar = updateCar;
                            }
                            if (mActionListener != null) {
                                mActionListener.onSuccess(operation);
                            }
                        } else {
                            String reason = "";
                            if (resultBean != null && resultBean.getReason() != null) {
                                reason = resultBean.getReason();
                            }
                            if (mActionListener != null) {
                                mActionListener.onFailure(operation, 4, reason);
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (mActionListener != null) {
                            mActionListener.onFailure(operation, 3, "");
                        }
                    }
                });
    }

    /**
     * Asks for the availability of mMyCar's car_no and, on success, overwrites both its available
     * and rented time lists from the reply, leaving the rest of mMyCar as it was.
     */
    @Override
    public void mycarTimeList(String phone, String token, final String operation) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("token", token);
        params.put("car_no", mMyCar.car_no);
        LogUtil.d(TAG, "mycarTimeList params:" + withoutToken(params).toString());

        String url = "http://www.carshare.example/carshare/MyCar/availtime";
        mConn.post(
                url,
                params,
                new ConnListener() {

                    @Override
                    public void onSuccess(String content) {
                        LogUtil.d(TAG, "mycarTimeList response:" + content);
                        Type type = new TypeToken<MyCarTimeListBean>() {
                        }.getType();
                        MyCarTimeListBean availBean = GsonUtil.fromJson(content, type);

                        if (availBean != null) {
                            mMyCar.available_time_list = availBean.available_time_list;
                            mMyCar.rent_time_list = availBean.rent_time_list;
                            if (mActionListener != null) {
                                mActionListener.onSuccess(operation);
                            }
                        } else {
                            if (mActionListener != null) {
                                mActionListener.onFailure(operation, 4, "");
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (mActionListener != null) {
                            mActionListener.onFailure(operation, 3, "");
                        }
                    }
                });
    }

    /**
     * On a parsed reply the whole badge bean is replaced; on a missing or unparsable reply the
     * previous badge stays and the listener gets code 4.
     */
    @Override
    public void badgeMyCarOrder(String phone, String token, final String operation) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("token", token);
        params.put("car_no", mMyCar.car_no);

        LogUtil.d(TAG, "badgeMyCarOrder params:" + withoutToken(params).toString());

        String url = "http://www.carshare.example/carshare/MyCar/ordermanage";
        mConn.post(
                url,
                params,
                new ConnListener() {
                    @Override
                    public void onSuccess(String content) {
                        LogUtil.d(TAG, "badgeMyCarOrder response:" + content);
                        Type type = new TypeToken<MyCarOrderBadgeBean>() {
                        }.getType();
                        MyCarOrderBadgeBean myCarOrderBadgeBean = GsonUtil.fromJson(content, type);

                        if (myCarOrderBadgeBean != null) {
                            mMyCarOrderBadge = myCarOrderBadgeBean;
                            if (mActionListener != null) {
                                mActionListener.onSuccess(operation);
                            }
                        } else {
                            if (mActionListener != null) {
                                mActionListener.onFailure(operation, 4, "");
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (mActionListener != null) {
                            mActionListener.onFailure(operation, 3, "");
                        }
                    }
                }
        );
    }

    /**
     * Other photo types are only stored locally, with no listener call and no request. For type 0
     * the listener is told first, so the local change is shown before any status update returns.
     * The follow-up update carries only car_no, owner_phone and PENDING, and its own success
     * merges PENDING into mMyCar.
     */
    @Override
    public void updateMyCarPhoto(int type, String url, UserBean user) {
        if (mMyCar != null) {
            mMyCar.updatePhoto(type, url);

            // 首次上传photo[0]成功后，修改state为Pending
            if (type == 0) {
                mActionListener.onSuccess("MyCarAction_updateMyCar");

                if (checkVerifyStatus(mMyCar, user)) {
                    MyCarBean update = new MyCarBean();
                    update.car_no = mMyCar.car_no;
                    update.owner_phone = mMyCar.owner_phone;
                    update.verify_status = "PENDING";
                    updateMyCar(update, user, "MyCarAction_updateMyCar");
                }
            }
        }
    }

    /**
     * Follows the type 0 photo flow with no type condition: store the URL locally, notify the
     * listener, then post a PENDING update if the car now qualifies.
     */
    @Override
    public void updateDrivingLicense(String url, UserBean user) {
        if (mMyCar != null) {
            mMyCar.driving_license = url;

            mActionListener.onSuccess("MyCarAction_updateMyCar");

            if (checkVerifyStatus(mMyCar, user)) {
                MyCarBean update = new MyCarBean();
                update.car_no = mMyCar.car_no;
                update.owner_phone = mMyCar.owner_phone;
                update.verify_status = "PENDING";
                updateMyCar(update, user, "MyCarAction_updateMyCar");
            }
        }

    }

    /**
     * Mirrors updateDrivingLicense, but for the insurance field.
     */
    @Override
    public void updateInsurance(String url, UserBean user) {
        if (mMyCar != null) {
            mMyCar.insurance = url;

            mActionListener.onSuccess("MyCarAction_updateMyCar");

            if (checkVerifyStatus(mMyCar, user)) {
                MyCarBean update = new MyCarBean();
                update.car_no = mMyCar.car_no;
                update.owner_phone = mMyCar.owner_phone;
                update.verify_status = "PENDING";
                updateMyCar(update, user, "MyCarAction_updateMyCar");
            }
        }
    }

    @Override
    public String getMyCarNo() {
        // Falls back to a fixed car number when no car is cached.
        return mMyCar != null ? mMyCar.car_no : "\u95fdD66J96";
    }

    @Override
    public MyCarOrderBadgeBean getMyCarOrderBadge() {
        return mMyCarOrderBadge;
    }

    /**
     * True only when the car's status is IDLE or REJECTED, in any letter case, and completedItem
     * for the user's id returns 7. A car in any other status, such as PENDING, never triggers a
     * new submission. user is read only after the status matches, so it may be null for cars in
     * other states.
     */
    private boolean checkVerifyStatus(MyCarBean car, UserBean user) {
        boolean pending = false;
        if (car != null
                && car.verify_status != null
                && (car.verify_status.equalsIgnoreCase("IDLE")
                || car.verify_status.equalsIgnoreCase("REJECTED"))
                && car.completedItem(user.getId()) == 7) {
            pending = true;
            LogUtil.d(TAG, "MyCarAction updated car and now move to pending status");
        }
        return pending;
    }

    // Copy of the request params without the session token, for logging.
    private static HashMap<String, String> withoutToken(HashMap<String, String> params) {
        HashMap<String, String> copy = new HashMap<String, String>(params);
        copy.remove("token");
        return copy;
    }
}
