/*
 * One shared instance posts each show call to a main-looper handler, so worker threads can call
 * it. The toast is built inside the posted runnable.
 */
package com.quadanex.cleanrobot.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.quadanex.cleanrobot.application.RobotApplication;

/**
 * Short toasts from any thread, shown on the main looper with the application context.
 */
public class RobotToast {
    private static final RobotToast sInstance = new RobotToast();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static RobotToast getInsance() {
        return sInstance;
    }

    /**
     * Returns at once. The toast appears after any messages already queued on the main thread.
     */
    public void show(final String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RobotApplication.getInstance().getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
