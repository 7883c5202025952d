/*
 * Wraps android.util.Log's d, w and e behind one static level that setLogLevel changes for the
 * whole process.
 */
package com.bravario.car.util;

import android.util.Log;

/**
 * Logging gated by a level. The level uses android.util.Log's priorities (VERBOSE 2, DEBUG 3,
 * INFO 4, WARN 5, ERROR 6): a message is written only when its priority is at least the level,
 * so level 4 drops d() and keeps w() and e(), and level 0 keeps everything.
 */
public class LogUtil {

    /**
     * 0 is below every priority, so everything is written until setLogLevel raises it.
     */
    private static int sLogLevel = 0;

    public static void setLogLevel(int level) {
        // There is no range check: a level of 7 or more silences even e(), since ERROR is 6.
        sLogLevel = level;
    }

    public static void d(String tag, String msg) {
        if (Log.DEBUG >= sLogLevel) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (Log.WARN >= sLogLevel) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (Log.ERROR >= sLogLevel) {
            Log.e(tag, msg);
        }
    }
}
