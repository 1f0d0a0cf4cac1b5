/*
 * Sets up app-wide state at startup: it stores the application context in a static field, builds a
 * NetworkUtil, starts crash reporting, registers activity lifecycle callbacks and obtains the
 * BridgeService singleton. The callbacks count started activities to tell when the app comes to
 * the foreground or goes to the background. On the first start they pass the current network type,
 * SSID and IP string to the native layer through NativeCaller.SetNetStatus, and when the count
 * falls to zero they pass 0 and empty strings.
 */
package com.quadanex.cleanrobot.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dorrorix.v1.utils.LogUtils;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.utils.NetworkUtil;
import com.tencent.bugly.crashreport.CrashReport;

public class RobotApplication extends Application{
    private static final String TAG = "RobotApplication";

    private static RobotApplication instance;
    /**
     * App-wide boolean read and written only through getFlag and setFlag; nothing in this class
     * acts on it.
     */
    private boolean mFlag;
    /**
     * Static so getContext returns the same context from any instance; it is null until onCreate
     * has run.
     */
    private static Context context;
    private NetworkUtil mNetworkUtil;

    public static RobotApplication getInstance() {
        if (instance == null) {
            instance = new RobotApplication();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        mNetworkUtil = new NetworkUtil(context);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        registerActivityLifecycleCallbacks(mLifecycleCallbacks);
        // The returned instance is not kept; the call makes BridgeService get the application
        // context at startup.
        BridgeService.getInstance(context);
    }

    public Context getContext() {
        return context;
    }

    public boolean getFlag() {
        return mFlag;
    }

    public void setFlag(boolean flag) {
        mFlag = flag;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    /**
     * Number of activities started and not yet stopped; lifecycle callbacks arrive on the main
     * thread.
     */
    private int mActivityCount = 0;
    Application.ActivityLifecycleCallbacks mLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            mActivityCount++;
            // Example: A starts (1) and pushes status, B starts (2) and returns here, A stops (1)
            // and nothing happens, B stops (0) and status is cleared.
            if (mActivityCount > 1)
                return;
            LogUtils.w(TAG, "App is foreground !");
            // intToIp turns the integer address from NetworkUtil into the string form the native
            // call takes.
            NativeCaller.SetNetStatus(mNetworkUtil.getNetworkType(), mNetworkUtil.getSSID(),
                    NetworkUtil.intToIp(mNetworkUtil.getIPAddress()));
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            mActivityCount--;
            if (mActivityCount <= 0) {
                LogUtils.w(TAG, "App is background !");
                NativeCaller.SetNetStatus(0, "", "");
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };
}
