package com.bravario.car.model.action.proxy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravario.car.R;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.impl.ConfigActionImpl;
import com.bravario.car.model.action.listener.ActionListener;
import com.bravario.car.model.bean.CarModelConfigBean;
import com.bravario.car.model.bean.GlobalConfigBean;
import com.bravario.car.model.bean.StoreBean;
import com.bravario.car.model.conn.HttpConnection;
import com.bravario.car.util.AssetsUtil;
import com.bravario.car.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 作为对象“配置”ActionProxy
 * 
 * @see ConfigAction
 */
public class ConfigActionProxy implements ConfigAction, ActionListener {

    private Handler mWorker;
    private Handler mHandler;
    private Context mContext;

    private ConfigActionImpl mImpl;

    private List<ActionListener> listeners;

    public ConfigActionProxy(Handler worker, Handler handler, Context context,
            HttpConnection connection) {
        mWorker = worker;
        mHandler = handler;
        mContext = context;

        mImpl = new ConfigActionImpl(connection, this);

        listeners = new ArrayList<>();

        // Initial loading is posted to the worker rather than run in the constructor on the
        // caller's thread.
        mWorker.post(new Runnable_init());
    }

    @Override
    public void attach(ActionListener actionListener) {
        if (null != actionListener)
            listeners.add(actionListener);
    }

    @Override
    public void detach(ActionListener actionListener) {
        if (null != actionListener && listeners.contains(actionListener))
            listeners.remove(actionListener);
    }

    @Override
    public void loadGlobalConfig() {
        // This runs on the calling thread. Only the start-up load is posted to the worker.
        mImpl.loadGlobalConfig();
    }

    @Override
    public void loadCarModel() {
        mImpl.loadCarModel();
    }

    class Runnable_init implements Runnable {

        /**
         * The cached copy in SharedPreferences wins over the bundled asset, so a config is
         * available before any network reply. If both are null, nothing is set and only the
         * network load can supply one.
         */
        @Override
        public void run() {
            /* get global config from sharedpreferences or assets */
            GlobalConfigBean globalConfig = SharedPreferencesUtil.GlobalConfig
                    .getGlobalConfig(mContext);
            if (null == globalConfig)
                globalConfig = AssetsUtil.getGlobalConfig(mContext);

            if (null != globalConfig)
                mImpl.setGlobalConfig(globalConfig);

            /* load global config for update */
            loadGlobalConfig();

            /* get car model config from sharedpreferences or assets */
            CarModelConfigBean carModelConfig = SharedPreferencesUtil.CarModel
                    .getCarModel(mContext);
            if (null == carModelConfig)
                carModelConfig = AssetsUtil.getCarModel(mContext);
            // The car model follows the same order as the global config: cache, then asset, then
            // network update.
            if (null != carModelConfig)
                mImpl.setCarModel(carModelConfig);

            /* load car model config for update */
            loadCarModel();
        }

    }

    @Override
    public List<String> getAllCities() {
        return mImpl.getAllCities();
    }

    @Override
    public GlobalConfigBean.City cityAt(int index) {
        return mImpl.cityAt(index);
    }

    @Override
    public List<String> allLocationsInCity(GlobalConfigBean.City city) {
        return mImpl.allLocationsInCity(city);
    }

    @Override
    public GlobalConfigBean.Location locationAt(int index, GlobalConfigBean.City city) {
        return mImpl.locationAt(index, city);
    }

    @Override
    public GlobalConfigBean.City findCity(String name) {
        return mImpl.findCity(name);
    }

    @Override
    public GlobalConfigBean.Location findLocation(String name, GlobalConfigBean.City city) {
        return mImpl.findLocation(name, city);
    }

    @Override
    public List<StoreBean> getStores(String cityName) {
        return mImpl.getStores(cityName);
    }

    @Override
    public List<StoreBean> getAirportStores(String cityName) {
        return mImpl.getAirportStores(cityName);
    }

    @Override
    public List<GlobalConfigBean.Category> getAreaType1Data() {
        return mImpl.getAreaType1Data();
    }

    @Override
    public int getStoreOpenHour() {
        return mImpl.getStoreOpenHour();
    }

    @Override
    public int getStoreOpenMinute() {
        return mImpl.getStoreOpenMinute();
    }

    @Override
    public int getStoreCloseHour() {
        return mImpl.getStoreCloseHour();
    }

    @Override
    public int getStoreCloseMinute() {
        return mImpl.getStoreCloseMinute();
    }

    @Override
    public boolean showTip() {
        return mImpl.showTip();
    }

    @Override
    public int calcPriceSavingPercent(int price, String brand, String model) {
        return mImpl.calcPriceSavingPercent(price, brand, model);
    }

    @Override
    public GlobalConfigBean getmGlobalConfig() {
        return mImpl.getmGlobalConfig();
    }

    @Override
    public CarModelConfigBean getmCarModelConfig() {
        return mImpl.getmCarModelConfig();
    }

    @Override
    public boolean isGlobalConfigUpdated() {
        return mImpl.isGlobalConfigUpdated();
    }

    @Override
    public boolean isCarModelConfigUpdated() {
        return mImpl.isCarModelConfigUpdated();
    }

    @Override
    public void onSuccess(final String operation) {

        // The fresh config is persisted before listeners are notified, so the next start-up reads
        // the newest copy. Only these two operation names are saved; any other success is just
        // forwarded.
        if ("global_config_load".equals(operation))
            SharedPreferencesUtil.GlobalConfig.setGlobalConfig(mContext,
                    mImpl.getGlobalConfig());
        if ("car_model_load".equals(operation))
            SharedPreferencesUtil.CarModel.setCarModel(mContext,
                    mImpl.getCarModel());

        // Persisting happens on whichever thread reported success. Only the notification moves to
        // mHandler.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (ActionListener listener : listeners) {
                    if (null != listener)
                        listener.onSuccess(operation);
                }
            }
        });
    }

    @Override
    public void onFailure(final String operation, final int errCode,
            final String reason) {

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (ActionListener listener : listeners) {
                    if (null != listener) {
                        String rsn = reason;

                        // Codes 1 to 3 replace the reason with a local message. Code 4 keeps a
                        // non-empty reason. Other codes pass the reason through unchanged.
                        switch (errCode) {
                        case 1:
                            rsn = mContext.getString(R.string.msg_err_params);
                            break;
                        case 2:
                            rsn = mContext.getString(R.string.msg_err_network);
                            break;
                        case 3:
                            rsn = mContext.getString(R.string.msg_err_time_out);
                            break;
                        case 4:
                            if (TextUtils.isEmpty(rsn)) {
                                rsn = mContext
                                        .getString(R.string.msg_err_fail);
                            }
                            break;
                        }

                        listener.onFailure(operation, errCode, rsn);
                    }
                }
            }
        });
    }

}
