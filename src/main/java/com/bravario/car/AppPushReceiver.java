/*
 * Receives JPush broadcasts and dispatches them by action, handing received custom messages and
 * opened notifications, along with the context and intent, to the JPusher instance; registration
 * and notification-received actions match their own branches but do nothing further.
 */
package com.bravario.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.bravario.car.push.JPusher;
import com.bravario.car.util.Utils;

public class AppPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Utils.Log.d("AppPushReceiver onReceive intent action:" + intent.getAction());

		final String action = intent.getAction();
		// Putting the constant first in each comparison means a null action matches no branch
		// instead of throwing.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
			JPusher.getInstance(null).onMessageReceivedImpl(context, intent);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED	.equals(action)) {
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			JPusher.getInstance(null).onNotificationOpenedImpl(context, intent);
		}
	}

}
