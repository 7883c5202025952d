/*
 * Keeps the user's current car record and pushes edits, time-list requests and order-badge
 * requests for it to a server. Each request is an IWhich runnable posted to mWorker: its run hands
 * itself to mConnProxy, listParams builds the request fields, and handleResponseJson or
 * handleResposneError takes the reply. Replies update mGson_MyCar or mGson_MyCarOrderBadge and
 * then notify observers through mHandler. Every document edit, and every successful update, calls
 * checkVerifyStatus, which may post a further update that moves the car to PENDING.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.model.item.gson.Gson_AuthResult;
import com.bravario.car.model.item.gson.Gson_MyCar;
import com.bravario.car.model.item.gson.Gson_MyCarOrderBadge;
import com.bravario.car.model.item.gson.Gson_MyCarTimeList;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * User's MyCar model
 *
 */
public class Item_MyCar extends Item_Base
{
    /**
     * Callbacks posted through mHandler. Each registered observer is cast to this type before its
     * callback is called, so each one must implement it, or a ClassCastException follows.
     * onItemError is the one callback reached without the cast.
     */
    public interface Item_MyCarObserver extends IItem.Item_Observer
    {
        /**
         * isNewAdded is true when the reply replaced mGson_MyCar with a car under a different
         * car_no, or filled it for the first time. It is false when the fields were merged into
         * the existing record.
         */
        public void onMyCarUpdateOK(boolean isNewAdded);

        /**
         * reason comes from the server's Gson_AuthResult, or is null when the reply could not be
         * parsed.
         */
        public void onMyCarUpdateFailed(String reason);

        public void onCoverUpdated();

        public void onMyCarTimeListOK();

        public void onMyCarTimeListFailed(String reason);

        /**
         * The badge object passed here is the same instance stored in mGson_MyCarOrderBadge.
         */
        public void onMyCarOrderBadgeOK(Gson_MyCarOrderBadge ordersb);

        public void onMyCarOrderBadgeFailed(String reason);
    }
    
    /**
     * Returned by which() for update requests only; the time-list and badge runnables return 0.
     */
    private static final int WHICH_UPDATEMYCAR = 1;
    /**
     * The car being edited. It may be null until setMyCar or a successful update fills it, and
     * most methods check for that first.
     */
    public Gson_MyCar mGson_MyCar;
    public Gson_MyCarOrderBadge mGson_MyCarOrderBadge;
    
    public Item_MyCar(Context appcontext){
        super(appcontext);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    /**
     * The request is dropped without any notice when update, owner_phone or car_no is null,
     * because listParams always sends those two fields. Fields left null, or prices left 0, are
     * not sent, so a partial Gson_MyCar acts as a patch.
     */
    public void updateMyCar(Gson_MyCar update){
        if(update != null && update.owner_phone != null && update.car_no != null){
            Utils.Log.d("Item_MyCar will do update mycar:" + update);
            this.mWorker.post(new Item_MyCar.WhichRunnable_UpdateMyCar(update));
        }
    }
    
    /**
     * Only IDLE and REJECTED, compared without case, can move on. For example, a REJECTED car
     * whose completedPercentage for the current user's id is 100 gets an update of car_no,
     * owner_phone and verify_status PENDING. Once that succeeds the status is PENDING, so later
     * checks do nothing and no loop forms.
     */
    public void checkVerifyStatus(){
        if(mGson_MyCar != null && mGson_MyCar.verify_status != null 
                && (mGson_MyCar.verify_status.equalsIgnoreCase("IDLE") || mGson_MyCar.verify_status.equalsIgnoreCase("REJECTED"))){
            // The ITEM_USER item must be present, with a user set, whenever this branch runs.
            Item_User user = (Item_User) this.getItem(IItem.ItemType.ITEM_USER);
            int completedP = mGson_MyCar.completedPercentage(user.getUser().id);
            if(completedP == 100){
                Utils.Log.d("Item_MyCar updated car and now move to pending status");
                // A fresh object carries only the fields to change, so the merge in
                // handleResponseJson leaves the rest of mGson_MyCar as it is.
                Gson_MyCar update = new Gson_MyCar();
                update.car_no = mGson_MyCar.car_no;
                update.owner_phone = mGson_MyCar.owner_phone;
                update.verify_status = "PENDING";
                this.updateMyCar(update);
            }
        }
    }

    /**
     * Any index updates the local model through updatePhoto, but only index 0 reruns the
     * verification check and tells observers that the cover changed.
     */
    public void updateMyCarPhoto(int idx, String url){
        if(mGson_MyCar != null){
            mGson_MyCar.updatePhoto(idx, url);
            
            if(idx == 0){
                this.checkVerifyStatus();
                
                // Observers are notified through mHandler, not on the calling thread.
                this.mHandler.post(new Runnable(){
                    @Override
                    public void run()
                    {
                        for(IItem.Item_Observer obser : mObservers){
                            ((Item_MyCarObserver)obser).onCoverUpdated();
                        }
                    }});
            }
        }
    }
    
    /**
     * The URL is set only on the local model; it reaches the server only if checkVerifyStatus then
     * posts a PENDING update.
     */
    public void updateDrivingLicense(String url){
        if(mGson_MyCar != null){
            mGson_MyCar.driving_license = url;
            this.checkVerifyStatus();
        }
    }
    
    /**
     * Works the same way as updateDrivingLicense, for the insurance document.
     */
    public void updateInsurance(String url){
        if(mGson_MyCar != null){
            mGson_MyCar.insurance = url;
            this.checkVerifyStatus();
        }
    }
    
    /**
     * Replaces the record outright with no request. Callers such as handleResponseJson compare
     * against this object's car_no afterwards.
     */
    public void setMyCar(Gson_MyCar mycar){
        this.mGson_MyCar = mycar;
    }
    
    public Gson_MyCar getMyCar(){
        return this.mGson_MyCar;
    }
    
    public String getMyCarNo(){
        // Returns a fixed literal when no car is set, so callers always get a non-null string.
        return this.mGson_MyCar != null ? mGson_MyCar.car_no : "\u95fdA12345";
    }
    
    /**
     * Request the getting time list command
     */
    public void mycarTimeList(String phone, String carno){
        Utils.Log.d("Item_MyCar mycarTimeList phone:" + phone + ", carno:" + carno);
        // A null phone or car number drops the request silently, and no observer callback fires.
        if(phone == null || carno == null)
            return;
        
        this.mWorker.post(new Item_MyCar.WhichRunnable_TimeList(phone, carno));
    }
    
    /**
     * Request the mycarOrderBadge
     */
    public void badgeMyCarOrder(String phone, String car_no){
        // Same null guard as mycarTimeList: nothing is posted and no observer is told.
        if(phone == null || car_no == null)
            return;
        this.mWorker.post(new Item_MyCar.WhichRunnable_OrderBadge(phone, car_no));
    }
    
    public Gson_MyCarOrderBadge getMyCarOrderBadge(){
        return this.mGson_MyCarOrderBadge;
    }
    
    /**
     * Fetches the available and rented time lists for one car and stores them on mGson_MyCar.
     */
    class WhichRunnable_TimeList implements IItem.IWhich{
        public String phone;
        public String carno;

        public WhichRunnable_TimeList(String phone, String carno)
        {
            this.phone = phone;
            this.carno = carno;
        }

        @Override
        public int which()
        {
            return 0;
        }

        @Override
        public void run()
        {
            // Passes itself as the IWhich, so the proxy can use listParams and the response
            // handlers, and passes the outer item as the owner.
            mConnProxy.timelistMyCar(this, Item_MyCar.this, false);
        }

        @Override
        public Map<String, String> listParams(IItem.IWhich which)
        {
            Map<String, String> map = new HashMap<String, String>();
            map.put("phone", this.phone);
            map.put("car_no", this.carno);
            return map;
        }

        @Override
        public void handleResponseJson(IItem.IWhich which, String json)
        {
            Utils.Log.d("Item_MyCar handleResponseJson timelist mycar json:" + json);
            Type type = new TypeToken<Gson_MyCarTimeList>(){}.getType();
            // Gson_S.fromJson yields null for a reply it cannot parse, which leads to the failure
            // branch below.
            final Gson_MyCarTimeList gson = (Gson_MyCarTimeList) Gson_S.fromJson(json, type);
            
            if(gson != null){
                Utils.Log.d("Item_MyCar handleResponseJson mycarTimeList gson:" + gson);
            }
            
            if(gson != null){
                // Only the two time lists are copied; the rest of mGson_MyCar is left as it is.
                // mGson_MyCar must be non-null at this point.
                mGson_MyCar.available_time_list = gson.available_time_list;
                mGson_MyCar.rent_time_list = gson.rent_time_list;
                
                mHandler.post(new Runnable(){

                    @Override
                    public void run()
                    {
                        for(IItem.Item_Observer obs : mObservers){
                            ((Item_MyCarObserver)obs).onMyCarTimeListOK();
                        }
                    }});
            }
            else{
                mHandler.post(new Runnable(){

                    @Override
                    public void run()
                    {
                        // Failure is reported with a null reason, because an unparsed reply
                        // carries none.
                        for(IItem.Item_Observer obs : mObservers){
                            ((Item_MyCarObserver)obs).onMyCarTimeListFailed(null);
                        }
                    }});
            }
            
        }

        /**
         * Transport or server errors go to the generic onItemError with the outer item, not to the
         * time-list callbacks.
         */
        @Override
        public void handleResposneError(IItem.IWhich which, AppConstants.ErrorNO err)
        {
            mHandler.post(new Runnable(){
                @Override
                public void run()
                {
                    for(IItem.Item_Observer obs : mObservers){
                        obs.onItemError(Item_MyCar.this, err);
                    }
                }
            });
        }
        
    }

    /**
     * Fetches the order badge for a car and caches it in mGson_MyCarOrderBadge.
     */
    class WhichRunnable_OrderBadge implements IItem.IWhich{
        public String phone;
        public String car_no;

        public WhichRunnable_OrderBadge(String phone, String car_no)
        {
            this.phone = phone;
            this.car_no = car_no;
        }

        @Override
        public void run()
        {
            // Unlike the time-list and update requests, this one passes true as the last argument
            // to the proxy.
            mConnProxy.mycarOrderBadge(this, Item_MyCar.this, true);
        }

        @Override
        public int which()
        {
            return 0;
        }

        @Override
        public void handleResponseJson(IItem.IWhich which, String json)
        {
            // The log tag reads Item_MyCarOrder, although the code lives in Item_MyCar.
            Utils.Log.d("Item_MyCarOrder orderBadge handleResponseJson json:" + json);
            //Here deserialize
            Type type = new TypeToken<Gson_MyCarOrderBadge>(){}.getType();
            final Gson_MyCarOrderBadge gson = (Gson_MyCarOrderBadge) 
                    Gson_S.fromJson(json, type);
            if(gson != null){
                Utils.Log.d("Item_MyCarOrder handleResponseJson orderBadge gson:" + gson);
            }
            
            if(gson != null){
                mHandler.post(new Runnable(){
                    @Override
                    public void run()
                    {
                        for(IItem.Item_Observer obser : mObservers){
                            // The cache is written inside the mHandler runnable, so readers of
                            // getMyCarOrderBadge on that handler's thread see it in the same order
                            // as the callbacks.
                            mGson_MyCarOrderBadge = gson;
                            ((Item_MyCarObserver)obser).onMyCarOrderBadgeOK(gson);
                        }
                    }
                });
            }
            else{
                mHandler.post(new Runnable(){
                    @Override
                    public void run()
                    {
                        for(IItem.Item_Observer obser : mObservers){
                            ((Item_MyCarObserver)obser).onMyCarOrderBadgeFailed(null);
                        }
                    }
                });
            }
        }

        
        @Override
        public void handleResposneError(IItem.IWhich which, AppConstants.ErrorNO err)
        {
            mHandler.post(new Runnable(){
                @Override
                public void run()
                {
                    for(IItem.Item_Observer obs : mObservers){
                        obs.onItemError(Item_MyCar.this, err);
                    }
                }
            });
        }
        
        /**
         * The request carries car_no alone; phone is held by the runnable but is not put into the
         * map.
         */
        @Override
        public Map<String, String> listParams(IItem.IWhich which)
        {
            Map<String, String> map = new HashMap<String, String>();
            map.put("car_no", this.car_no);
            return map;
        }
    }
    
    /**
     * Sends a partial car record to the server and, on success, merges it into mGson_MyCar.
     */
    class WhichRunnable_UpdateMyCar implements IItem.IWhich
    {
        /**
         * Comes in through updateMyCar, which has already checked that car_no and owner_phone are
         * non-null.
         */
        Gson_MyCar update;
        public WhichRunnable_UpdateMyCar(Gson_MyCar update){
            this.update = update;
        }

        @Override
        public int which()
        {
            return WHICH_UPDATEMYCAR;
        }

        @Override
        public void run()
        {
            // Reverse geocoding runs only when a location is set and the city is null or blank, so
            // a city the caller supplies is never overwritten.
            if(update.location != null && (update.city == null || update.city.trim().length() == 0)){
                GeocodeSearch gsearch = new GeocodeSearch(mAppContext);
                // The query uses the update's latitude and longitude, a 200.0F radius and a
                // coordinate-type string, as the GeocodeSearch API expects.
                RegeocodeQuery query = new RegeocodeQuery(
                        new LatLonPoint(update.latitude, update.longitude), 
                        200.0F, "autonavi");
                
                try{
                    RegeocodeAddress ra;
                    Utils.Log.d("Item_MyCar updateMyCarLocation begin search city via latlng...");
                    // A synchronous network call, so it blocks the thread running this runnable,
                    // which is mWorker.
                    ra = gsearch.getFromLocation(query);
                    update.city = ra.getCity();
                    Utils.Log.d("Item_MyCar updateMyCarLocation end search city:" + update.city);
                }
                catch(Exception e){
                    Utils.Log.e("Item_MyCar updateMyCarLocation met error:"  + e);
                }
                
            }
            
            // Runs after the geocoding step, so a city found there goes into the request fields.
            mConnProxy.updateMyCar(this, Item_MyCar.this, false);
        }

        @Override
        public Map<String, String> listParams(IItem.IWhich which)
        {
            Map<String, String> map = new HashMap<String, String>();
            // Reads the update from the passed which, not from this, so the map reflects whichever
            // runnable the proxy hands in.
            WhichRunnable_UpdateMyCar wr = (WhichRunnable_UpdateMyCar)which;
            
            // These two keys are always present, because updateMyCar refuses updates where either
            // is null.
            map.put("car_no", wr.update.car_no);
            map.put("owner_phone", wr.update.owner_phone);
            
            if(wr.update.verify_status != null){
                map.put("verify_status", wr.update.verify_status);
            }
            
            if(wr.update.description != null){
                map.put("description", wr.update.description);
            }
            
            if(wr.update.how_get != null){
                map.put("how_get", wr.update.how_get);
            }
            
            if(wr.update.brand != null){
                map.put("brand", wr.update.brand);
                Utils.Log.d("Item_MyCar listParams update brand:" + wr.update.brand);
            }
            
            if(wr.update.model != null){
                map.put("model", wr.update.model);
                Utils.Log.d("Item_MyCar listParams update model:" + wr.update.model);
            }
            
            if(wr.update.gear_box != null){
                map.put("gear_box", wr.update.gear_box);
            }
            
            if(wr.update.volume != null){
                map.put("volume", wr.update.volume);
            }
            
            if(wr.update.reg_time != null){
                map.put("reg_time", wr.update.reg_time);
            }
            
            if(wr.update.carriable != null){
                map.put("carriable", wr.update.carriable);
            }
            
            if(wr.update.mileage != null){
                map.put("mileage", wr.update.mileage);
            }
            
            if(wr.update.config != null){
                map.put("config", wr.update.config);
            }
            
            // A price of 0 means "not set" here, so a price can never be sent as 0 through this
            // path. For example, price_per_day 150 is sent as "150", and price_per_day 0 is left
            // out.
            if(wr.update.price_per_hour != 0){
                map.put("price_per_hour", String.valueOf(wr.update.price_per_hour));
            }
            
            if(wr.update.price_per_day != 0){
                map.put("price_per_day", String.valueOf(wr.update.price_per_day));
            }
            
            if(wr.update.price_per_week != 0){
                map.put("price_per_week", String.valueOf(wr.update.price_per_week));
            }
            
            if(wr.update.city != null){
                map.put("city", wr.update.city);
            }
            
            // The coordinates go with location only; latitude and longitude alone, without a
            // location string, are not sent.
            if(wr.update.location != null){
                map.put("location", wr.update.location);
                map.put("longitude", String.valueOf(wr.update.longitude));
                map.put("latitude", String.valueOf(wr.update.latitude));
            }
            
            if(wr.update.trust != null){
                map.put("trust", wr.update.trust);
            }
            
            if(wr.update.auto_accept != null){
                map.put("auto_accept", wr.update.auto_accept);
            }
            
            if(wr.update.start_time != null){
                map.put("start_time", wr.update.start_time);
            }
            
            if(wr.update.end_time != null){
                map.put("end_time", wr.update.end_time);
            }
            
            if(wr.update.rent_indicator != null){
                map.put("rent_indicator", wr.update.rent_indicator);
            }
            
            if(wr.update.short_rent_config != null){
                map.put("short_rent_config", wr.update.short_rent_config);
            }
            
            if(wr.update.long_rent_config != null){
                map.put("long_rent_config", wr.update.long_rent_config);
            }
            
            if(wr.update.available_time_list != null){
                // The time list is sent as one JSON string made by Gson_S.toJson, not as separate
                // fields.
                map.put("available_time_list", Gson_S.toJson(wr.update.available_time_list));
            }
            
            return map;
        }

        @Override
        public void handleResponseJson(IItem.IWhich which, String json)
        {
            Utils.Log.d("Item_MyCar handleResponseJson which:" + which + ", json:" + json);
            //Deserialize
            WhichRunnable_UpdateMyCar wr = (WhichRunnable_UpdateMyCar)which;
            Type type = new TypeToken<Gson_AuthResult>(){}.getType();
            final Gson_AuthResult gson = (Gson_AuthResult) Gson_S.fromJson(json, type);
            
            if(gson != null){
                Utils.Log.d("Item_MyCar handleResponseJson WHICH_UPDATEMYCAR gson:" + gson);
            }
            
            // Success needs both a parsed reply and isPass(); a parsed but refused reply reports
            // its reason through onMyCarUpdateFailed.
            if(gson != null && gson.isPass()){
                //Assign the data
                final boolean newAdded;
                
                // A missing record, or a different car number, means the whole update object
                // becomes the record. For example, a current car_no A1 and an update for B2
                // replaces the record with the sparse B2 object and reports newAdded true.
                if(mGson_MyCar == null || !mGson_MyCar.car_no.equals(wr.update.car_no)){
                    mGson_MyCar = wr.update;
                    newAdded = true;
                }
                else{ //Fix me, better to use BeanUtils here
                    
                    // Same car: each field is copied only when the update set it, using the same
                    // null or 0 rules as listParams, so the local record matches what was sent.
                    newAdded = false;
                    if(wr.update.verify_status != null){
                        mGson_MyCar.verify_status = wr.update.verify_status;
                    }
                    
                    if(wr.update.description != null){
                        mGson_MyCar.description = wr.update.description;
                    }
                    
                    if(wr.update.how_get != null){
                        mGson_MyCar.how_get = wr.update.how_get;
                    }
                    
                    if(wr.update.brand != null){
                        mGson_MyCar.brand = wr.update.brand;
                    }
                    
                    if(wr.update.model != null){
                        mGson_MyCar.model = wr.update.model;
                    }
                    
                    if(wr.update.gear_box != null){
                        mGson_MyCar.gear_box = wr.update.gear_box;
                    }
                    
                    if(wr.update.volume != null){
                        mGson_MyCar.volume = wr.update.volume;
                    }
                    
                    if(wr.update.reg_time != null){
                        mGson_MyCar.reg_time = wr.update.reg_time;
                    }
                    
                    if(wr.update.carriable != null){
                        mGson_MyCar.carriable = wr.update.carriable;
                    }
                    
                    if(wr.update.mileage != null){
                        mGson_MyCar.mileage = wr.update.mileage;
                    }
                    
                    if(wr.update.config != null){
                        mGson_MyCar.config = wr.update.config;
                    }
                    
                    if(wr.update.price_per_hour != 0){
                        mGson_MyCar.price_per_hour = wr.update.price_per_hour;
                    }
                    
                    if(wr.update.price_per_day != 0){
                        mGson_MyCar.price_per_day = wr.update.price_per_day;
                    }
                    
                    if(wr.update.price_per_week != 0){
                        mGson_MyCar.price_per_week = wr.update.price_per_week;
                    }
                    
                    if(wr.update.city != null){
                        mGson_MyCar.city = wr.update.city;
                    }
                    
                    // Location and coordinates are copied together, just as listParams sends them
                    // together.
                    if(wr.update.location != null){
                        mGson_MyCar.location = wr.update.location;
                        mGson_MyCar.longitude = wr.update.longitude;
                        mGson_MyCar.latitude = wr.update.latitude;
                    }
                    
                    if(wr.update.trust != null){
                        mGson_MyCar.trust = wr.update.trust;
                    }
                    
                    if(wr.update.auto_accept != null){
                        mGson_MyCar.auto_accept = wr.update.auto_accept;
                    }
                    
                    if(wr.update.start_time != null){
                        mGson_MyCar.start_time = wr.update.start_time;
                    }
                    
                    if(wr.update.end_time != null){
                        mGson_MyCar.end_time = wr.update.end_time;
                    }
                    
                    if(wr.update.rent_indicator != null){
                        mGson_MyCar.rent_indicator = wr.update.rent_indicator;
                    }
                    
                    if(wr.update.short_rent_config != null){
                        mGson_MyCar.short_rent_config = wr.update.short_rent_config;
                    }
                    
                    if(wr.update.long_rent_config != null){
                        mGson_MyCar.long_rent_config = wr.update.long_rent_config;
                    }
                    
                    if(wr.update.available_time_list != null){
                        mGson_MyCar.available_time_list = wr.update.available_time_list;
                    }
                    
                }
                
                // Rechecked after every successful update, so documents completed earlier can move
                // the car to PENDING. After a PENDING update succeeds the check finds PENDING and
                // stops.
                checkVerifyStatus();
                Utils.Log.d("Item_MyCar checkVerifyStatus over");
                
                mHandler.post(new Runnable(){
                    @Override
                    public void run()
                    {
                        if(newAdded){
                            // A newly added car is handed to the ITEM_MYCARLIST item before
                            // observers hear of it, so a list they read in onMyCarUpdateOK already
                            // holds it.
                            Item_MyCarList mycarlist = (Item_MyCarList) Item_MyCar.this.getItem(IItem.ItemType.ITEM_MYCARLIST);
                            // The object is read when the runnable runs, not when it is posted, so
                            // it is whatever mGson_MyCar holds at that moment.
                            mycarlist.addNewAddedCar(mGson_MyCar);
                        }
                        
                        for(IItem.Item_Observer obser : mObservers){
                            ((Item_MyCarObserver)obser).onMyCarUpdateOK(newAdded);
                        }
                    }});
            }
            else{
                mHandler.post(new Runnable(){
                    @Override
                    public void run()
                    {
                        // The reason is null when the reply could not be parsed at all.
                        String reason = gson == null ? null : gson.reason;
                        for(IItem.Item_Observer obser : mObservers){
                            ((Item_MyCarObserver)obser).onMyCarUpdateFailed(reason);
                        }
                    }});
            }
            
        }

        @Override
        public void handleResposneError(IItem.IWhich which, AppConstants.ErrorNO err)
        {
            // Network errors skip the merge and the verification check, so mGson_MyCar stays
            // unchanged and observers get onItemError only.
            mHandler.post(new Runnable(){
                @Override
                public void run()
                {
                    for(IItem.Item_Observer obs : mObservers){
                        obs.onItemError(Item_MyCar.this, err);
                    }
                }
            });
        }
    }

}
