/*
 * A plain stand-in for the FMAgent (fraudmetrix device fingerprint) SDK so the app runs on this host.
 */
package cn.fraudmetrix.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

public class FMAgent {

	private static Context sContext;

	/** production picks the live or the test fraud service; neither is reachable here. */
	public static void init(Context context, boolean production) {
		sContext = context.getApplicationContext();
	}

	/**
	 * Returns the black box: this device's fingerprint at the moment of the event, which the app
	 * hands to its own server. Here it is the device's maker, model and Android id with the time,
	 * Base64-encoded.
	 */
	public static String onEvent() {
		String androidId = Settings.Secure.getString(sContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String print = Build.MANUFACTURER + ";" + Build.MODEL + ";" + androidId + ";"
				+ System.currentTimeMillis();
		return Base64.encodeToString(print.getBytes(), Base64.NO_WRAP);
	}
}
