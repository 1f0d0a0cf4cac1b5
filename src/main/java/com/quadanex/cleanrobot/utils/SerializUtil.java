/*
 * Writes one object per file with ObjectOutputStream and reads it back with ObjectInputStream, so
 * the object and everything it references must be Serializable. A new write replaces any file with
 * the same name. Every failure is only logged.
 */
package com.quadanex.cleanrobot.utils;

import android.content.Context;

import com.dorrorix.v2.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java-serialized objects kept as files named by key in the app's files directory.
 */
public class SerializUtil {
    private static final String TAG = "SerializUtil";

    public static void serializ(Object obj, Context context, String name) {
        // try-with-resources closes the stream even when writeObject throws. Exceptions are caught
        // here, so the caller gets no sign that the write failed.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(context, name)))) {
            out.writeObject(obj);
        } catch (Exception e) {
            LogUtils.e(TAG, "serializ Exception " + name, e);
        }
    }

    /**
     * Returns null when the file is missing or unreadable.
     */
    public static Object derializObject(Context context, String name) {
        File file = getFile(context, name);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Returns Object, so callers cast to the type they saved. A read that throws, for
            // example on an incompatible class, yields null.
            return in.readObject();
        } catch (Exception e) {
            LogUtils.e(TAG, "derializObject Exception " + name, e);
            return null;
        }
    }

    public static void deleteCacheFile(Context context, String name) {
        // The boolean result of delete is dropped, so a missing file goes unreported.
        getFile(context, name).delete();
    }

    private static File getFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }
}
