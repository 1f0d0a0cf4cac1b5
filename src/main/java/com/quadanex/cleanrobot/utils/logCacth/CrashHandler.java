/*
 * Logs each uncaught throwable with its stack, then passes the same thread and throwable to the
 * handler given at construction, which must be non-null.
 */
package com.quadanex.cleanrobot.utils.logCacth;

import com.dorrorix.v1.utils.LogUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler handler) {
        mDefaultHandler = handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtils.e(TAG, "FATAL Crash : " , ex);
        mDefaultHandler.uncaughtException(thread, ex);
    }
}
