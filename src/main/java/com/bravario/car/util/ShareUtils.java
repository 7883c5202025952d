/*
 * Builds share intents for two routes: an ACTION_SEND text limited to one app package, and an
 * ACTION_SENDTO smsto: intent for the SMS app. A missing app surfaces as
 * ActivityNotFoundException, which is logged in both cases.
 */
package com.bravario.car.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.bravario.car.model.bean.SendInviteBean;

/**
 * Shares an invitation through the apps on the phone, with plain Android intents.
 */
public class ShareUtils {

    private static final String TAG = "ShareUtils";

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * Hands the title, text and link to WeChat's share screen, which sends them to a chat (flag
     * 0, as the callers pass; a plain intent cannot post to moments). The picture is not
     * attached. Returns false when WeChat cannot take the share.
     */
    public static boolean shareViaWechat(Activity activity, String title, String content,
                                         String photoUrl, String shareUrl, int flag) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The package limits the intent to that one app; when it is not installed, startActivity
        // throws and the method reports false.
        intent.setPackage(WECHAT_PACKAGE);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // String concatenation turns a null content or link into the text "null".
        intent.putExtra(Intent.EXTRA_TEXT, content + " " + shareUrl);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.w(TAG, "shareViaWechat met an error:" + e);
            return false;
        }
        return true;
    }

    /**
     * Opens the SMS app with the invitation text and link filled in. The result comes back to
     * the activity's onActivityResult under requestCode.
     */
    public static void shareViaSMS(Activity activity, SendInviteBean invite, int requestCode) {
        // smsto: with no number leaves the choice of recipients to the user.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", invite.content + " " + invite.share_url);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            LogUtil.w(TAG, "shareViaSMS met an error:" + e);
        }
    }
}
