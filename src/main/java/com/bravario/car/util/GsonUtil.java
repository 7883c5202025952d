/*
 * Passes JSON text and a Type to Gson_S, and objects back to it, adding only a generic cast on the
 * parse side.
 */
package com.bravario.car.util;

import com.bravario.car.model.item.gson.Gson_S;

import java.lang.reflect.Type;

/**
 * Typed front for Gson_S, which holds the shared Gson instance: a parse or serialise error is
 * logged and gives null, so callers must check the result.
 */
public class GsonUtil {

    /**
     * The result is cast to whatever the caller assigns it to, so the Type must describe that
     * class, e.g. new TypeToken<UserBean>(){}.getType() for a UserBean.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Type type) {
        // A wrong Type does not fail here; the ClassCastException appears at the caller's
        // assignment.
        return (T) Gson_S.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return Gson_S.toJson(object);
    }
}
