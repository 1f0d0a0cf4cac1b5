package com.quadanex.cleanrobot;

import android.content.Context;

import com.quadanex.cleanrobot.bean.Device;

import java.util.ArrayList;

/**
 * The bridge between the native library and the screens: it holds the device list shared by all
 * screens and the one message receiver and one AP-config receiver that native replies go to.
 */
public class BridgeService {
    private static BridgeService sInstance;
    public static ArrayList<Device> sDevices = new ArrayList<>();
    private static volatile MessageCallback sMessageCallback;
    private static volatile ApConfigCallback sApConfigCallback;
    public static synchronized BridgeService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BridgeService();
        }
        return sInstance;
    }

    public static void setMessageCallbackInterface(MessageCallback callback) {
        sMessageCallback = callback;
    }

    public static void setApConfigCallbackInterface(ApConfigCallback callback) {
        sApConfigCallback = callback;
    }

    /**
     * Called by the native side with each message; it goes to the current receiver, if any.
     */
    public static void onMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        MessageCallback callback = sMessageCallback;
        if (callback != null) {
            callback.NetMessage(rs_cmd, type, json, data, length);
        }
    }

    /**
     * Called by the native side when AP-mode configuration of a robot ends; data is its SN.
     */
    public static void onApConfig(int rs_cmd, String data) {
        ApConfigCallback callback = sApConfigCallback;
        if (callback != null) {
            callback.ApConfigMessage(rs_cmd, data);
        }
    }

    public interface MessageCallback {
        /**
         * type 0: JSON in json; 1: binary map frame in data/length; 2: image in data/length.
         */
        void NetMessage(int rs_cmd, int type, String json, byte[] data, int length);
    }

    public interface ApConfigCallback {
        void ApConfigMessage(int rs_cmd, String data);
    }
}
