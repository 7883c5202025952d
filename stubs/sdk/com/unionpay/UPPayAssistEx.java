/*
 * A plain stand-in for the UnionPay payment SDK (UPPay plugin) so the app runs on this host.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {

	/** The request code under which the pay screen answers the calling activity. */
	private static final int REQUEST_CODE_PAY = 10;

	/**
	 * Starts payActivity (the SDK's pay screen) for the transaction tn; it answers the caller's
	 * onActivityResult with request code 10 and "pay_result" "success", "fail" or "cancel".
	 */
	public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId,
			String sysProvider, String tn, String mode) {
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra("spId", spId);
		intent.putExtra("sysProvider", sysProvider);
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, REQUEST_CODE_PAY);
	}

	private UPPayAssistEx() {
	}
}
