/*
 * A plain stand-in for the AMap search SDK so the app runs on this host. It knows the one city of
 * its built-in places.
 */
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.BuiltInPlaces;
import com.amap.api.services.core.PoiItem;

public class GeocodeSearch {

	/** A point this close to a built-in place lies in that place's city. */
	private static final double CITY_RADIUS = 30000;

	public GeocodeSearch(Context context) {
	}

	/** Names the city of the point: that of the nearest built-in place within CITY_RADIUS, else "". */
	public RegeocodeAddress getFromLocation(RegeocodeQuery query) {
		// Never fails here; the SDK queries its service and throws AMapException on failure.
		PoiItem nearest = null;
		double nearestDistance = 0;
		for (PoiItem place : BuiltInPlaces.PLACES) {
			double d = BuiltInPlaces.distance(query.getPoint(), place.getLatLonPoint());
			if (nearest == null || d < nearestDistance) {
				nearest = place;
				nearestDistance = d;
			}
		}
		return new RegeocodeAddress(nearestDistance <= CITY_RADIUS ? nearest.getCityName() : "");
	}
}
