/*
 * Fetches two configuration snapshots from the rental backend, a global one and a car brand/model
 * one, and answers lookups against them. Each load posts the snapshot's current server_version as
 * client_version, and a parsed reply replaces the snapshot only when its version is higher. The
 * listener then gets an operation tag on success, or code 3 when the connection fails and 4 when
 * the reply doesn't parse. All lookups read whichever global snapshot is current at call time, so
 * they change as soon as a load adopts a newer one. Lists that are null in the snapshot give empty
 * lists, null or 0 rather than errors.
 */
package com.bravario.car.model.action.impl;

import android.text.TextUtils;

import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CarModelConfigBean;
import com.bravario.car.model.bean.GlobalConfigBean;
import com.bravario.car.model.bean.GlobalConfigBean.Category;
import com.bravario.car.model.bean.GlobalConfigBean.City;
import com.bravario.car.model.bean.GlobalConfigBean.Location;
import com.bravario.car.model.bean.StoreBean;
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

/**
 * 全局配置动作实现
 */
public class ConfigActionImpl implements ConfigAction {
    private static final String TAG = "ConfigActionImpl";

    private ActionListener mActionListener;
    private HttpConnection mConn;

    /**
     * Current global snapshot. A load or setGlobalConfig swaps in a whole new object, so a
     * reference obtained earlier from a getter keeps showing the old data.
     */
    private GlobalConfigBean mGlobalConfig;
    private CarModelConfigBean mCarModel;
    
    /**
     * Set to true by any reply that parses, even one whose version isn't newer, so these flags
     * mean "a reply arrived", not "the content changed"; nothing resets them.
     */
    private boolean isGlobalConfigUpdated;
    private boolean isCarModelConfigUpdated;

    public ConfigActionImpl(HttpConnection conn, ActionListener actionListener) {
        mConn = conn;
        mActionListener = actionListener;
        mGlobalConfig = new GlobalConfigBean();
        // Starting at version 0 means any reply with a positive server_version replaces the empty
        // placeholder on the first load.
        mGlobalConfig.server_version = 0;
        mCarModel = new CarModelConfigBean();
        mCarModel.server_version = 0;
        isGlobalConfigUpdated = false;
        isCarModelConfigUpdated = false;
    }

    public GlobalConfigBean getGlobalConfig() {
        return mGlobalConfig;
    }

    /**
     * The version of the bean given here becomes the client_version sent by the next
     * loadGlobalConfig.
     */
    public void setGlobalConfig(GlobalConfigBean globalConfig) {
    	this.mGlobalConfig = globalConfig;
    }

    public CarModelConfigBean getCarModel() {
        return mCarModel;
    }

    public void setCarModel(CarModelConfigBean CarModel) {
    	this.mCarModel = CarModel;
    }

    @Override
    public void loadGlobalConfig() {
        HashMap<String, String> params = new HashMap<String, String>();

        // The server compares this with its own version; after a successful load it carries the
        // adopted snapshot's version.
        params.put("client_version", String.valueOf(this.mGlobalConfig.server_version));
        LogUtil.d(TAG, "loadGlobalConfig params:" + params.toString());
        
        // The callback runs later, so mGlobalConfig is read at reply time, not at request time.
        this.mConn.post("https://www.rental.example/rental/Configuration/general", params, new ConnListener() {
            @Override
            public void onSuccess(String response) {
                LogUtil.d(TAG, "loadGlobalConfig response:" + response);
                Type type = new TypeToken<GlobalConfigBean>() {
                }.getType();
                GlobalConfigBean globalConfig = GsonUtil.fromJson(response, type);
                if (globalConfig != null) {
                    isGlobalConfigUpdated = true;
                    // With a local version 3, a reply of 5 replaces the snapshot, while a reply of
                    // 3 keeps it; both still report success.
                    if (globalConfig.server_version > mGlobalConfig.server_version) {
                        // Runs only on the bean about to be adopted, before any lookup can see it.
                        globalConfig.handlePictureUrl();
                        mGlobalConfig = globalConfig;
                    }
                    if (mActionListener != null) {
                        mActionListener.onSuccess("global_config_load");
                    }
                } else {
                    // A null parse result is reported as code 4 with an empty reason.
                    if (mActionListener != null) {
                        mActionListener.onFailure("global_config_load", 4, "");
                    }
                }
            }

            @Override
            public void onFailure() {
                // Code 3 marks the connection's own failure, as opposed to 4 for an unreadable
                // reply.
                if (mActionListener != null) {
                    mActionListener.onFailure("global_config_load", 3, "");
                }
            }
        });
    }

    @Override
    public void loadCarModel() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Same version handshake as loadGlobalConfig, but against the brand/model snapshot.
        params.put("client_version", String.valueOf(mCarModel.server_version));
        LogUtil.d(TAG, "loadCarModel params:" + params.toString());

        this.mConn.post("https://www.rental.example/rental/Configuration/brandlist", params, new ConnListener() {
            @Override
            public void onSuccess(String response) {
                LogUtil.d(TAG, "loadCarModel response:" + response);
                Type type = new TypeToken<CarModelConfigBean>() {
                }.getType();
                CarModelConfigBean carModel = GsonUtil.fromJson(response, type);
                if (carModel != null) {
                	isCarModelConfigUpdated = true;
                    // No picture-URL step here; the newer bean is adopted exactly as parsed.
                    if (carModel.server_version > mCarModel.server_version) {
                        mCarModel = carModel;
                    }
                    if (mActionListener != null) {
                        mActionListener.onSuccess("car_model_load");
                    }
                } else {
                    if (mActionListener != null) {
                        mActionListener.onFailure("car_model_load", 4, "");
                    }
                }
            }

            @Override
            public void onFailure() {
                if (mActionListener != null) {
                    mActionListener.onFailure("car_model_load", 3, "");
                }
            }
        });
    }

    /**
     * Does nothing; the listener given to the constructor is the only one notified, and detach
     * cannot remove it.
     */
    @Override
    public void attach(ActionListener actionListener) {
    }

    @Override
    public void detach(ActionListener actionListener) {
    }

    /**
     * Names come out in city_list order, so the name at index i belongs to cityAt(i).
     */
    @Override
    public List<String> getAllCities() {
        List<String> list = new ArrayList<String>();
        if (mGlobalConfig.city_list != null) {
            for (GlobalConfigBean.City city : mGlobalConfig.city_list) {
                list.add(city.city);
            }
        }

        return list;
    }

    @Override
    public City cityAt(int position) {
    	City city = null;
    	
        // A position at or beyond the list size, or a null list, gives null.
        if (mGlobalConfig.city_list != null && mGlobalConfig.city_list.size() > position) {
        	city = mGlobalConfig.city_list.get(position);
        }

        return city;
    }

    /**
     * Names are in location_list order, matching locationAt positions for the same city.
     */
    @Override
    public List<String> allLocationsInCity(City city) {
        List<String> list = new ArrayList<String>();
        if (city != null && city.location_list != null) {
            for (Location location : city.location_list) {
                list.add(location.location);
            }
        }

        return list;
    }

    @Override
    public Location locationAt(int position, City city) {
    	Location location = null;

        // Returns null for a null city, a null list or a position past the end.
        if (city != null && city.location_list != null && position < city.location_list.size()) {
        	location = city.location_list.get(position);
        }

        return location;
    }

    /**
     * Returns the first city whose name matches exactly, case-sensitive; a null or empty name
     * gives null.
     */
    @Override
    public City findCity(String cityName) {
        if (!TextUtils.isEmpty(cityName) && mGlobalConfig.city_list != null) {
            for (City city : mGlobalConfig.city_list) {
                if (cityName.equals(city.city)) {
                    return city;
                }
            }
        }

        return null;
    }

    @Override
    public Location findLocation(String locationName, City city) {
        if (!TextUtils.isEmpty(locationName) && city != null && city.location_list != null) {
            for (Location location : city.location_list) {
                if (locationName.equals(location.location)) {
                    return location;
                }
            }
        }

        return null;
    }

    /**
     * Every city with the given name contributes its stores, so two cities sharing a name have
     * their stores merged.
     */
    @Override
    public List<StoreBean> getStores(String cityName) {
        List<StoreBean> stores = new ArrayList<StoreBean>();

        if (!TextUtils.isEmpty(cityName) && mGlobalConfig.city_list != null) {
            for (City city : mGlobalConfig.city_list) {
                if (cityName.equals(city.city)) {
                    stores.addAll(city.store_list);
                }
            }
        }

        return stores;
    }

    @Override
    public List<StoreBean> getAirportStores(String cityName) {
        List<StoreBean> stores = new ArrayList<StoreBean>();

        if (!TextUtils.isEmpty(cityName) && mGlobalConfig.city_list != null) {
            for (City city : mGlobalConfig.city_list) {
                if (cityName.equals(city.city)) {
                    for (StoreBean store : city.store_list) {
                        // the third binary digit of the store type marks an airport store
                        int storeInt = Utils.stringToInt(store.getStore_type(), 0);
                        // toBinaryString drops leading zeros, so the digit is counted from the
                        // lowest bit: "4" gives "100" and "12" gives "1100" and both are kept,
                        // and values below 4 never have three digits.
                        String str = Integer.toBinaryString(storeInt);
                        // A length above 2 means the value is at least 4; a type that converts to
                        // 0 gives "0" and is skipped.
                        if (str.length() > 2) {
                            // Takes the third character from the right: "6" gives "110" and is
                            // kept, while "11" gives "1011", whose character is "0", so it is
                            // dropped.
                            String str2 = str.substring(str.length() - 3, str.length() - 2);
                            if ("1".equals(str2)) {
                                stores.add(store);
                            }
                        }
                    }
                }
            }
        }

        return stores;
    }

    /**
     * Keeps the categories whose area_type is exactly "2", in list order.
     */
    @Override
    public List<Category> getAreaType1Data() {
        List<Category> mlist = new ArrayList<Category>();

        if (mGlobalConfig.category_list != null) {
            for (Category category : mGlobalConfig.category_list) {
                if ("2".equals(category.area_type)) {
                    mlist.add(category);
                }
            }
        }

        return mlist;
    }

    /**
     * open_from must be exactly five characters like "08:30", giving hour 8; any other length or
     * null gives 0.
     */
    @Override
    public int getStoreOpenHour() {
        String hourStr = "0";

        if (mGlobalConfig.open_from != null && mGlobalConfig.open_from.length() == 5) {
            hourStr = mGlobalConfig.open_from.substring(0, 2);
        }

        return Utils.stringToInt(hourStr, 0);
    }

    @Override
    public int getStoreOpenMinute() {
        // Characters 3 and 4 are the minutes, so "08:30" gives 30 and "8:30" gives 0.
        String minuteStr = "0";

        if (mGlobalConfig.open_from != null && mGlobalConfig.open_from.length() == 5) {
            minuteStr = mGlobalConfig.open_from.substring(3, 5);
        }

        return Utils.stringToInt(minuteStr, 0);
    }

    /**
     * Same five-character rule applied to open_to, e.g. "21:00" gives 21.
     */
    @Override
    public int getStoreCloseHour() {
        String hourStr = "0";

        if (mGlobalConfig.open_to != null && mGlobalConfig.open_to.length() == 5) {
            hourStr = mGlobalConfig.open_to.substring(0, 2);
        }

        return Utils.stringToInt(hourStr, 0);
    }

    @Override
    public int getStoreCloseMinute() {
        // Minutes of open_to; a null or wrongly sized value yields 0.
        String minuteStr = "0";

        if (mGlobalConfig.open_to != null && mGlobalConfig.open_to.length() == 5) {
            minuteStr = mGlobalConfig.open_to.substring(3, 5);
        }

        return Utils.stringToInt(minuteStr, 0);
    }

    /**
     * True only for the exact string "1"; null or any other value means false.
     */
    @Override
    public boolean showTip() {
        return "1".equals(mGlobalConfig.tip_ind);
    }

    /**
     * Integer arithmetic truncates: a market price of 300 and a price of 200 give 100*100/300 =
     * 33, and a price above market gives a negative percent.
     */
    @Override
    public int calcPriceSavingPercent(int price, String brand, String model) {
        int marketPeice = mCarModel.getMarketPrice(brand, model);
        return ((marketPeice - price) * 100 / marketPeice);
    }

	/**
	 * Returns the same object as getGlobalConfig.
	 */
	@Override
	public GlobalConfigBean getmGlobalConfig() {
		return mGlobalConfig;
	}

	@Override
	public CarModelConfigBean getmCarModelConfig() {
		return mCarModel;
	}

    /**
     * True once any global reply has parsed since construction.
     */
    @Override
    public boolean isGlobalConfigUpdated() {
        return isGlobalConfigUpdated;
    }

    @Override
    public boolean isCarModelConfigUpdated() {
        return isCarModelConfigUpdated;
    }
}
