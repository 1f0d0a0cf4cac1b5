/*
 * Each method forwards its tag, message and, for the three-argument e, the throwable unchanged to
 * the matching android.util.Log level.
 */
package com.dorrorix.v1.utils;

import android.util.Log;

/**
 * Static wrappers over android.util.Log.
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
