/*
 * Declares time-split rental cities and stores: getCityAndStore loads them for a user. Stores are
 * then read per city or by id, cities by name, and store opening and closing times as hour and
 * minute ints.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.StoreBean;
import com.bravario.car.model.bean.TimeSplitCityStoreBean;

import java.util.List;

/**
 * 分时租赁-查车-城市-门店， 跳转车列表
 * timesplit homepage data
 * search action
 *
 */
public interface TimeSplitCityAndStoreAction extends BaseAction{
    public void getCityAndStore(String userId, String token);
    /**
     * Looks up stores by name, city and id within a distance; maxKm is passed as a String.
     */
    public void getStoreInfo(String storeName, String city, String storeId, String maxKm);
    public TimeSplitCityStoreBean getTimeSplitCityStore();
    public List<StoreBean> getStores(String city);
    public StoreBean getStore(String storeId);
    public List<String> getCityStrs();
    public TimeSplitCityStoreBean.CityAndStore getCity(String cityStr);
    public int getStoreOpenHour();
    public int getStoreOpenMinute();
    public int getStoreCloseHour();
    public int getStoreCloseMinute();

    /** 查城市 门店*/
    public static final String OPERATION_GET_STORE_INFO = "TimeSplitCityAndStoreAction_getStoreInfo";
}
