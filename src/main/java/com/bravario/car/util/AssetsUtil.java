/*
 * Loads two bundled JSON asset files and parses each into a config bean through GsonUtil.
 * loadFromAssets opens the asset and readStream collects its bytes into a String. Any exception
 * along the way produces an empty string, and the getters then return null instead of parsing.
 */
package com.bravario.car.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.bravario.car.model.bean.CarModelConfigBean;
import com.bravario.car.model.bean.GlobalConfigBean;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

public class AssetsUtil {
    private static String readStream(InputStream is) {
        String ret = "";
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Reads one byte at a time until read returns -1. bo.toString() decodes the bytes with
            // the platform default charset.
            int i = is.read();
            while (i != -1) {
                bo.write(i);
                i = is.read();
            }
            ret = bo.toString();
        } catch (IOException e) {
            ret = "";
        }
        return ret;
    }

    private static String loadFromAssets(Context ctx, String file) {
        AssetManager am = ctx.getAssets();
        String ret = "";
        try {
            // If the asset is missing, open throws; the catch below swallows it and ret stays
            // empty.
            InputStream is = am.open(file);
            if (is != null) {
                ret = readStream(is);
            }
        } catch (Exception e) {
        }
        return ret;
    }

    public static GlobalConfigBean getGlobalConfig(Context ctx) {
        GlobalConfigBean appForceConfigBean = null;
        String jsonGlobalConfig = loadFromAssets(ctx, "default_global_config.json");
        // Empty content, whether from a missing, unreadable or empty asset, makes this return
        // null, so callers must handle null.
        if (!jsonGlobalConfig.isEmpty()) {
            // The anonymous TypeToken subclass captures the generic type that Gson needs for
            // deserializing.
            Type appForceConfigBeanType = new TypeToken<GlobalConfigBean>() {
            }.getType();
            appForceConfigBean = GsonUtil.fromJson(jsonGlobalConfig, appForceConfigBeanType);
        }
        return appForceConfigBean;
    }

    public static CarModelConfigBean getCarModel(Context ctx) {
        CarModelConfigBean carModelConfigBean = null;
        String jsonCarModel = loadFromAssets(ctx, "default_car_model_config.json");
        if (!jsonCarModel.isEmpty()) {
            Type carModelConfigBeanType = new TypeToken<CarModelConfigBean>() {
            }.getType();
            carModelConfigBean = GsonUtil.fromJson(jsonCarModel, carModelConfigBeanType);
        }
        return carModelConfigBean;
    }
}
