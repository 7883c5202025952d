/*
 * Submits a request to cash out an account balance. cash() posts a runnable to the worker handler,
 * and the runnable's run() sends the request through the connection proxy's balanceCash. The JSON
 * reply is parsed as an auth-style result, and the outcome is posted to the UI handler, where
 * every attached observer is told whether the request passed. Network or server errors go instead
 * to the generic onItemError callback.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.model.item.gson.Gson_AuthResult;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class Item_Balance extends Item_Base {

    public Item_Balance(Context appContext) {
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
     * A null phone drops the request silently and no observer callback fires. A null card or bank
     * is passed through into the parameter map unchanged.
     */
    public void cash(String phone, String card, String bank, double how_much) {
        if (phone != null) {
            mWorker.post(new WhichRunnable_Cash(phone, card, bank, how_much));
        }
    }

    public interface Item_BalanceObserver extends Item_Observer {
        void onCashRequestSentOK();
        void onCashRequestSentFailed(String reason);
    }

    /**
     * Holds one cash-out request's parameters and handles its single response. It has no queuing,
     * so calling cash twice sends two independent requests.
     */
    class WhichRunnable_Cash implements IWhich {
        public String phone;
        public String card; //银行帐户
        public String bank; //银行
        public double how_much; //提现金额
        public WhichRunnable_Cash(String phone, String card, String bank, double how_much) {
            this.phone = phone;
            this.card = card;
            this.bank = bank;
            this.how_much = how_much;
        }

        @Override
        public int which() {
            // Always 0; every request this item sends shares the same id.
            return 0;
        }

        @Override
        public void run() {
            // Runs on the worker thread. This item passes true as the flag, while Item_BalanceList
            // passes false for its request.
            mConnProxy.balanceCash(this, Item_Balance.this, true);
        }

        @Override
        public void handleResponseJson(final IWhich which, final String json) {
            Utils.Log.d("Item_Balance handleResponseJson json:" + json);
            // The anonymous TypeToken subclass carries the full generic type that Gson_S uses to
            // parse the reply.
            Type type = new TypeToken<Gson_AuthResult>(){}.getType();
            final Gson_AuthResult gson = Gson_S.fromJson(json, type);
            if (gson != null) {
                Utils.Log.d("Item_Balance handleResponseJson cash gson:" + gson);
            }
            // A reply that fails to parse (gson is null) and a reply that does not pass both go to
            // the failure branch. In the parse-failure case the reason is null.
            if (gson != null && gson.isPass()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cast requires every attached observer to implement
                        // Item_BalanceObserver. The loop runs on the UI handler, so observers are
                        // notified on that thread.
                        for (Item_Observer obs : mObservers) {
                            ((Item_BalanceObserver)obs).onCashRequestSentOK();
                        }
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String reason = gson == null ? null : gson.reason;
                        for (Item_Observer obs : mObservers) {
                            ((Item_BalanceObserver)obs).onCashRequestSentFailed(reason);
                        }
                    }
                });
            }
        }

        @Override
        public void handleResposneError(IItem.IWhich which, final ErrorNO err) {
            Utils.Log.d("Item_Balance handleResponseErr err:" + err);
            // Transport or server errors use the generic onItemError, not onCashRequestSentFailed,
            // so observers must handle both callbacks to catch every failure.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Item_Observer obs : mObservers) {
                        obs.onItemError(Item_Balance.this, err);
                    }
                }
            });
        }

        @Override
        public Map<String, String> listParams(IWhich which) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("phone", phone);
            map.put("card", card);
            map.put("bank", bank);
            // Uses Java's double-to-string conversion, so 100 is sent as "100.0" and 250.5 as
            // "250.5".
            map.put("money", String.valueOf(how_much));
            return map;
        }
    }

}
