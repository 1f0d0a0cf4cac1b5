/*
 * Static helpers that store and read strings, ints and booleans in a named app-private preferences
 * file. Each call opens the file by name through the given Context. Writes go through apply, so a
 * read right after sees the new value at once while the disk write finishes in the background.
 */
package com.quadanex.cleanrobot.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values in private SharedPreferences: the first String names the file, the second the key.
 */
public class SharedPreferenceUtil {

    /**
     * MODE_PRIVATE keeps the file to this app. Within one process the same name yields the same
     * preferences object.
     */
    private static SharedPreferences getPrefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static void saveToCache(Context context, String file, String key, String value) {
        getPrefs(context, file).edit().putString(key, value).apply();
    }

    public static void saveToCache(Context context, String file, String key, int value) {
        getPrefs(context, file).edit().putInt(key, value).apply();
    }

    public static void saveToCache(Context context, String file, String key, boolean value) {
        getPrefs(context, file).edit().putBoolean(key, value).apply();
    }

    /**
     * Returns "" when the key is absent.
     */
    public static String getFromCache(Context context, String file, String key) {
        return getPrefs(context, file).getString(key, "");
    }

    public static int getFromCache(Context context, String file, String key, int defValue) {
        return getPrefs(context, file).getInt(key, defValue);
    }

    public static boolean getFromCache(Context context, String file, String key, boolean defValue) {
        return getPrefs(context, file).getBoolean(key, defValue);
    }

    public static void clearShareCache(Context context, String file) {
        // Removes every key in the file, not just one.
        getPrefs(context, file).edit().clear().apply();
    }
}
