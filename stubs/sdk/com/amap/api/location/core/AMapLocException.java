/*
 * A plain stand-in for the AMap location SDK so the app runs on this host.
 */
package com.amap.api.location.core;

/**
 * The error state of a fix. The stand-in's fixes never fail, so the code is always 0 (no error).
 */
public class AMapLocException extends Exception {

	public int getErrorCode() {
		return 0;
	}
}
