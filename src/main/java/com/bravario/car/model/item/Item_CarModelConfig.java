/*
 * Holds the car model configuration, starting from the copy kept in mConfig, and on creation posts
 * a task to mWorker that asks the server for a newer one, sending the held server_version as
 * client_version. A response with a higher server_version is saved through
 * mConfig.upgradeCarModelConfig in the callback, then swapped into mGson_CarModelConfig on
 * mHandler, where observers get onUpgraded. Request errors reach observers as onItemError. The
 * price helpers read the current config and use 380 when none is loaded.
 */
package com.bravario.car.model.item;

import android.content.Context;

import com.bravario.car.AppConstants;
import com.bravario.car.model.item.gson.Gson_CarModelConfig;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class Item_CarModelConfig extends Item_Base {

	/**
	 * Readers such as getCarModels and the price helpers keep seeing the old object until the
	 * upgrade post on mHandler runs.
	 */
	public Gson_CarModelConfig mGson_CarModelConfig;
	
	private final static int WHICH_QUERYCARMODELCONFIG = 1; 
	
	/**
	 * On an upgrade every registered observer is cast to this interface, so an observer that does
	 * not implement it throws ClassCastException there.
	 */
	public interface Item_CarModelConfigObserver extends IItem.Item_Observer {
        void onUpgraded();
    }
	
	public Item_CarModelConfig(Context appContext) {
        super(appContext);
    }

    public void onCreate() {
        super.onCreate();
        // Must be set before the task is posted, because run and listParams read its
        // server_version.
        mGson_CarModelConfig = mConfig.mGson_CarModelConfig;
        // query carmodel config from server
        mWorker.post(new WhichRunnable_QueryCarModelConfig());
        return ;
    }
    
    public void onDestroy() {
        super.onDestroy();
    }
    
    public Gson_CarModelConfig getCarModels() {
        return mGson_CarModelConfig;
    }

    public int marketPrice(String brand, String name) {
    	// With no config loaded the result is 380; otherwise it is whatever getMarketPrice returns
    	// for the brand and name.
    	int price = 380;
    	if( mGson_CarModelConfig != null ) {
    		price = mGson_CarModelConfig.getMarketPrice(brand, name);
    	}
        return price;
    }

    public int calcPriceSavingPercent(int price, String brand, String name) {
        int marketprice = 380;
    	if( mGson_CarModelConfig != null ) {
    		marketprice = mGson_CarModelConfig.getMarketPrice(brand, name);
    	}
    	// Example: market price 400 and price 300 give (400 - 300) * 100 / 400 = 25; integer
    	// division truncates, and a price above market gives a negative percent.
    	int percent = (marketprice - price) * 100 / marketprice;
    	
        return percent;
    }
    
    class WhichRunnable_QueryCarModelConfig implements IItem.IWhich {

        @Override
        public int which() {
            return WHICH_QUERYCARMODELCONFIG;
        }

        @Override
        public void run() {
            // start to queryCarModel...
        	Utils.Log.d( "Item_CarModelConfig queryCarModel run, version:" + mGson_CarModelConfig.server_version );
            // The task itself is passed as both the request and the callback, so the result comes
            // back through handleResponseJson or handleResposneError, and the parameters come from
            // listParams.
            mConnProxy.queryCarModelConfig(WhichRunnable_QueryCarModelConfig.this, Item_CarModelConfig.this, true);
        }

        @Override
        public void handleResponseJson(IItem.IWhich which, String resultJson) {

        	Utils.Log.d( "Item_CarModelConfig handleResponseJson json:" + resultJson );

            // only accept a config newer than the current one
        	Type type = new TypeToken<Gson_CarModelConfig>(){}.getType();
        	final Gson_CarModelConfig gson = Gson_S.fromJson(resultJson, type);
        	// Example: held version 3 and a server reply of 3 only logs "same version", while 4 is
        	// saved and announced; a reply that fails to parse is ignored as well.
        	if( gson != null && gson.server_version > mGson_CarModelConfig.server_version ){
        		// Saved from the callback thread, before the in-memory field changes on mHandler.
        		mConfig.upgradeCarModelConfig( gson );
        		
        		// notify to user
        		mHandler.post(new Runnable() {
                    @Override public void run() {
                    	//notify to subscriber
                    	mGson_CarModelConfig = gson;
                        for (IItem.Item_Observer obs : mObservers) {
                        	((Item_CarModelConfigObserver)obs).onUpgraded();
                        }
                    }
                });

        	}
        	else{
        		Utils.Log.d( "Item_CarModelConfig handleResponseJson same version !!!" );
        	}
        	
        }

        @Override
        public void handleResposneError(IItem.IWhich which, final AppConstants.ErrorNO errNo) {
            mHandler.post(new Runnable() {
                @Override public void run() {
                    for (final IItem.Item_Observer obs : mObservers) {
                        obs.onItemError(Item_CarModelConfig.this, errNo);
                    }
                }
            });
        }

        @Override
        public Map<String, String> listParams(IItem.IWhich which) {
        	Map<String, String> map = new HashMap<String, String>();
            // Sends the held version so the server can decide whether a newer config exists.
            map.put("client_version", String.valueOf(mGson_CarModelConfig.server_version));
            return map;
        }
    	
        
    }
}
