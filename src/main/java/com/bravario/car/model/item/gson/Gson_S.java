/*
 * Shares one Gson instance across the app and wraps parsing and serialization so that failures are
 * logged and come back as null instead of as exceptions.
 */
package com.bravario.car.model.item.gson;

import com.bravario.car.util.Utils;
import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * <p/>
 * gson的封装类, 解析或序列化出错时打印日志并返回null
 */
public class Gson_S {

    static Gson sGson = new Gson();

    public static final Gson gson() {
        return sGson;
    }

    /**
     * Callers must check for null: any exception while parsing is logged together with the input
     * JSON, and null is returned.
     */
    public static <T> T fromJson(String json, Type t) {
        T o = null;

        try {
            o = sGson.fromJson(json, t);
        } catch (Exception e) {
            Utils.Log.e("Gson_S fromJson met an error json:" + json);
        }

        return o;
    }

    public static String toJson(Object object) {
        String json = null;

        try {
            json = sGson.toJson(object);
        } catch (Exception e) {
            Utils.Log.e("Gson_S toJson met an error object:" + object);
        }

        return json;
    }
}
