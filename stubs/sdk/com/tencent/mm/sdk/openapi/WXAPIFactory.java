/*
 * A plain stand-in for the WeChat SDK so the app runs on this host. WeChat is not installed here, so
 * the API answers as on a phone without it: nothing registers, no request is handed over, and so no
 * payment or share ever completes.
 */
package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

	/** The app ids the app asked WeChat to register, in order. */
	public static final List<String> REGISTER_REQUESTS = new ArrayList<String>();

	/** The requests the app tried to hand to WeChat, in order. */
	public static final List<BaseReq> SEND_REQUESTS = new ArrayList<BaseReq>();

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				REGISTER_REQUESTS.add(appId);
				return false;
			}

			@Override
			public boolean isWXAppInstalled() {
				// Always false here; the SDK answers true when the WeChat app is on the phone.
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				SEND_REQUESTS.add(req);
				return false;
			}
		};
	}

	private WXAPIFactory() {
	}
}
