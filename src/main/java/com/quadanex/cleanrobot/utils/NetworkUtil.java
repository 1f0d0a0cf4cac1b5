package com.quadanex.cleanrobot.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

import java.util.List;

/**
 * The phone's network state and Wi-Fi control, used to report the network to native code and to
 * join the robot's access point.
 */
public class NetworkUtil {
    private final WifiManager mWifiManager;
    private final ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    public NetworkUtil(Context context) {
        Context app = context.getApplicationContext();
        mWifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 0 no network, 1 mobile or other, 2 Wi-Fi.
     */
    public int getNetworkType() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
    }

    /**
     * The current Wi-Fi SSID without the surrounding quotes; "" when unknown.
     */
    public String getSSID() {
        String ssid = mWifiManager.getConnectionInfo().getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public int getIPAddress() {
        return mWifiManager.getConnectionInfo().getIpAddress();
    }

    /**
     * WifiInfo's int address (low byte first) as "a.b.c.d".
     */
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }

    public boolean is5GHz() {
        int frequency = mWifiManager.getConnectionInfo().getFrequency();
        return frequency > 4900 && frequency < 5900;
    }

    public int getNetWorkId() {
        return mWifiManager.getConnectionInfo().getNetworkId();
    }

    public void setWifiEnabled(boolean enabled) {
        mWifiManager.setWifiEnabled(enabled);
    }

    public boolean startScan() {
        return mWifiManager.startScan();
    }

    public List<ScanResult> getScanResults() {
        return mWifiManager.getScanResults();
    }

    /**
     * An open network (no password) with this SSID, as the robot's access point is.
     */
    public WifiConfiguration createWifiConfiguration(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return config;
    }

    /**
     * Adds the network and switches to it; false when either step fails.
     */
    public boolean addNetwork(WifiConfiguration config) {
        int networkId = mWifiManager.addNetwork(config);
        return networkId != -1 && mWifiManager.enableNetwork(networkId, true);
    }

    /**
     * Android 10+: asks the system to join the open access point and binds the app to it. The
     * callback runs on the connectivity thread with true when joined, false when refused.
     */
    public void connectDeviceApAboveQ(Context context, ScanResult scanResult, RConnectCallBack callBack) {
        unregisterNetworkCallback();
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(scanResult.SSID).build())
                .build();
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mConnectivityManager.bindProcessToNetwork(network);
                callBack.doConnect(true);
            }

            @Override
            public void onUnavailable() {
                callBack.doConnect(false);
            }
        };
        mConnectivityManager.requestNetwork(request, mNetworkCallback);
    }

    /**
     * Releases the access point request of connectDeviceApAboveQ, so the phone returns to its
     * usual network.
     */
    public void unregisterNetworkCallback() {
        if (mNetworkCallback != null) {
            mConnectivityManager.bindProcessToNetwork(null);
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
    }

    public interface RConnectCallBack {
        void doConnect(boolean isConnect);
    }
}
