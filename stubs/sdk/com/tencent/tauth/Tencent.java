/*
 * A plain stand-in for the Tencent (QQ) SDK so the app runs on this host. QQ is not installed here,
 * so a share fails as on a phone without it.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Tencent {

	/** The parameters of each share the app asked QQ for, in order. */
	public static final List<Bundle> SHARE_REQUESTS = new ArrayList<Bundle>();

	/** The SDK's code for a failure it cannot name more closely. */
	private static final int ERROR_UNKNOWN = -6;

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** Reports to listener that there is no QQ to share through. */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		SHARE_REQUESTS.add(params);
		listener.onError(new UiError(ERROR_UNKNOWN, "QQ is not installed",
				"no QQ client to share " + params.getString("targetUrl")));
	}

	/** Passes on the result of a QQ screen; none is ever started here. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
