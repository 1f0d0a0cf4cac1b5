/*
 * Static fields shared across the process with no locking. init resets them all to empty values
 * and also runs once when the class loads, so -1 and "" are the starting state.
 */
package com.quadanex.cleanrobot.utils;

import java.util.Vector;

/**
 * App-wide state of the signed-in user and the selected device. did and uid are -1 when unset.
 */
public class AppCache {
    public static int uid;
    public static String sessionId;
    public static int did;
    public static String alia;
    public static String version;
    public static String ctrlVersion;
    public static String devsn;
    public static int device_admin;
    public static int deviceType;
    public static boolean isConnected;
    public static Vector<Integer> wallId;
    public static Vector<float[]> wallInfo;

    static {
        init();
    }

    /**
     * Both vectors are replaced with new empty ones, so references taken before the call keep
     * their old contents.
     */
    public static void init() {
        uid = -1;
        sessionId = "";
        did = -1;
        alia = "";
        version = "";
        ctrlVersion = "";
        devsn = "";
        device_admin = 0;
        deviceType = 0;
        isConnected = false;
        wallId = new Vector<>();
        wallInfo = new Vector<>();
    }
}
