/*
 * On every broadcast it receives, starts checkUserAndConfigService when Utils.checkNetWork reports
 * a connection, so the login and config loads are retried once the network is back; otherwise it
 * only logs.
 */
package com.bravario.car.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravario.car.service.checkUserAndConfigService;
import com.bravario.car.util.LogUtil;
import com.bravario.car.util.Utils;

public class NetWorkChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if(Utils.checkNetWork(context)){
			LogUtil.d(NetWorkChangedReceiver.class.getSimpleName(), "onReceive network connected");
			Intent checkLoginIntent=new Intent(context, checkUserAndConfigService.class);
			context.startService(checkLoginIntent);
		}else{
			LogUtil.d(NetWorkChangedReceiver.class.getSimpleName(), "onReceive network disconnected");
		}
	}

}
