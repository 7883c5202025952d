/*
 * A plain stand-in for the WeChat SDK so the app runs on this host.
 */
package com.tencent.mm.sdk.modelbase;

/** A request the app sends to WeChat; transaction ties it to WeChat's answer. */
public abstract class BaseReq {

	public String transaction;
}
