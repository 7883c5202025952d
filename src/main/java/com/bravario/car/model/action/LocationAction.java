/*
 * Declares city location: startLocation begins locating from a given city, and getLocation reads
 * the resulting bean afterwards.
 */
package com.bravario.car.model.action;

import com.bravario.car.model.bean.LocationBean;

/**
 * location model action
 *
 */
public interface LocationAction extends BaseAction{
    public void startLocation(String formCity);
    public LocationBean getLocation();
    /** 城市定位*/
    public static final String OPERATION_LOCATION = "LocationAction_location";
    /** 城市选择*/
    public static final String OPERATION_LOCATION_CITY_SELECT = "LocationAction_location_city_select";
}
