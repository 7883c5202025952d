/*
 * Persists small pieces of app state in the application's default SharedPreferences, grouped into
 * nested static classes that each own their own keys and are called independently, sharing nothing
 * but the preference file itself. Beans are written as JSON text through GsonUtil and read back
 * through a TypeToken of the same type, so a stored bean must round-trip through that JSON form.
 * Passing null to a bean setter stores an empty string, which the matching getter treats as
 * nothing stored. Every write is applied with commit, which writes to disk synchronously before
 * returning.
 */
package com.bravario.car.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravario.car.model.bean.CarModelConfigBean;
import com.bravario.car.model.bean.GlobalConfigBean;
import com.bravario.car.model.bean.LocationBean;
import com.bravario.car.model.bean.LoginStatusBean;
import com.bravario.car.model.bean.SelectedCityBean;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class SharedPreferencesUtil {

    /**
     * Tracks whether two guide overlays have been dismissed; each flag reads true until its hide
     * method stores false, and nothing in this class sets it back to true.
     */
    public static class GuideMaskLayer {

        private static final String HOME_PAGE_MASK_LAYER = "home_page_mask_layer";
        private static final String TIME_SPLIT_MASK_LAYER = "time_split_mask_layer";

        /**
         * Stores false under the home-page key, so isShowHomePageMaskLayer returns false from then
         * on.
         */
        public static void hideHomePageMaskLayer(Context context) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();

            editor.putBoolean(HOME_PAGE_MASK_LAYER, false);
            editor.commit();
        }

        /**
         * Defaults to true, so the overlay counts as pending whenever the key has never been
         * written.
         */
        public static boolean isShowHomePageMaskLayer(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(HOME_PAGE_MASK_LAYER, true);
        }

        /**
         * Same pattern as the home-page pair but with its own key, so dismissing one overlay does
         * not affect the other.
         */
        public static void hideTimeSplitMaskLayer(Context context) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();

            editor.putBoolean(TIME_SPLIT_MASK_LAYER, false);
            editor.commit();
        }

        public static boolean isShowTimeSplitMaskLayer(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TIME_SPLIT_MASK_LAYER, true);
        }
    }

    /**
     * 分时租赁特惠车模活动弹窗
     */
    public static class TimeSplitDiscountActivity {
        /**
         * Key holding a JSON object that maps city id strings to an int version; the whole map
         * lives in one preference value, so both methods below parse and rewrite it as a unit.
         */
        private static final String TimeSplitDiscountActivity = "time_split_discount_activity";

        /**
         * Records a version for one city by read-modify-write: load the stored map, put the entry,
         * write the whole map back. For example, with {"10":3} stored, calling it with "20" and 5
         * stores {"10":3,"20":5}, and a later call with "10" and 4 replaces 3 with 4.
         */
        public static void setNotShowVersion(Context context, String cityIdStr, int version) {
            // A null or empty city id returns before anything is read or written, leaving the
            // stored map untouched.
            if (TextUtils.isEmpty(cityIdStr)) {
                return;
            }

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String notShowVersionMapStr = sp.getString(TimeSplitDiscountActivity, "");
            HashMap<String, Integer> notShowVersionMap = new HashMap<>();

            // An empty string means no map has been saved yet, so the fresh empty HashMap is used
            // instead of parsing.
            if (!notShowVersionMapStr.isEmpty()) {
                // The anonymous TypeToken subclass keeps the generic HashMap<String, Integer>
                // type, so Gson rebuilds the values as Integer.
                Type type = new TypeToken<HashMap<String, Integer>>() {
                }.getType();
                notShowVersionMap = GsonUtil.fromJson(notShowVersionMapStr, type);
            }

            SharedPreferences.Editor editor = sp.edit();
            notShowVersionMap.put(cityIdStr, version);

            notShowVersionMapStr = GsonUtil.toJson(notShowVersionMap);
            editor.putString(TimeSplitDiscountActivity, notShowVersionMapStr);
            editor.commit();
        }

        /**
         * Returns the version stored for the city, or 0 when no map is saved, cityIdStr is null,
         * or the map has no entry for that id; a stored 0 reads the same as no entry.
         */
        public static int getNotShowVersion(Context context, String cityIdStr) {
            String notShowVersionMapStr = PreferenceManager.getDefaultSharedPreferences(context).getString(TimeSplitDiscountActivity, "");
            int notShowVersion = 0;
            if (!notShowVersionMapStr.isEmpty()) {
                Type type = new TypeToken<HashMap<String, Integer>>() {
                }.getType();

                HashMap<String, Integer> notShowVersionMap = GsonUtil.fromJson(notShowVersionMapStr, type);
                if (cityIdStr != null) {
                    Integer integer = notShowVersionMap.get(cityIdStr);
                    // Map values are boxed Integers, so the lookup is null-checked before unboxing
                    // into the int result.
                    if (integer != null) {
                        notShowVersion = integer;
                    }
                }
            }

            return notShowVersion;
        }
    }

    /**
     * Holds one CarModelConfigBean as JSON under a single key; setter and getter must use the same
     * bean type for the JSON to map back.
     */
    public static class CarModel {

        private static final String CARMODEL = "carModel";

        /**
         * A null bean stores an empty string rather than removing the key, and getCarModel then
         * reports null.
         */
        public static void setCarModel(Context context, CarModelConfigBean carModel) {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            if (carModel != null) {
                String modelStr = GsonUtil.toJson(carModel);
                editor.putString(CARMODEL, modelStr);
                editor.commit();
            } else {
                editor.putString(CARMODEL, "");
                editor.commit();
            }
        }

        public static CarModelConfigBean getCarModel(Context context) {
            String modelStr = PreferenceManager.getDefaultSharedPreferences(
                    context).getString(CARMODEL, "");
            CarModelConfigBean bean;
            // Empty means nothing was saved or it was cleared with null; only non-empty text is
            // handed to GsonUtil.
            if (modelStr.isEmpty()) {
                bean = null;
            } else {
                Type type = new TypeToken<CarModelConfigBean>() {
                }.getType();
                bean = GsonUtil.fromJson(modelStr, type);
            }
            return bean;
        }
    }

    /**
     * Same JSON-per-key scheme as CarModel, for a GlobalConfigBean; getGlobalConfig returns null
     * when the stored text is empty.
     */
    public static class GlobalConfig {

        private static final String GLOBALCONFIG = "globalConfig";

        public static void setGlobalConfig(Context context, GlobalConfigBean config) {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            if (config != null) {
                String configStr = GsonUtil.toJson(config);
                editor.putString(GLOBALCONFIG, configStr);
                editor.commit();
            } else {
                editor.putString(GLOBALCONFIG, "");
                editor.commit();
            }
        }

        public static GlobalConfigBean getGlobalConfig(Context context) {
            String configStr = PreferenceManager
                    .getDefaultSharedPreferences(context).getString(
                            GLOBALCONFIG, "");
            GlobalConfigBean bean;
            if (configStr.isEmpty()) {
                bean = null;
            } else {
                Type type = new TypeToken<GlobalConfigBean>() {
                }.getType();
                bean = GsonUtil.fromJson(configStr, type);
            }
            return bean;
        }
    }


    /**
     * Same scheme again for the last saved LocationBean, with null returned when the stored text
     * is empty.
     */
    public static class Location {

        private static final String LOCATION = "location";

        public static void setLocation(Context context, LocationBean location) {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            if (location != null) {
                String locationStr = GsonUtil.toJson(location);
                editor.putString(LOCATION, locationStr);
                editor.commit();
            } else {
                editor.putString(LOCATION, "");
                editor.commit();
            }
        }

        public static LocationBean getLocation(Context context) {
            String locationStr = PreferenceManager
                    .getDefaultSharedPreferences(context).getString(LOCATION, "");
            LocationBean bean;
            if (locationStr.isEmpty()) {
                bean = null;
            } else {
                Type type = new TypeToken<LocationBean>() {
                }.getType();
                bean = GsonUtil.fromJson(locationStr, type);
            }
            return bean;
        }

    }

    /**
     * Flag for whether the leading page is needed; it reads true until setLeadingPageNeeded stores
     * a value, and unlike the mask-layer flags it can be set back to true.
     */
    public static class LeadingPage {

        private static final String LEADINGPAGE = "leadingPage";

        public static boolean isLeadingPageNeeded(Context context) {
            boolean isNeeded = PreferenceManager
                    .getDefaultSharedPreferences(context).getBoolean(
                            LEADINGPAGE, true);
            return isNeeded;
        }

        public static void setLeadingPageNeeded(Context context, boolean needed) {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(LEADINGPAGE, needed);
            editor.commit();
        }
    }

    /**
     * Stores the login state as JSON; unlike the other bean groups, its getter never returns null.
     */
    public static class LoginStatus {

        private static final String LOGIN_STATUS = "login_status";

        /**
         * 记录登录
         *
         * @param context
         */
        public static void setLoginStatus(Context context,
                                          LoginStatusBean loginStatus) {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            if (loginStatus != null) {
                String loginStatusStr = GsonUtil.toJson(loginStatus);
                editor.putString(LOGIN_STATUS, loginStatusStr);
                editor.commit();
            } else {
                editor.putString(LOGIN_STATUS, "");
                editor.commit();
            }
        }

        /**
         * 获取登录状态
         *
         * @param context
         */
        public static LoginStatusBean getLoginStatus(Context context) {
            LoginStatusBean bean;
            String loginStatusStr = PreferenceManager
                    .getDefaultSharedPreferences(context).getString(
                            LOGIN_STATUS, "");
            // An empty stored value skips parsing and goes straight to the default bean below.
            if (!TextUtils.isEmpty(loginStatusStr)) {
                Type type = new TypeToken<LoginStatusBean>() {
                }.getType();
                bean = GsonUtil.fromJson(loginStatusStr, type);
                // If parsing yields null, control falls through to the default, so callers get
                // either the parsed bean or a new LoginStatusBean with its constructor defaults.
                if (bean != null) {
                    return bean;
                }
            }
            bean = new LoginStatusBean();
            return bean;
        }
    }

    /**
     * Keeps the city the user picked; when nothing is stored the getter returns a new
     * SelectedCityBean instead of null.
     */
    public static class SelectedCity {

        private static final String SELECTED_CITY = "selected_city";

        public static void setSelectedCity(Context context,
                                           SelectedCityBean selectedCity) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();

            // A null city stores an empty string, which getSelectedCity turns into a new default
            // bean.
            if (selectedCity != null) {
                String selectedCityStr = GsonUtil.toJson(selectedCity);
                editor.putString(SELECTED_CITY, selectedCityStr);
                editor.commit();
            } else {
                editor.putString(SELECTED_CITY, "");
                editor.commit();
            }
        }

        public static SelectedCityBean getSelectedCity(Context context) {
            SelectedCityBean bean;
            String selectedCityStr = PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_CITY, "");
            if (selectedCityStr.isEmpty()) {
                bean = new SelectedCityBean();
            } else {
                Type type = new TypeToken<SelectedCityBean>() {
                }.getType();
                // Non-empty text is returned as GsonUtil parses it; the default bean is
                // substituted only in the empty case.
                bean = GsonUtil.fromJson(selectedCityStr, type);
            }
            return bean;
        }

    }

    /**
     * Boolean flag for showing the icon, default true; setIsShowIcon can store either value, so it
     * can be turned back on.
     */
    public static class IconHot {

        private static final String ICON_HOT = "ICON_HOT";

        public static void setIsShowIcon(Context context, boolean isShow) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();

            editor.putBoolean(ICON_HOT, isShow);
            editor.commit();
        }


        public static boolean isShowIcon(Context context) {
            boolean isShow = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ICON_HOT, true);
            return isShow;
        }
    }


    /**
     * 记录用户的版本号
     */
    public static class Version {

        private static final String VERSION = "version";

        private static final String IGNORE_VERSION = "ignoreVersion";

        /**
         * Stores the version to ignore, overwriting any earlier value.
         */
        public static void setIgnoreVersion(Context context, int ignoreVersion) {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(IGNORE_VERSION, ignoreVersion);
            editor.commit();
        }

        /**
         * Returns 0 when no ignore version has been stored.
         */
        public static int getIgnoreVersion(Context context) {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
            return sp.getInt(IGNORE_VERSION, 0);
        }
    }
}
