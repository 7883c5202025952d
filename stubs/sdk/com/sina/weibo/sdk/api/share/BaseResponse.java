/*
 * A plain stand-in for the Weibo SDK so the app runs on this host.
 */
package com.sina.weibo.sdk.api.share;

/** Weibo's answer to a request: errCode 0 sent, 1 cancelled, 2 failed. */
public abstract class BaseResponse {

	public int errCode;
	public String errMsg;
}
