/*
 * A plain stand-in for the JPush SDK so the app runs on this host. There is no push server here: no
 * message arrives on its own, and a test delivers one by broadcasting ACTION_MESSAGE_RECEIVED or
 * ACTION_NOTIFICATION_OPENED with the EXTRA_* keys below, as the push service would.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";
	public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

	/** The aliases the app set, in order ("" when it cleared its alias). */
	public static final List<String> ALIASES = new ArrayList<String>();

	/**
	 * Ignored here; JPush toggles its debug logging.
	 */
	public static void setDebugMode(boolean debug) {
	}

	/**
	 * Empty here; JPush's init starts its push service.
	 */
	public static void init(Context context) {
	}

	/**
	 * Accepts the alias and tags (tags null leaves them as they are) and reports success to the
	 * callback later on the main looper, as the service answers after its round trip.
	 */
	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		ALIASES.add(alias);
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Always 0 here; JPush reports a nonzero code on failure.
				callback.gotResult(0, alias, tags);
			}
		});
	}

	/** Session statistics for the push console; there is no console here. */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
