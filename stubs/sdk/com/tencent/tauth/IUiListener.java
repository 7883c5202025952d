/*
 * A plain stand-in for the Tencent (QQ) SDK so the app runs on this host.
 */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
