/*
 * Broadcast receiver with a helper, copyCache, that snapshots the app's private data directory. It
 * makes a fixed base folder and a time-stamped subfolder, then launches the system cp command to
 * copy the data tree into it, logging and stopping at the first folder that can't be made.
 */
package com.quadanex.cleanrobot.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import com.dorrorix.v1.utils.LogUtils;

import java.io.File;

public class LogCatchBroadcast extends BroadcastReceiver {
    private static final String TAG = LogCatchBroadcast.class.getSimpleName();
    /**
     * The path has no leading slash, so File resolves it against the process's working directory.
     */
    private static final String DIRECTORY = "sdcard/Robot";

    @Override
    public void onReceive(Context context, Intent intent) {
    }


    /**
     * Copies the app's data directory into a time-stamped folder under {@link #DIRECTORY}.
     */
    private void copyCache(final Context context) {
        final String name = new StringBuilder("data/data/").append(context.getPackageName()).toString();
        // The pattern holds no year, so two calls in the same second, or at the same clock time in
        // different years, reuse one folder.
        final String timeName = DateFormat.format("MM-dd_HH-mm-ss", System.currentTimeMillis()).toString();
        final File file = new File(DIRECTORY);
        if (!file.exists() && !file.mkdir()) {
            LogUtils.w(TAG, "copyCache mkdir : " + file + " can't be created");
            return;
        }
        final File timeFile = new File(DIRECTORY + "/" + timeName);
        if (!timeFile.exists() && !timeFile.mkdir()) {
            LogUtils.w(TAG, "copyCache mkdir : " + timeFile + " can't be created");
            return;
        }
        LogUtils.d(TAG, "timeDir : " + timeFile.getPath());
        try {
            // exec returns once the process starts and does not wait for cp to end, so the success
            // log does not mean the copy finished.
            Runtime.getRuntime().exec("/system/bin/cp -r " + name + " " + timeFile.getPath());
            LogUtils.d(TAG, "cp Success : " + name + " ---> " + timeFile.getPath());
        } catch (Exception e ) {
            LogUtils.e(TAG, "cp Exception : " + name + " ---> " + timeFile.getPath());
        }
    }
}
