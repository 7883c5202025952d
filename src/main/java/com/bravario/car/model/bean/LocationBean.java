/*
 * Carries a location whose fields default to preset coordinates and a city.
 */
package com.bravario.car.model.bean;

public class LocationBean {

    public double latitude = 22.534592;// 纬度
    public double longitude = 113.949614;// 经度
    public String city = "深圳";

}
