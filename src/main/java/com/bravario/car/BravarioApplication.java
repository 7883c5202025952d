/*
 * Application subclass that, in onCreate, builds the shared AppModel, records the device ID in
 * Utils.IMEI and caches the display size in pixels. It then uses the environment string to set the
 * log level, the crash handler, the FMAgent flag and the image loader setup. Other code reaches
 * the model and the screen size through the getters, which return null and 0 until onCreate has
 * run.
 */
package com.bravario.car;

import android.app.Application;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.fraudmetrix.android.FMAgent;

import com.bravario.car.model.AppModel;
import com.bravario.car.push.JPusher;
import com.bravario.car.util.CrashHandler;
import com.bravario.car.util.ImageLoaderUtil;
import com.bravario.car.util.LogUtil;
import com.bravario.car.util.Utils;

public class BravarioApplication extends Application {

    private AppModel mModel;

    private String environment;

    /**
     * 屏幕的宽度
     */
    private int mScreenWidth;
    /**
     * 屏幕的高度
     */
    private int mScreenHeight;

    @Override
    public void onCreate() {
        super.onCreate();
        mModel = new AppModel(this);
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        Utils.IMEI.setIMEI(tm.getDeviceId());

        // The size is read once, so the cached width and height are not updated after a later
        // rotation.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        // This single string selects which of the three log-level branches below runs.
        environment = "production";
        if (environment.equals("production")) {// 正式
            LogUtil.setLogLevel(4);
            CrashHandler crashHandler = CrashHandler.getInstance();
            // 注册crashHandler
            crashHandler.init(getApplicationContext());
        } else if (environment.equals("beta")) {// 测试
            LogUtil.setLogLevel(3);
        } else {
            LogUtil.setLogLevel(0);
        }

        // The second argument is true only when the environment is "production".
        FMAgent.init(this, environment.equals("production"));
        // The image loader receives the same environment string, so it can match this
        // configuration.
        ImageLoaderUtil.getInstance().init(this, environment);
        // The push receiver asks for JPusher without a context, so it is made here with this one.
        JPusher.getInstance(this);

        LogUtil.d("BravarioApplication", "environment: " + environment);
        LogUtil.d("BravarioApplication", "width: " + mScreenWidth + "height:" + mScreenHeight);
    }

    public AppModel getModel() {
        return mModel;
    }

    /**
     * 返回 屏幕的宽度
     * 
     * @return 像素
     */
    public int getScreenWidth() {
        return mScreenWidth;
    }

    /**
     * 返回 屏幕的高度
     * 
     * @return 像素
     */
    public int getScreenHeight() {
        return mScreenHeight;
    }
}
