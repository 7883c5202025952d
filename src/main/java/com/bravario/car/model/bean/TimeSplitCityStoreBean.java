/*
 * Time-share listing: opening hours, stores with cars, stores grouped by available city, and
 * discount info held in a static nested type.
 */
package com.bravario.car.model.bean;

import java.util.List;

public class TimeSplitCityStoreBean {
	public String open_from;
	public String open_to;
	public List<StoreBean> store_cars_list;
	public List<CityAndStore> avail_city_list;
	public TimeSplitDiscountActivityBean spec_info;//分时租车优惠信息
	public static class CityAndStore {
		public String city;
		public List<StoreBean> store_list;
	}
}
