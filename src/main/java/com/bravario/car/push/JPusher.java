/*
 * Wraps the JPush SDK as one shared instance that initializes the SDK, sets or clears the push
 * alias, and turns incoming pushes into local notifications or activity launches. Alias changes go
 * through a Handler message to JPushInterface.setAliasAndTags, whose result arrives in gotResult
 * and may re-queue the same message. Received messages and opened notifications read the user from
 * the application's AppModel. For a logged-on user, the push extras JSON is parsed into
 * Gson_PushExtras and passed to MainActivity as a bundle holding order_no and car_no.
 */
package com.bravario.car.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.bravario.car.BravarioApplication;
import com.bravario.car.R;
import com.bravario.car.model.AppModel;
import com.bravario.car.model.item.IItem;
import com.bravario.car.model.item.Item_User;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.ui.MainActivity;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Set;

public class JPusher implements TagAliasCallback {

    /**
     * Empty alias that unbindAlias sends to clear the binding.
     */
    private static final String ALIAS_NONE = "";

    private static final int MSG_SET_ALIAS = 1001;

    private static JPusher sInstance;

    private Context mAppContext;

    /**
     * The most recently requested alias. A retry reads it when it fires, so a later bind or unbind
     * replaces what an earlier retry would have sent.
     */
    private String mAlias;

    private Handler mHandler;

    private JPusher(Context appContext) {
        mAppContext = appContext;

        // The Handler binds to the Looper of the thread that creates the instance, so that thread
        // needs a Looper, and alias calls run on it.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_SET_ALIAS:
                        JPushInterface.setAliasAndTags(mAppContext, (String) msg.obj, null, JPusher.this);
                        break;
                    default:
                        break;
                }
            }
        };

        JPushInterface.setDebugMode(true);
        // The SDK is initialized once, when the shared instance is first created.
        JPushInterface.init(mAppContext);
    }

    /**
     * appContext is later cast to BravarioApplication, so the first caller must pass the application context.
     * Later arguments are ignored.
     */
    public synchronized static JPusher getInstance(Context appContext) {
        if (null == sInstance) {
            sInstance = new JPusher(appContext);
        }

        return sInstance;
    }

    /**
     * 将推送别名设置为给定的值
     */
    public void bindAlias(String alias) {
        mAlias = alias;

        // The alias is applied asynchronously, and the outcome is reported only through gotResult.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, mAlias));
    }

    /**
     * 清除推送别名
     */
    public void unbindAlias() {
        mAlias = ALIAS_NONE;

        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, mAlias));
    }

    /**
     * Code 0 logs success. For 6002 the current mAlias is re-sent after 60000 ms, and any other
     * code is only logged, with no retry.
     */
    @Override
    public void gotResult(int resultCode, String alias, Set<String> alices) {
        switch (resultCode) {
            case 0:
                Utils.Log.d("JPusher set alias success");
                break;
            case 6002:
                Utils.Log.e("JPusher failed to set alias. Try again after 60s.");
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, mAlias), 1000 * 60);
                break;
            default:
                Utils.Log.e("JPusher failed with errorCode:" + resultCode);
                break;
        }
    }

    /**
     * Shows a local notification for a received custom message, using the message text as content.
     * Tapping it opens MainActivity, which carries order and car numbers only when the user is
     * logged on.
     */
    public void onMessageReceivedImpl(Context context, Intent intent) {
        Utils.Log.d("JPusher onMessageReceivedImpl");
        Bundle bundle = intent.getExtras();
        String title = bundle.getString(JPushInterface.EXTRA_TITLE);
        Utils.Log.d("JPusher onMessageReceivedImpl title:" + title);
        String sContent = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        Utils.Log.d("JPusher onMessageReceivedImpl msg:" + sContent);
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        Utils.Log.d("JPusher onMessageReceivedImpl extras:" + extras);
        String type = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
        Utils.Log.d("JPusher onMessageReceivedIMpl type:" + type);
        String msgid = bundle.getString(JPushInterface.EXTRA_MSG_ID);
        Utils.Log.d("JPusher onMessageReceivedImpl msgid:" + msgid);


        BravarioApplication carApp = (BravarioApplication) mAppContext;
        AppModel model = carApp.getModel();
        Item_User userItem = (Item_User) model.getOrNewItem(IItem.ItemType.ITEM_USER);

        Intent mainIntent;
        // A logged-off user gets a plain MainActivity intent without order or car extras.
        if (userItem.isLoggedOn()) {
            mainIntent = generateNotificationClickIntent(context, extras);
        } else {
            Utils.Log.e("JPusher onMessageReceivedImpl but user has been logged off");
            mainIntent = new Intent(context, MainActivity.class);
        }



        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the newest push's order data wins.
        PendingIntent notify_Intent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notify = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle(context.getString(R.string.application_name))
                .setContentText(sContent)
                .setContentIntent(notify_Intent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        // The fixed notification id makes each new message replace the previous notification
        // instead of stacking.
        nm.notify(413, notify);
    }

    /**
     * Handles a tap on a notification shown by JPush by starting MainActivity directly. It adds
     * the extras bundle only when the user is logged on and the extras parse.
     */
    public void onNotificationOpenedImpl(Context context, Intent intent) {
        Utils.Log.d("JPusher onNotificationReceivedImpl");
        Bundle bundle = intent.getExtras();
        String title = bundle.getString(JPushInterface.EXTRA_TITLE);
        Utils.Log.d("JPusher onNotificationReceivedImpl title:" + title);
        String sContent = bundle.getString(JPushInterface.EXTRA_MESSAGE);
        Utils.Log.d("JPusher onNotificationReceivedImpl msg:" + sContent);
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        Utils.Log.d("JPusher onNotificationReceivedImpl extras:" + extras);
        String type = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
        Utils.Log.d("JPusher onNotificationReceivedImpl type:" + type);
        String msgid = bundle.getString(JPushInterface.EXTRA_MSG_ID);
        Utils.Log.d("JPusher onNotificationReceivedImpl msgid:" + msgid);

        Intent mainIntent = new Intent(mAppContext, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an activity.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BravarioApplication carApp = (BravarioApplication) mAppContext;
        AppModel model = carApp.getModel();
        Item_User userItem = (Item_User) model.getOrNewItem(IItem.ItemType.ITEM_USER);

        if (userItem.isLoggedOn()) {
            if (extras != null) {
                Utils.Log.d("JPusher onMessageReceivedImpl but user has been logged off");

                Type gsonType = new TypeToken<Gson_PushExtras>() {
                }.getType();
                // A parse failure returns null from Gson_S, and the activity then starts without
                // the bundle.
                Gson_PushExtras extra = (Gson_PushExtras) Gson_S.fromJson(extras, gsonType);

                if (extra != null) {
                    Bundle extraBundle = new Bundle();
                    extraBundle.putString("order_no", extra.order_no);
                    extraBundle.putString("car_no", extra.car_no);
                    mainIntent.putExtra("bundle_extra_activity", extraBundle);
                }
            }
        }


        mAppContext.startActivity(mainIntent);
    }

    public void onNotificationReceivedImpl(Context context, Intent intent) {

    }

    /**
     * Builds the MainActivity intent used for received messages; extras that are null or fail to
     * parse leave out the bundle_extra_activity entry.
     */
    private Intent generateNotificationClickIntent(Context context, String extras) {
        Intent intent = new Intent(context, MainActivity.class);
        if (extras != null) {
            Type type = new TypeToken<Gson_PushExtras>() {
            }.getType();
            Gson_PushExtras extra = (Gson_PushExtras) Gson_S.fromJson(extras, type);

            if (extra != null) {
                Bundle extraBundle = new Bundle();
                extraBundle.putString("order_no", extra.order_no);
                extraBundle.putString("car_no", extra.car_no);
                intent.putExtra("bundle_extra_activity", extraBundle);
            }
        }
        return intent;
    }

    /**
     * Shape of the push extras JSON: only order_no and car_no are read, and Gson ignores any other
     * keys.
     */
    public static class Gson_PushExtras {
        public String order_no;
        public String car_no;

        @Override
        public String toString() {
            return "{ order_no:" + order_no + ", car_no:" + car_no + " }";
        }
    }
}
