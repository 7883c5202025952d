/*
 * A plain stand-in for the AMap search SDK so the app runs on this host.
 */
package com.amap.api.services.core;

/**
 * One place: its id, position, name (toString), address (snippet), city, district and type.
 */
public class PoiItem {

	private final String mPoiId;
	private final LatLonPoint mPoint;
	private final String mTitle;
	private final String mSnippet;
	private final String mCityName;
	private final String mAdName;
	private final String mTypeDes;

	public PoiItem(String poiId, LatLonPoint point, String title, String snippet, String cityName,
			String adName, String typeDes) {
		mPoiId = poiId;
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
		mCityName = cityName;
		mAdName = adName;
		mTypeDes = typeDes;
	}

	public String getPoiId() {
		return mPoiId;
	}

	public LatLonPoint getLatLonPoint() {
		return mPoint;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public String getCityName() {
		return mCityName;
	}

	public String getAdName() {
		return mAdName;
	}

	/** Type path, e.g. "餐饮服务;中餐厅". */
	public String getTypeDes() {
		return mTypeDes;
	}

	@Override
	public String toString() {
		return mTitle;
	}
}
