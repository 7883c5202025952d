/*
 * A plain stand-in for the WeChat SDK so the app runs on this host.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	/** Registers appId with the WeChat app; false when WeChat is not there to take it. */
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** Hands req to the WeChat app; false when it could not be handed over. */
	boolean sendReq(BaseReq req);
}
