/*
 * A plain stand-in for the Weibo SDK so the app runs on this host.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {

	/** Registers the app key with the Weibo app; false when Weibo is not there to take it. */
	boolean registerApp();

	/** Hands request to the Weibo app; false when it could not be handed over. */
	boolean sendRequest(Activity activity, BaseRequest request);

	/** Passes Weibo's answer in intent to handler; false when intent holds none. */
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
