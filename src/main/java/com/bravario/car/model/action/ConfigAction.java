/*
 * Declares global configuration: loadGlobalConfig and loadCarModel fetch two config beans
 * remotely. Lookups then read cities, locations, area categories, stores and store hours. The two
 * updated flags report, one per bean, whether each has been updated.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.CarModelConfigBean;
import com.bravario.car.model.bean.GlobalConfigBean;
import com.bravario.car.model.bean.StoreBean;

import java.util.List;

/**
 * 全局配置，接口
 * global config load job
 *
 */
public interface ConfigAction extends BaseAction{
    /** 远程加载 全局配置*/
    public void loadGlobalConfig();
    /** 远程加载 车型 配置*/
    public void loadCarModel();

    /** 远程数据更新，调用view.update()*/
    GlobalConfigBean getmGlobalConfig();
    /** 远程数据更新，调用view.update()*/
    CarModelConfigBean getmCarModelConfig();

    public boolean isGlobalConfigUpdated();
    public boolean isCarModelConfigUpdated();
    /** 按位置返回城市 */
    GlobalConfigBean.City cityAt(int position);
    /** 按位置返回城市中的地点*/
    GlobalConfigBean.Location locationAt(int position, GlobalConfigBean.City city);
    /**
     * Finds by code, where cityAt and locationAt find by position; each location lookup takes the
     * city it searches within.
     */
    GlobalConfigBean.City findCity(String cityCode);
    GlobalConfigBean.Location findLocation(String locCode, GlobalConfigBean.City city);
    List<String> allLocationsInCity(GlobalConfigBean.City city);

    List<GlobalConfigBean.Category> getAreaType1Data();
    List<String> getAllCities();
    /** 门店列表-自助取还车*/
    List<StoreBean> getStores(String cityCode);
    /** 门店列表-机场*/
    List<StoreBean> getAirportStores(String cityCode);

    /**
     * Store hours come as four separate ints, an hour and a minute for opening and for closing, so
     * callers rebuild the times from them.
     */
    public int getStoreOpenHour();
    public int getStoreOpenMinute();
    public int getStoreCloseHour();
    public int getStoreCloseMinute();

    public boolean showTip();

    /** 远程加载 全局配置*/
    public static final String OPERATION_GLOBAL_CONFIG_LOAD = "global_config_load";
    /** 远程加载 车型 配置*/
    public static final String OPERATION_CAR_MODEL_LOAD = "car_model_load";
    /** 区域类型 */
    public static final String AREA_TYPE_PARKING = "0";
    /**
     * Area type codes are the strings "0" to "3", not ints, so compare them with equals.
     */
    public static final String AREA_TYPE_DELEGATE_DRIVE = "1";
    public static final String AREA_TYPE_SELF_DRIVE = "2";
    public static final String AREA_TYPE_TIME_SPLIT = "3";

    /**
     * Returns an int percent from one price, a model code and a city code; no second price is
     * passed.
     */
    int calcPriceSavingPercent(int price1, String model1, String cityCode);
}
