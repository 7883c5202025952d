/*
 * A plain stand-in for the Weibo SDK so the app runs on this host. Weibo is not installed here, so
 * the API answers as on a phone without it: nothing registers, no request is handed over, and no
 * answer from Weibo ever arrives.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class WeiboShareSDK {

	/** The requests the app tried to hand to Weibo, in order. */
	public static final List<BaseRequest> SEND_REQUESTS = new ArrayList<BaseRequest>();

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return false;
			}

			@Override
			public boolean sendRequest(Activity activity, BaseRequest request) {
				SEND_REQUESTS.add(request);
				return false;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				return false;
			}
		};
	}

	private WeiboShareSDK() {
	}
}
