/*
 * A plain stand-in for the AMap search SDK so the app runs on this host.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * The point to name. radius and latLonType shape the nearby roads and places of a full answer;
 * the stand-in answers the city alone, so it keeps only the point.
 */
public class RegeocodeQuery {

	private final LatLonPoint mPoint;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		mPoint = point;
	}

	public LatLonPoint getPoint() {
		return mPoint;
	}
}
