/*
 * A plain stand-in for the AMap location SDK so the app runs on this host.
 */
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.core.AMapLocException;

/**
 * A fix with the city it lies in; its extras carry the full address under "desc".
 */
public class AMapLocation extends Location {

	private final String mCity;
	private final AMapLocException mException = new AMapLocException();

	AMapLocation(String provider, double latitude, double longitude, String city, String desc) {
		super(provider);
		setLatitude(latitude);
		setLongitude(longitude);
		setTime(System.currentTimeMillis());
		mCity = city;
		Bundle extras = new Bundle();
		extras.putString("desc", desc);
		setExtras(extras);
	}

	public String getCity() {
		return mCity;
	}

	public AMapLocException getAMapException() {
		return mException;
	}
}
