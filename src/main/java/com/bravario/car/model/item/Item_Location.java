/*
 * Wraps the AMap location proxy. startLocationUpdates asks for fixes and arms a timeout, accepted
 * fixes are stored in mCurrentLocation, and getDistance measures from that fix. It also saves and
 * loads the user's last chosen city and location as JSON in SharedPreferences, doing that work on
 * mWorker. All observer callbacks are posted to mHandler, and every observer must implement
 * Item_LocationObserver, because the notifications cast to it. onCreate must run before any other
 * call, since it creates the proxy and the timeout handler, and onDestroy releases the proxy and
 * sets it to null.
 */
package com.bravario.car.model.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bravario.car.model.item.gson.Gson_CityLocationDistance;
import com.bravario.car.model.item.gson.Gson_GlobalConfig;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class Item_Location extends Item_Base implements AMapLocationListener {
    
    /**
     * The first timeout fires 5 seconds after a start, and the stop it schedules comes twice this
     * long later, so a single start ends updates after 15 seconds unless stopped earlier.
     */
    private static final int LOCATE_TIMEOUT = 5 * 1000;
    private static final int MSG_LOCATE_TIMEOUT = 1;
    private static final int MSG_LOCATE_TIMEOUT_AND_STOP = 2;
    
    public interface Item_LocationObserver extends IItem.Item_Observer {
        
        void onLastLocation(Gson_CityLocationDistance lastLocation);
        void onNearestLocation(Gson_CityLocationDistance nearestLocartion);
        void onCurrentLocation(Location currentLocation);
        void onLocateTimeout();
    }

    /**
     * Set on mWorker by both saveLastLocation and loadLastLocation, and read by getLastLocation
     * and the onLastLocation post.
     */
    private Gson_CityLocationDistance mGson_Last;
    private Gson_CityLocationDistance mGson_Nearest;
    
    private LocationManagerProxy mLocMgrProxy;
    private Location mCurrentLocation;
    private Handler mTimeoutHandler;
    
    public Item_Location(Context appContext) {
        super(appContext);
        
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocMgrProxy = LocationManagerProxy.getInstance(mAppContext);
        // The no-argument Handler binds to the looper of the thread running onCreate, so both
        // timeout messages are handled there. Receiving a fix cancels neither message; only
        // stopLocationUpdates and onDestroy remove them.
        mTimeoutHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                case MSG_LOCATE_TIMEOUT:

                    Utils.Log.d("Item_Location handleMessage for timeout!");
                    mTimeoutHandler.sendEmptyMessageDelayed(MSG_LOCATE_TIMEOUT_AND_STOP, 2 * LOCATE_TIMEOUT);
                    
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for(IItem.Item_Observer obs : mObservers) {
                                ((Item_LocationObserver)obs).onLocateTimeout();
                            }
                        }             
                    });
                    break;
                case MSG_LOCATE_TIMEOUT_AND_STOP:
                    stopLocationUpdates();
                    break;
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending timeout messages are cleared first; otherwise a later stop message would call
        // stopLocationUpdates on the proxy that is set to null below.
        mTimeoutHandler.removeCallbacksAndMessages(null);
        mLocMgrProxy.removeUpdates(this);
        mLocMgrProxy.destroy();
        mLocMgrProxy = null;
    }
    
    public Location getMyLocation() {
        return mCurrentLocation;
    }
    
    public void startLocationUpdates() {
        mLocMgrProxy.requestLocationData("lbs", -1, 100000, this);
        // A repeat call re-arms the first timeout from now; a stop already scheduled by an earlier
        // timeout stays queued.
        mTimeoutHandler.removeMessages(MSG_LOCATE_TIMEOUT);
        mTimeoutHandler.sendEmptyMessageDelayed(MSG_LOCATE_TIMEOUT, LOCATE_TIMEOUT);
    }
    
    /**
     * Removing both messages means no timeout notice or delayed stop follows from this handler.
     */
    public void stopLocationUpdates() {
        mLocMgrProxy.removeUpdates(this);
        mTimeoutHandler.removeMessages(MSG_LOCATE_TIMEOUT);
        mTimeoutHandler.removeMessages(MSG_LOCATE_TIMEOUT_AND_STOP);
    }
    
    /**
     * commit writes synchronously; its only caller runs it on mWorker.
     */
    private void saveLastLocationInternal(Gson_CityLocationDistance gson) {
        SharedPreferences sp = mAppContext.getSharedPreferences("bravario_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("sp_lastlocation", Gson_S.toJson(gson));
        editor.commit();
    }
    
    /**
     * The stored distance is always 0. mGson_Last changes only after the write on mWorker, and no
     * observer is told, so getLastLocation can return the old value until that runnable has run.
     */
    public void saveLastLocation(String city, String location) {
        final Gson_CityLocationDistance gson = new Gson_CityLocationDistance(city, location, 0);
        mWorker.post(new Runnable() {
            @Override
            public void run() {
                saveLastLocationInternal(gson);
                mGson_Last = gson;
            }
        });
    }
    
    /**
     * An empty stored string, which is also what a never-written key gives, yields a fixed default
     * city with location "ALL" and distance 0; otherwise the saved JSON is parsed.
     */
    private Gson_CityLocationDistance loadLastLocationInternal() {
        Gson_CityLocationDistance gson;
        SharedPreferences sp = mAppContext.getSharedPreferences("bravario_sp", Context.MODE_PRIVATE);
        String ls_json = sp.getString("sp_lastlocation", "");
        Utils.Log.d("Item_Location loadLastLocationInternal ls_json:" + ls_json);
        if(!ls_json.equals("")) {
            Type type = new TypeToken<Gson_CityLocationDistance>() {}.getType();
            gson = (Gson_CityLocationDistance) Gson_S.fromJson(ls_json, type);
        } else {
            gson = new Gson_CityLocationDistance("深圳", "ALL", 0);
        }
        return gson;
    }
    
    /**
     * Reads on mWorker, then notifies on mHandler; observers get whatever mGson_Last holds when
     * the notification runs.
     */
    public void loadLastLocation() {
        mWorker.post(new Runnable() {
            @Override
            public void run() {              
                mGson_Last = loadLastLocationInternal();
                mHandler.post(new Runnable() {    
                    @Override
                    public void run() {
                        for(IItem.Item_Observer obs : mObservers) {
                            ((Item_LocationObserver)obs).onLastLocation(mGson_Last);
                        }
                    }
                });
            }
        });
    }
    
    public Gson_CityLocationDistance getLastLocation() {
        return mGson_Last;
    }
    
    /**
     * Returns 0 until a fix has been accepted. The CalcDistance result is divided by 1000 and
     * rounded up to two decimals: 1234 becomes 1.234, then ceil(123.4) / 100 = 1.24.
     */
    public double getDistance(double longitude, double latitude) {
        double distance = 0;

        if (mCurrentLocation != null) {
            double myLongitude = mCurrentLocation.getLongitude();
            double myLatitude = mCurrentLocation.getLatitude();
            distance = Utils.Distance.CalcDistance(longitude, latitude,
                    myLongitude, myLatitude) / 1000;

            distance = Math.ceil(distance * 100) / 100;
        }

        return distance;
    }
    
    private void calcNearestLocation(Location location) {

        Utils.Log.d("Item_Location calcNearestLocation start...");

        Gson_GlobalConfig gson = mConfig.mGson_GlobalConfig;
        ArrayList<Gson_CityLocationDistance> list = new ArrayList<Gson_CityLocationDistance>();
        
        for(Gson_GlobalConfig.City city : gson.city_list) {
            Gson_GlobalConfig.Location loc_nearest = null;
            double distance_nearest = 0;
            for(Gson_GlobalConfig.Location loc : city.location_list) {
                double distance = Utils.Distance.CalcDistance(location.getLongitude(), 
                        location.getLatitude(), loc.longitude, loc.latitude);
                if(loc_nearest == null) {
                    loc_nearest = loc;
                    distance_nearest = distance;
                } else if(distance_nearest > distance) {
                    loc_nearest = loc;
                    distance_nearest = distance;
                }
            }
            list.add(new Gson_CityLocationDistance(city.city, loc_nearest.location, distance_nearest));
            Utils.Log.d("Item_Location calcNearestLocation city:" + city.city + ", "
                    + "nearest:" + String.valueOf(list.get(list.size() - 1)));
        }

        /* Find the neareast one ... */
        Gson_CityLocationDistance nearest = null;
        for(Gson_CityLocationDistance cld : list) {
            if(nearest == null) {
                nearest = cld;
            } else if(nearest.distance > cld.distance) {
                nearest = cld;
            }
        }
        
        Utils.Log.d("Item_Location calcNearestLocation over, nearest one:" + nearest);
        
        final Gson_CityLocationDistance gson_nearest = nearest;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mGson_Nearest = gson_nearest;
                for(IItem.Item_Observer obs : mObservers) {
                    ((Item_LocationObserver)obs).onNearestLocation(mGson_Nearest);
                }
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) { /* Inherited */
        
    }

    @Override
    public void onProviderDisabled(String provider) { /* Inherited */
        
    }

    @Override
    public void onProviderEnabled(String provider) { /* Inherited */
        
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { /* Inherited */
        
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) { /* Inherited */
        Utils.Log.d("Item_Location onLocationChanged amapLocation:" + amapLocation);
        // Only a non-null fix with error code 0 is kept, and it is stored as is, since
        // AMapLocation is itself a Location. A failure is only logged, and observers hear nothing.
        if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
            mCurrentLocation = amapLocation;
            // The post reads mCurrentLocation when it runs, so observers may get a later fix than
            // the one stored by this call.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for(IItem.Item_Observer obs : mObservers) {
                        ((Item_LocationObserver)obs).onCurrentLocation(mCurrentLocation);
                    }
                }
            });
        } else if(amapLocation != null) {
            Utils.Log.e("Item_Location onLocationChanged errorCode:" + amapLocation.getAMapException().getErrorCode());
        }
    }
}
