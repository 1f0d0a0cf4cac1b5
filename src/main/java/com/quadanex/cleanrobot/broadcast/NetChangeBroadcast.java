/*
 * Reacts to connectivity broadcasts. Each one reads the network type, SSID and IP address through
 * a NetworkUtil made on first use and then reused, and hands them to native code. When the type is
 * non-zero it schedules an upload of saved reports through RobotHandler. Last, it tells the
 * optional NetEvent listener the new type.
 */
package com.quadanex.cleanrobot.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.dorrorix.v1.utils.LogUtils;
import com.quadanex.cleanrobot.database.RobotHandler;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.utils.NetworkUtil;

/**
 * Network change broadcast: passes the network state to native code
 * <p>
 */

public class NetChangeBroadcast extends BroadcastReceiver {

    private static final String TAG = NetChangeBroadcast.class.getSimpleName();

    private NetworkUtil mNetworkUtil;
    private NetEvent mNetEvent;
    /**
     * Holds -1 until the first connectivity broadcast, then the last type that was read.
     */
    private int mCurrentType = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.i(TAG, "onReceive -> action : " + action);
        if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (mNetworkUtil == null) {
                mNetworkUtil = new NetworkUtil(context);
            }
            mCurrentType = mNetworkUtil.getNetworkType();
            NativeCaller.SetNetStatus(mCurrentType, mNetworkUtil.getSSID(), NetworkUtil.intToIp(mNetworkUtil.getIPAddress()));
            LogUtils.i(TAG, "SetNetStatus : " + mCurrentType);
            if (mCurrentType != 0) {	//网络可用，上传日志
                // sendUploadLocalLog replaces any pending request, so a burst of broadcasts yields
                // one upload, three seconds after the last one.
                RobotHandler.getInstance(context).sendUploadLocalLog();
            }

            if (mNetEvent != null) {
                mNetEvent.onNetChange(mCurrentType);
            }

        }
    }

    /**
     * Only one listener is kept: a later call replaces it, and null removes it.
     */
    public void setNetEventListener(NetEvent netEvent) {
        mNetEvent = netEvent;
    }

    public interface NetEvent {
        void onNetChange(int currentType);
    }
}
