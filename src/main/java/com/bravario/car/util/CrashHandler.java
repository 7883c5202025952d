/*
 * Installs itself as the process-wide default handler for uncaught exceptions, remembering the
 * handler it replaced. On each uncaught exception it logs the thread name and stack trace through
 * LogUtil and then passes the exception on.
 */
package com.bravario.car.util;

import android.content.Context;
import android.util.Log;

/**
 * Logs any exception that no code caught, then hands it to the handler that was installed
 * before, which ends the process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    private static CrashHandler sInstance;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
        }
        return sInstance;
    }

    public void init(Context context) {
        // The previous handler is read before this one is set; call init only once, since a second
        // call would save this handler as its own predecessor.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtil.e(TAG, "uncaught exception in thread " + thread.getName() + ":\n"
                + Log.getStackTraceString(ex));
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
