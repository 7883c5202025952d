/*
 * A plain stand-in for the AMap location SDK so the app runs on this host.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
