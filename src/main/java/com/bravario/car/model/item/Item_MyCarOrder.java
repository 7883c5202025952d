/*
 * Sends a car owner's order actions to the server and reports their results to observers. Each
 * public method drops the call when an argument is null. Otherwise it wraps the arguments in an
 * IWhich runnable and posts it to mWorker. The runnable's run hands itself to a mConnProxy method,
 * which reads listParams and then calls handleResponseJson or handleResposneError. Responses are
 * parsed with Gson_S, and every observer callback is posted to mHandler. Requests are independent:
 * nothing queues, merges or cancels them, and only a successful status query leaves state behind,
 * in mGson_Order.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.model.item.gson.Gson_AuthResult;
import com.bravario.car.model.item.gson.Gson_Order;
import com.bravario.car.model.item.gson.Gson_OrderStatusResult;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class Item_MyCarOrder extends Item_Base{

    /*
     * 订单相关
     */
    public static interface Item_MyCarOrderObserver extends IItem.Item_Observer{
        public void onOrderStatusOK(Gson_OrderStatusResult result);
        public void onOrderStatusFailed(String reason);
        public void onOrderAcceptedOK();
        public void onOrderRejectedOK();
        public void onOrderAcceptedFailed(String reason);
        public void onOrderRejectedFailed(String reason);
        public void onOrderGetBackCarAckOK();
        public void onOrderGetBackCarAckFailed(String reason);
        public void onOrderCancelOK(String order_no);
        public void onOrderCancelFailed(String order_no,String reason);
    }

    /**
     * Holds the last successful status result. It is written only in a mHandler runnable and is
     * null until the first success.
     */
    private Gson_Order mGson_Order;
    
    /**
     * Cancels an order on the owner side. The category sent is always OWNER.
     */
    class WhichRunnable_OrderCancel implements IItem.IWhich{
        public String order_no;

        public WhichRunnable_OrderCancel(String order_no) {
            this.order_no = order_no;
        }

        @Override
        public int which() {
            // All request kinds in this class report 0 here.
            return 0;
        }

        @Override
        public void run() {
            // Runs on mWorker. The proxy gets this runnable as the request and the item as its
            // owner.
            mConnProxy.orderCancel(this, Item_MyCarOrder.this, false);
        }

        @Override
        public void handleResponseJson(IItem.IWhich which, String json) {
            Utils.Log.d("Item_MyCarOrder orderCancel handleResponseJson json:"+json);
            Type type1 = new TypeToken<Gson_AuthResult>(){}.getType();
            final Gson_AuthResult gson = Gson_S.fromJson(json, type1);
            if(gson != null){
                Utils.Log.d("Item_MyCarOrder handleResponseJson orderCancel gson:"+gson);
            }
            // A response that cannot be parsed and one whose isPass is false both end in
            // onOrderCancelFailed. reason is null in the parse case, and the order_no is passed
            // along either way.
            if(gson == null || gson.isPass() == false){
                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        String reason = gson == null ? null : gson.reason;
                        for(IItem.Item_Observer obs : mObservers){
                            ((Item_MyCarOrderObserver)obs).onOrderCancelFailed(order_no,reason);
                        }
                    }
                });
            }else{
                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        for(IItem.Item_Observer obs : mObservers){
                            ((Item_MyCarOrderObserver)obs).onOrderCancelOK(order_no);
                        }
                    }
                });
            }
        }

        @Override
        public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO err) {
            // Network or proxy errors reach observers only through onItemError, never through
            // onOrderCancelFailed.
            Utils.Log.e("Item_MyCarOrder orderCancel handleResponseError err:"+err);
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                    for(IItem.Item_Observer obs : mObservers){
                        obs.onItemError(Item_MyCarOrder.this, err);
                    }
                }
            });
        }

        @Override
        public Map<String, String> listParams(IItem.IWhich which) {
            // Sends the order number plus the fixed OWNER category.
            Map<String,String> map = new HashMap<String,String>();
            map.put("order_no", order_no);
            map.put("category", "OWNER");
            return map;
        }

    }
    
    /**
     * Confirms that the car was got back for an order. Unlike cancel, the category is supplied by
     * the caller.
     */
    class WhichRunnable_GetBackCarAck implements IItem.IWhich{
        public String order_no,category;

        public WhichRunnable_GetBackCarAck(String order_no,String category) {
            this.order_no = order_no;
            this.category = category;
        }

        @Override
        public int which() {
            return 0;
        }

        @Override
        public void run() {
            mConnProxy.getBackAck(this, Item_MyCarOrder.this, true);
        }

        @Override
        public void handleResponseJson(IItem.IWhich which, String json) {
            Utils.Log.d("Item_Order getbackcarack handleResponseJson json:"+json);
            Type type1 = new TypeToken<Gson_AuthResult>(){}.getType();
            final Gson_AuthResult gson = Gson_S.fromJson(json, type1);
            if(gson != null){
                Utils.Log.d("Item_User handleResponseJson getbackcarack gson:"+gson);
            }
            // Uses the same outcome rule as cancel: no parse result or isPass false calls
            // onOrderGetBackCarAckFailed, otherwise onOrderGetBackCarAckOK. No order number is
            // passed to either callback.
            if(gson == null || gson.isPass() == false){
                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        String reason = gson == null ? null : gson.reason;
                        for(IItem.Item_Observer obs : mObservers){
                            ((Item_MyCarOrderObserver)obs).onOrderGetBackCarAckFailed(reason);
                        }
                    }
                });
            }else{
                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        for(IItem.Item_Observer obs : mObservers){
                            ((Item_MyCarOrderObserver)obs).onOrderGetBackCarAckOK();
                        }
                    }
                });
            }
        }

        @Override
        public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO err) {
            Utils.Log.e("Item_Order getbackcarack handleResponseError err:"+err);
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                    for(IItem.Item_Observer obs : mObservers){
                        obs.onItemError(Item_MyCarOrder.this, err);
                    }
                }
            });
        }

        @Override
        public Map<String, String> listParams(IItem.IWhich which) {
            Map<String,String> map = new HashMap<String,String>();
            map.put("order_no", order_no);
            map.put("category", category);
            return map;
        }

    }
    
    /**
     * Accept and reject share this runnable. operate holds one of the two constants and is also
     * sent as a request parameter.
     */
    class WhichRunnable_OperateOrder implements IItem.IWhich{
        public static final String OPERATE_ACCEPT = "accept";
        public static final String OPERATE_REJECT = "reject";
        public String order_no,phone,operate;
        public WhichRunnable_OperateOrder(String phone,String order_no,String operate) {
            this.phone = phone;
            this.order_no = order_no;
            this.operate = operate;
        }

        @Override
        public int which() {
            return 0;
        }

        @Override
        public void run() {
            mConnProxy.operateMyCarOrder(this, Item_MyCarOrder.this, true);
        }

        @Override
        public void handleResponseJson(IItem.IWhich which, String json) {
            Utils.Log.d("Item_MyCarOrder operateOrder handleResponseJson json:"+json);
            Type type1 = new TypeToken<Gson_AuthResult>(){}.getType();
            final Gson_AuthResult gson = Gson_S.fromJson(json, type1);
            if(gson != null){
                Utils.Log.d("Item_MyCarOrder operateOrder handleResponseJson gson:"+gson);
            }
            // Failure means no parse result or isPass false. reason is null when parsing gave
            // nothing.
            if(gson == null || gson.isPass() == false){
                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        String reason = gson == null ? null : gson.reason;
                        for(IItem.Item_Observer obs : mObservers){
                            // Any operate other than accept is reported through the reject
                            // callbacks. The choice is made for each observer on the mHandler
                            // side.
                            if(operate.equals(OPERATE_ACCEPT))
                                ((Item_MyCarOrderObserver)obs).onOrderAcceptedFailed(reason);
                            else
                                ((Item_MyCarOrderObserver)obs).onOrderRejectedFailed(reason);
                        }
                    }
                });
            }else{
                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        for(IItem.Item_Observer obs : mObservers){
                            if(operate.equals(OPERATE_ACCEPT))
                                ((Item_MyCarOrderObserver)obs).onOrderAcceptedOK();
                            else
                                ((Item_MyCarOrderObserver)obs).onOrderRejectedOK();
                        }
                    }
                });
            }
        }

        @Override
        public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO err) {
            Utils.Log.e("Item_MyCarOrder operateOrder handleResponseError err:"+err);
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                    for(IItem.Item_Observer obs : mObservers){
                        obs.onItemError(Item_MyCarOrder.this, err);
                    }
                }
            });
        }

        @Override
        public Map<String, String> listParams(IItem.IWhich which) {
            // Sends order_no, phone and operate.
            Map<String,String> map = new HashMap<String,String>();
            map.put("order_no", order_no);
            map.put("phone", phone);
            map.put("operate", operate);
            return map;
        }
        
    }
    
    /**
     * Queries an order's status. A success here is the only path in this class that changes stored
     * state.
     */
    class WhichRunnable_OrderStatus implements IItem.IWhich{
        public String order_no;

        public WhichRunnable_OrderStatus(String order_no) {
            this.order_no = order_no;
        }

        @Override
        public void run() {
            mConnProxy.mycarOrderStatus(this, Item_MyCarOrder.this, true);
        }

        @Override
        public int which() {
            return 0;
        }

        @Override
        public void handleResponseJson(IItem.IWhich which, String json) {
            Utils.Log.d("Item_MyCarOrder orderStatus handleResponseJson json:"+json);
            Type type1 = new TypeToken<Gson_OrderStatusResult>(){}.getType();
            final Gson_OrderStatusResult gson = Gson_S.fromJson(json, type1);
            if(gson != null){
                Utils.Log.d("Item_MyCarOrder handleResponseJson orderStatus gson:"+gson);
            }
            // A result without order_status counts as a failure, and onOrderStatusFailed always
            // gets a null reason here.
            if(gson == null || gson.order_status == null){
                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        for(IItem.Item_Observer obs : mObservers){
                            ((Item_MyCarOrderObserver)obs).onOrderStatusFailed(null);
                        }
                    }
                });
            }else{
                mHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        // Stored before observers are called, so getOrder already returns the new
                        // status inside onOrderStatusOK. The assignment requires
                        // Gson_OrderStatusResult to be a kind of Gson_Order.
                        mGson_Order = gson;
                        for(IItem.Item_Observer obs : mObservers){
                            ((Item_MyCarOrderObserver)obs).onOrderStatusOK(gson);
                        }
                    }
                });
            }
        }

        @Override
        public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO err) {
            // Errors leave mGson_Order unchanged.
            mHandler.post(new Runnable(){
                @Override
                public void run() {
                    for(IItem.Item_Observer obs : mObservers){
                        obs.onItemError(Item_MyCarOrder.this, err);
                    }
                }
            });
        }

        @Override
        public Map<String, String> listParams(IItem.IWhich which) {
            // Only the order number is sent.
            Map<String,String> map = new HashMap<String,String>();
            map.put("order_no", order_no);
            return map;
        }
        
    }
    
    public Item_MyCarOrder(Context appContext) {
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
     * Each call posts a fresh request, so repeated calls run repeated queries and each success
     * overwrites mGson_Order.
     */
    public void statusOrder(String order_no){
        if(order_no == null) return; //ignore
        WhichRunnable_OrderStatus r = new WhichRunnable_OrderStatus(order_no);
        mWorker.post(r);
    }
    
    /**
     * Both phone and order_no are required. A null in either drops the call with no observer
     * callback.
     */
    public void acceptOrder(String phone,String order_no){
        if(phone == null || order_no == null) return; //ignore
        WhichRunnable_OperateOrder r = new WhichRunnable_OperateOrder(phone, order_no, WhichRunnable_OperateOrder.OPERATE_ACCEPT);
        mWorker.post(r);
    }
    
    /**
     * Uses the same checks as acceptOrder; only the operate value differs.
     */
    public void rejectOrder(String phone,String order_no){
        if(phone == null || order_no == null) return; //ignore
        WhichRunnable_OperateOrder r = new WhichRunnable_OperateOrder(phone, order_no, WhichRunnable_OperateOrder.OPERATE_REJECT);
        mWorker.post(r);
    }
    
    /**
     * Always confirms as OWNER.
     */
    public void sendBackCarAck(String order_no){
        if(order_no == null) return; //ignore
        WhichRunnable_GetBackCarAck r = new WhichRunnable_GetBackCarAck(order_no, "OWNER");
        mWorker.post(r);
    }
    
    /**
     * A null order number is ignored without any callback.
     */
    public void cancelOrder(String order_no){
        if(order_no == null) return; //ignore
        WhichRunnable_OrderCancel r = new WhichRunnable_OrderCancel(order_no);
        mWorker.post(r);
    }
    
    /**
     * Returns the last stored status, or null before any status query has succeeded. A failed
     * query does not clear it.
     */
    public Gson_Order getOrder(){
        return mGson_Order;
    }
}
