/*
 * A plain stand-in for the AMap search SDK so the app runs on this host.
 */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

	private final String mCity;

	RegeocodeAddress(String city) {
		mCity = city;
	}

	/** The city the point lies in, or "" where the service knows none. */
	public String getCity() {
		return mCity;
	}
}
