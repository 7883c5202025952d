/*
 * Loads the detail of one car and adds or removes a car as a favourite. detailCar and favorCar
 * post an IWhich runnable to the worker. Its run asks the connection proxy with async set, passing
 * itself as the request and this item as the callback. The reply comes back through Item_Base onto
 * the worker, where handleResponseJson parses it with Gson_S and posts to mHandler. There the car
 * is stored and observers are told. Every attached observer must implement Item_CarObserver, since
 * the notifications cast each one to it.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.model.item.gson.Gson_AuthResult;
import com.bravario.car.model.item.gson.Gson_Car;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class Item_Car extends Item_Base {

    //---------------------------------------------------------------------------------------------
    private Gson_Car mGson_Car;

    public Item_Car(Context appContext) {
        super(appContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A null car number or phone makes this a no-op, and no observer is told.
     */
    public void detailCar(String carno, String phone) {
        if (carno != null && phone != null) {
            mWorker.post(new WhichRunnable_DetailCar(carno, phone));
        }
    }

    public void favorCar(String carno, String phone, boolean isFavor) {
        if (carno != null && phone != null) {
            mWorker.post(new WhichRunnable_FavorCar(carno, phone, isFavor));
        }
    }

    /**
     * Null until a detail reply parses, and set only on mHandler's thread.
     */
    public Gson_Car getCar() {
        return mGson_Car;
    }


    public void cancelDetail() {

    }

    //---------------------------------------------------------------------------------------------
    private static final int WHICH_DETAILCAR = 1;

    /**
     * Request for one car's detail. It is both the runnable posted to the worker and the object
     * the proxy reads parameters from and hands the reply back to.
     */
    public class WhichRunnable_DetailCar implements IWhich {
        public String carno;
        public String phone;

        public WhichRunnable_DetailCar(String carno, String phone) {
            this.carno = carno;
            this.phone = phone;
        }

        @Override
        public int which() {
            return WHICH_DETAILCAR;
        }

        @Override
        public void run() {
            // Async is true, so the reply is handled on the worker through Item_Base.onSuccess or
            // onError.
            mConnProxy.detailCar(this, Item_Car.this, true);
        }

        @Override
        public Map<String, String> listParams(IWhich which) {
            Map<String, String> map = new HashMap<String, String>();
            // The argument, not this, is cast, so the caller must pass a WhichRunnable_DetailCar.
            // For example, car number A1 yields the keys car_no=A1 and phone.
            WhichRunnable_DetailCar wr = (WhichRunnable_DetailCar)which;
            map.put("car_no", wr.carno);
            map.put("phone", wr.phone);
            return map;
        }

        @Override
        public void handleResponseJson(IWhich which, String json) {
            Utils.Log.d("Item_Car handleResponseJson which:" + which + ", json:" + json);
            Type type = new TypeToken<Gson_Car>(){}.getType();
            // A null result takes the failure path below.
            final Gson_Car gson = (Gson_Car)Gson_S.fromJson(json, type);

            if (gson != null) {
                Utils.Log.d("Item_Car handleResponseJson WHICH_DETAILCAR gson:" + gson);
            }

            if (gson != null) {
                // The car is assigned inside the posted runnable, so mGson_Car changes on the same
                // thread on which observers read it in onCarGotOK.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mGson_Car = gson;
                        for (Item_Observer obs: mObservers) {
                            ((Item_CarObserver)obs).onCarGotOK();
                        }
                    }
                });
            } else {
                // A reply that does not parse gives onCarGotFailed with no reason.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Item_Observer obs: mObservers) {
                            ((Item_CarObserver)obs).onCarGotFailed(null);
                        }
                    }
                });
            }
        }

        @Override
        public void handleResposneError(IWhich which, AppConstants.ErrorNO err) {
            Utils.Log.e("Item_Car handleResponseError which:" + which + ", err:" + err);
            // Transport errors for detail use the generic onItemError, not onCarGotFailed.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Item_Observer obs: mObservers) {
                        obs.onItemError(Item_Car.this, err);
                    }
                }
            });
        }
    }

    //---------------------------------------------------------------------------------------------
    private static final int WHICH_FAVORCAR = 2;

    /**
     * Request that adds or removes a favourite, sent and answered the same way as the detail
     * request.
     */
    public class WhichRunnable_FavorCar implements IWhich {
        public String carno;
        public String phone;
        public boolean isFavor;

        public WhichRunnable_FavorCar(String carno, String phone, boolean isFavor) {
            this.carno = carno;
            this.phone = phone;
            this.isFavor = isFavor;
        }

        @Override
        public int which() {
            return WHICH_FAVORCAR;
        }

        @Override
        public void run() {
            // Async is true here too, so the reply arrives on the worker.
            mConnProxy.favorCar(this, Item_Car.this, true);
        }

        @Override
        public Map<String, String> listParams(IWhich which) {
            Map<String, String> map = new HashMap<String, String>();
            WhichRunnable_FavorCar wr = (WhichRunnable_FavorCar)which;
            map.put("car_no", wr.carno);
            map.put("phone", wr.phone);
            // isFavor true sends ADD, and false sends DEL.
            map.put("operate", wr.isFavor? "ADD" : "DEL");
            return map;
        }

        @Override
        public void handleResponseJson(IWhich which, String json) {
            Utils.Log.d("Item_Car handleResponseJson which:" + which + ", json:" + json);

            Type type = new TypeToken<Gson_AuthResult>(){}.getType();
            final Gson_AuthResult gson = (Gson_AuthResult)Gson_S.fromJson(json, type);

            if (gson != null) {
                Utils.Log.d("Item_Car handleResponseJson WHICH_FAVORCAR gson:" + gson);
            }

            // Success needs both a parsed reply and isPass. A parsed reply that fails passes the
            // server's reason on to the observers.
            if (gson != null && gson.isPass()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Item_Observer obs: mObservers) {
                            ((Item_CarObserver)obs).onCarFavorOK();
                        }
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The reason is null only when the reply did not parse.
                        String reason = (gson == null)? null : gson.reason;
                        for (Item_Observer obs: mObservers) {
                            ((Item_CarObserver)obs).onCarFavorFailed(reason);
                        }
                    }
                });
            }

        }

        @Override
        public void handleResposneError(IWhich which, AppConstants.ErrorNO err) {
            // Transport errors are told as onCarFavorFailed with no reason, like an unparsed reply.
            Utils.Log.e("Item_Car handleResponseError which:" + which + ", err:" + err);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Item_Observer obs: mObservers) {
                        ((Item_CarObserver)obs).onCarFavorFailed(null);
                    }
                }
            });
        }
    }

    //---------------------------------------------------------------------------------------------

    public interface Item_CarObserver extends Item_Observer {

        void onCarGotOK();

        /**
         * This class always calls it with a null reason.
         */
        void onCarGotFailed(String reason);

        void onCarFavorOK();

        /**
         * The reason is the server's text when a reply parsed without passing, and null otherwise.
         */
        void onCarFavorFailed(String reason);

    }
}
