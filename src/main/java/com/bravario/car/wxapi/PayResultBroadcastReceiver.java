/*
 * Relays payment results from "com.expay.result" broadcasts to a listener: constructing it
 * registers the receiver on the given activity, and each matching broadcast passes its result code
 * and text to that listener.
 */
package com.bravario.car.wxapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PayResultBroadcastReceiver extends BroadcastReceiver {

	public interface OnPayResultListener {
		void onPayResult(int resultCode, String extraData);
	}

	private Activity mActivity;
	private OnPayResultListener listener;

	public PayResultBroadcastReceiver(Activity activity,
			OnPayResultListener listener) {
		mActivity = activity;
		IntentFilter filter = new IntentFilter("com.expay.result");
		mActivity.registerReceiver(PayResultBroadcastReceiver.this, filter);
		
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// With a null listener the broadcast is ignored.
		if (listener != null) {
			// A missing result_code extra yields -1.
			int resultCode = intent.getIntExtra("result_code",
					-1);
			String extraData = intent.getStringExtra("result_str");
			listener.onPayResult(resultCode, extraData);
		}
	}

}
