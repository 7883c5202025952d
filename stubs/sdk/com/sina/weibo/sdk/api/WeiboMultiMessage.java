/*
 * A plain stand-in for the Weibo SDK so the app runs on this host.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public TextObject textObject;
}
