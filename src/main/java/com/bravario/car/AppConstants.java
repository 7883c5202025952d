/*
 * Shared constant names for the app: SharedPreferences file and key names, Intent extra keys with
 * their values, the app directory, auth and verification status codes, order categories, a network
 * error enum and Activity request codes. Implementing the interface makes the names available
 * without qualification.
 */
package com.bravario.car;

/**
 * Every field in this interface is implicitly public static final, so each value is fixed at
 * compile time and shared by all users.
 */
public interface AppConstants {

    //SharedPreferences参数名
    String
        APP_SP = "bravario_sp", SP_LEADINGPAGE = "sp_leadingpage", SP_LASTLOCATION = "sp_lastlocation", SP_CARMODELCONFIG
            = "sp_carmodelconfig", SP_GLOBALCONFIG = "sp_globalconfig", SP_LOGONSTATUS = "sp_logonstatus",
        SP_LAST_VISIT_CITY = "sp_last_visit_city",

    CARMODELCONFIG_SP = "carmodelconfig_sp", //SharedPreferences文件名

    GLOBALCONFIG_SP = "globalconfig_sp",//SharedPreferences文件名

    BUNDLE_EXTRA_ACTIVITY = "bundle_extra_activity", ACTIVITYWEBVIEW_URL_KEY = "webview_url",
        ACTIVITYWEBVIEW_TITLE_KEY = "webview_title",

    LOGON_FOR_WHAT_KEY = "logon_for_what_key", LOGON_FOR_NOTHING = "nothing", LOGON_FOR_LAUNCHING_ACTIVITYBALANCE =
            "activitybalance", LOGON_FOR_LAUNCHING_ACTIVITYCOUPON = "activitycoupon",
        LOGON_FOR_LAUNCHING_ACTIVITYFAVORITE = "activityfavorite", LOGON_FOR_LAUNCHING_ACTIVITYFEEDBACK =
            "activityfeedback", LOGON_FOR_LAUNCHING_ACTIVITYCOMMENT = "activitycomment",
        LOGON_FOR_LAUNCHING_ACTIVITYFRIEND = "activityfriend",

    REGISTER_FOR_WHICH_KEY = "register_for_which_key", //注册页面是用于注册还是忘记密码密码
        RESET_PASSWORD_FOR_WHICH_KEY = "reset_password_for_which_key",

    APPDIR = "/bravario",//应用目录

    AUTH_RESULT_PASS = "PASS", AUTH_RESULT_FAILED = "FAILED",

    VERIFY_STATUS_IDLE = "IDLE", VERIFY_STATUS_PENDING = "PENDING", VERIFY_STATUS_PASS = "PASS",
        VERIFY_STATUS_REJECTED = "REJECTED";

    /**
     * The int codes follow the order of the VERIFY_STATUS strings above: IDLE 0, PENDING 1, PASS
     * 2, REJECTED 3.
     */
    int VERIFY_STATUS_INT_IDLE = 0, VERIFY_STATUS_INT_PENDING = 1, VERIFY_STATUS_INT_PASS = 2,
        VERIFY_STATUS_INT_REJECTED = 3;

    /**
     * The canceled value is spelled "CANCELLED", unlike the constant name, so comparisons must use
     * the constant rather than a literal.
     */
    String ORDER_CATEGORY_DONE = "DONE", ORDER_CATEGORY_GOING = "GOING", ORDER_CATEGORY_CANCELED = "CANCELLED";

    /**
     * Four outcomes of a request, from ERR_NONE for success to ERR_NO_CONNECTION.
     */
    enum ErrorNO {
        ERR_NONE, ERR_ERROR, ERR_TIMEOUT, ERR_NO_CONNECTION
    }

    /**
     * The request codes are distinct (0, 100, 200, 300, 400, 500), so one onActivityResult can
     * tell the callers apart.
     */
    int REQUEST_CODE_FROM = 0,// 公用，用于多个页面启动同一个页面且又同时要弹出输入键盘
        REQUEST_CODE_FROM_ACTIVITY_CAR_BRAND = 100,// 选择车品牌要从哪个页面启动 ActivityChooseCarBrand
        REQUEST_CODE_FROM_ACTIVITY_CAR_LOCATION = 200,// 选择车位置要从哪个页面启动 ActivityChooseCarLocation
        REQUEST_CIDE_FROM_ACTIVITY_GAS_TYPE = 300,// 选择燃油类型
        REQUEST_CODE_FROM_ACTIVITY_COUPON = 400,// 优惠券其它页面启动 ActivityCoupons
        REQUEST_CODE_FROM_ACTIVITY_SEARCH = 500;// 搜索页面启动 ActivitySearch

}
