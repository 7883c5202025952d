/*
 * Holds two configuration objects, a global config and a car model config, each parsed from JSON
 * kept in its own private SharedPreferences file. When nothing is stored yet, the JSON is seeded
 * from a default file in the app's assets and written back to preferences. loadConfigs fills the
 * public fields, which stay null until it runs. The upgrade methods persist a new object as JSON
 * and then replace the matching field, so a later load reads the same value back.
 */
package com.bravario.car.model.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.bravario.car.AppConstants;
import com.bravario.car.model.item.gson.Gson_CarModelConfig;
import com.bravario.car.model.item.gson.Gson_GlobalConfig;
import com.bravario.car.model.item.gson.Gson_S;
import com.bravario.car.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

public class AppConfig implements AppConstants {

    private Context mContext;
    public Gson_GlobalConfig mGson_GlobalConfig;
    public Gson_CarModelConfig mGson_CarModelConfig;

    public AppConfig(Context context) {
        mContext = context;
    }

    /**
     * Copies the stream one byte at a time until read returns -1, then decodes the bytes with the
     * platform default charset. If an IOException occurs, the partial data is dropped and an empty
     * string is returned.
     */
    private String readStream(InputStream is) {
        String str_json = "";
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int i = is.read();
            while (i != -1) {
                bo.write(i);
                i = is.read();
            }
            str_json = bo.toString();
        } catch (IOException ignore) {
        }
        return str_json;
    }

    /**
     * Returns an empty string if the asset cannot be opened or read, and callers treat an empty
     * string as no JSON available.
     */
    public String loadJsonFromAssets(String path) {
        AssetManager am = mContext.getAssets();
        String str_json = "";
        try {
            str_json = readStream(am.open(path));
        } catch (Exception ignore) {
        }

        return str_json;
    }

    private Gson_GlobalConfig loadGlobalConfig() {
        Gson_GlobalConfig gson_GlobalConfig = null;

        // This file name and key must match the ones in saveGlobalConfig, or saved upgrades would
        // never be read back.
        SharedPreferences sp = mContext.getSharedPreferences("globalconfig_sp", Context.MODE_PRIVATE);
        String gc_json = sp.getString("sp_globalconfig", "");
        Utils.Log.d("AppConfig loadConfigs gc_json:" + gc_json);
        // Once a value has been stored, this asset fallback no longer runs, so an upgraded config
        // takes precedence over the bundled default.
        if (gc_json.equals("")) {
            gc_json = loadJsonFromAssets("default_global_config.json");
            Utils.Log.d("AppConfig loadConfig from assets gc_json:" + gc_json);
            if (!gc_json.equals("")) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("sp_globalconfig", gc_json);
                editor.commit();
            }
        }
        // If both preferences and assets yield nothing, the method returns null rather than an
        // empty config.
        if (!gc_json.equals("")) {
            java.lang.reflect.Type type = new TypeToken<Gson_GlobalConfig>() {
            }.getType();
            gson_GlobalConfig = (Gson_GlobalConfig) Gson_S.fromJson(gc_json, type);
        }

        return gson_GlobalConfig;
    }

    private Gson_CarModelConfig loadCarModelConfig() {
        Gson_CarModelConfig gson_CarModelConfig = null;

        SharedPreferences sp = mContext.getSharedPreferences("carmodelconfig_sp", Context.MODE_PRIVATE);
        String cmc_json = sp.getString("sp_carmodelconfig", "");
        Utils.Log.d("AppConfig loadConfigs cmc_json:" + cmc_json);
        // Uses the same fallback as the global config, with a separate preferences file and key.
        if (cmc_json.equals("")) {
            cmc_json = loadJsonFromAssets("default_car_model_config.json");
            Utils.Log.d("AppConfig loadConfig from assets cmc_json:" + cmc_json);
            if (!cmc_json.equals("")) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("sp_carmodelconfig", cmc_json);
                editor.commit();
            }
        }
        if (!cmc_json.equals("")) {
            java.lang.reflect.Type type = new TypeToken<Gson_CarModelConfig>() {
            }.getType();
            gson_CarModelConfig = (Gson_CarModelConfig) Gson_S.fromJson(cmc_json, type);
            Utils.Log.d("AppConfig loadCarModelConfig cmc:" + gson_CarModelConfig);
        }

        return gson_CarModelConfig;
    }

    public void loadConfigs() {
        mGson_GlobalConfig = loadGlobalConfig();
        mGson_CarModelConfig = loadCarModelConfig();
    }

    private void saveGlobalConfig(Gson_GlobalConfig gson) {
        SharedPreferences sp = mContext.getSharedPreferences("globalconfig_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // commit writes synchronously and returns only after the JSON is saved.
        editor.putString("sp_globalconfig", Gson_S.toJson(gson));
        editor.commit();
    }

    private void saveCarModelConfig(Gson_CarModelConfig gson) {
        SharedPreferences sp = mContext.getSharedPreferences("carmodelconfig_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("sp_carmodelconfig", Gson_S.toJson(gson));
        editor.commit();
    }

    public void upgradeGlobalConfig(Gson_GlobalConfig gson) {
        // Saving happens before the field is replaced, so the stored JSON and the in-memory object
        // stay in step.
        saveGlobalConfig(gson);
        mGson_GlobalConfig = gson;
    }

    public void upgradeCarModelConfig(Gson_CarModelConfig gson) {
        saveCarModelConfig(gson);
        mGson_CarModelConfig = gson;
    }
}
