/*
 * A plain stand-in for the Weibo SDK so the app runs on this host.
 */
package com.sina.weibo.sdk.api.share;

/** A request the app sends to Weibo; transaction ties it to Weibo's answer. */
public abstract class BaseRequest {

	public String transaction;
}
