/*
 * Started service that, on each start command, resumes an earlier login and loads the global and
 * car-model config not yet marked updated. It does this through the actions held by the
 * application's AppModel.
 */
package com.bravario.car.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bravario.car.BravarioApplication;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.action.ConfigAction;
import com.bravario.car.model.action.UserAction;
import com.bravario.car.util.LogUtil;

public class checkUserAndConfigService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered, so the service is used only through startService.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.d(checkUserAndConfigService.class.getSimpleName(), "onStartCommand");
		
		BravarioApplication application=(BravarioApplication) getApplication();
		AppModel appModel = application.getModel();
		
		UserAction userAction  = (UserAction) appModel.getAction(AppModel.ActionType.UserAction);
		// Logs in from the saved local status only when the user is logged off now but was logged
		// on before.
		if(!userAction.isLoggedOn() && userAction.wasLoggedOn())
		{
			LogUtil.d(checkUserAndConfigService.class.getSimpleName(), "wasLoggedOn, logining");
			userAction.loginFromLocalStatus("UserAction_login");
		}
		
		ConfigAction configAction = (ConfigAction) appModel.getAction(AppModel.ActionType.ConfigAction);
		// Each config is loaded only while not marked updated, so repeated starts after network
		// changes skip loads that already finished.
		if(!configAction.isGlobalConfigUpdated())
		{
			configAction.loadGlobalConfig();
		}
		if(!configAction.isCarModelConfigUpdated()){
			configAction.loadCarModel();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}



}
