/*
 * Holds the server's city and location configuration. It starts from the copy kept in mConfig and
 * asks the server once, from onCreate on mWorker, for a newer one. The request carries the held
 * version, and a response with a higher version is stored through mConfig.upgradeGlobalConfig,
 * then swapped into mGson_GlobalConfig on mHandler before observers get onUpgraded. The lookup
 * methods read mGson_GlobalConfig directly, so they see new lists only after that post runs, and
 * each one needs onCreate to have set the field.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.model.item.gson.Gson_GlobalConfig;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Item_GlobalConfig extends Item_Base {

    private static final int WHICH_QUERYGLOBALCONFIG = 1;

    
    public interface Item_GlobalConfigObserver extends IItem.Item_Observer {
        void onUpgraded();
    }
    
    /**
     * Shares mConfig's config object until an upgrade replaces it on the mHandler thread.
     */
    public Gson_GlobalConfig mGson_GlobalConfig;
    
    public Item_GlobalConfig(Context appContext) {
        super(appContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mGson_GlobalConfig = mConfig.mGson_GlobalConfig;

        mWorker.post(new WhichRunnable_QueryGlobalConfig());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Returns city names in city_list order, so an index into this list is the position cityAt
     * expects.
     */
    public List<String> getAllCities() {
        ArrayList<String> list = new ArrayList<String>();
        for(Gson_GlobalConfig.City city : mGson_GlobalConfig.city_list) {
            list.add(city.city);
        }
        return list;
    }
    
    public Gson_GlobalConfig.City cityAt(int position) {
        return mGson_GlobalConfig.city_list.get(position);
    }
    
    /**
     * Location names come back in location_list order, matching the positions locationAt takes for
     * the same city.
     */
    public List<String> allLocationsInCity(Gson_GlobalConfig.City city) {
        ArrayList<String> list = new ArrayList<String>();
        for(Gson_GlobalConfig.Location location : city.location_list) {
            list.add(location.location);
        }
        return list;
    }
    
    public Gson_GlobalConfig.Location locationAt(int position, Gson_GlobalConfig.City city) {
        return city.location_list.get(position);
    }
    
    /**
     * Uses an exact, case-sensitive match on the name. Returns null for a null name or when no
     * city matches, and the first match when names repeat.
     */
    public Gson_GlobalConfig.City findCity(String city) {
        Gson_GlobalConfig.City ret = null;
        if(city != null) {
            for(Gson_GlobalConfig.City c : mGson_GlobalConfig.city_list) {
                if(c.city.equals(city)) {
                    ret = c;
                    break;
                }
            }
        }
        return ret;
    }
    
    /**
     * Searches only the given city's locations, with the same null and first-match rules as
     * findCity.
     */
    public Gson_GlobalConfig.Location findLocation(String location, Gson_GlobalConfig.City city) {
        Gson_GlobalConfig.Location ret = null;
        if(location != null && city != null) {
            for(Gson_GlobalConfig.Location l : city.location_list) {
                if(l.location.equals(location)) {
                    ret = l;
                    break;
                }
            }
        }
        return ret;
    }
    
    class WhichRunnable_QueryGlobalConfig implements IItem.IWhich {

        public WhichRunnable_QueryGlobalConfig() {
        }
        
        @Override
        public int which() {
            return WHICH_QUERYGLOBALCONFIG;
        }

        @Override
        public void run() {
            Utils.Log.d("Item_GlobalConfig queryGlobalConfig run, version:" + mGson_GlobalConfig.server_version);
            mConnProxy.queryGlobalConfig(this, Item_GlobalConfig.this, true);
        }
        
        @Override
        public Map<String, String> listParams(IItem.IWhich which) {
            Map<String,String> map = new HashMap<String,String>();
            // The held version goes out as a decimal string, the same value the response version
            // is later compared against.
            map.put("client_version", String.valueOf(mGson_GlobalConfig.server_version));
            return map;
        }
        
        @Override
        public void handleResponseJson(IItem.IWhich which, final String json) {

            Utils.Log.d("Item_GlobalConfig handleResponseJson json:" + json);

            Type type = new TypeToken<Gson_GlobalConfig>(){}.getType();
            final Gson_GlobalConfig gson = (Gson_GlobalConfig) Gson_S.fromJson(json, type);

            if(gson != null) {
                Utils.Log.d("Item_GlobalConfig handleResponse  gson:" + gson);
            }

            // Only a strictly higher version is applied: with version 3 held, a response of 4
            // upgrades, while a response of 3 or a failed parse only logs and calls no observer.
            // mConfig is upgraded on the delivering thread; the field and observers change later
            // on mHandler.
            if(gson != null && gson.server_version > mGson_GlobalConfig.server_version) {
                mConfig.upgradeGlobalConfig(gson);              
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mGson_GlobalConfig = gson;
                        for(IItem.Item_Observer obs : mObservers) {
                            ((Item_GlobalConfigObserver)obs).onUpgraded();
                        }
                    }
                });
            } else {
                Utils.Log.d("Item_GlobalConfig handleResponseJson same version !!!");
            }
        }

        @Override
        public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO err) {
            // Errors are only passed on to observers; nothing here posts the query again.
            mHandler.post(new Runnable() {         
                @Override
                public void run() {
                    for(IItem.Item_Observer obs : mObservers) {
                        obs.onItemError(Item_GlobalConfig.this, err);
                    }
                }     
            });
        }
    }
}
