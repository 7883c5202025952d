/*
 * A plain stand-in for the Umeng analytics SDK so the app runs on this host. There is no analytics
 * service here, so the sessions it would count go nowhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	/**
	 * Records nothing here; Umeng's agent starts a session.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
