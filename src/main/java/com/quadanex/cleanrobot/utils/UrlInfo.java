/*
 * Central holder of connection settings and short string constants shared across the app. HOSTS
 * lists candidate servers, CMD_HOST and HOST_LOCAL repeat two of its entries, and the port
 * constants pair a plain and an SSL port for the command and map channels. Many remaining string
 * constants simply hold their own name, and a few hold endpoint URLs. Several fields are public
 * static and not final, so any code can reassign them at run time and every reader sees the
 * change.
 */
package com.quadanex.cleanrobot.utils;

public class UrlInfo {
    /*默认连接第一个host*/
    public static final String[] HOSTS = {"eu.fas.robot-cloud.example", "fas.robot-cloud.example", "us.fas.robot-cloud.example", "au.fas.robot-cloud.example", "172.18.39.238", "test-fas.vendor-test.example"};
    /**
     * Same value as HOSTS[0]; a change to the list does not update it.
     */
    public static final String CMD_HOST = "eu.fas.robot-cloud.example";
    /**
     * Same value as HOSTS[4].
     */
    public static final String HOST_LOCAL = "172.18.39.238";

    /**
     * Starts empty and is not final, so its value is whatever was assigned to it last.
     */
    public static String user_account = "";
    /**
     * CMD_PORT and MAP_PORT are the plain ports; PORT_SSL and PORT_SSL_MAP are the matching SSL
     * ports, each 1000 higher (4020/5020, 4030/5030).
     */
    public static final int CMD_PORT = 4020;
    public static final int MAP_PORT = 4030;
    public static final int PORT_SSL = 5020;
    public static final int PORT_SSL_MAP = 5030;
    public static final int LOCAL_PORT = 8111;

    public static final String appConfigue = "appConfigue";
    public static final String app_language = "language";
    public static final String app_is_force = "is_force";
    public static final String user_info = "user_info";
    public static final String user = "user";
    public static final String password = "password";
    public static final String email = "email";
    public static final String mobile = "mobile";
    public static final String user_password = "user_password";
    public static final String deviceList = "deviceList";
    public static final String user_rember_password = "user_rember_password";
    public static final String QR_code = "QR_code";
    public static final String cleanRobot = "cleanRobot";

    /**
     * factoryID, deviceType and PackageType are non-final defaults that can be overwritten at run
     * time.
     */
    public static String factoryID = "1003";
    public static int deviceType = 3;
    public static String PackageType = "android";


    public static final String sLocalIp = "sLocalIp";
    public static final String mLocalIp = "mLocalIp";
    public final static String localMap = "localMap";
    public static final String globalMap = "globalMap";
    public static final String systemVersion = "systemVersion";
    public static final String ssid = "ssid";
    public static final String sessionid = "sessionid";
    public static final String uid = "uid";
    public static final String packageSize = "packageSize";

    public final static String dftDev = "dftDev";
    public final static String otaPackageVersion = "otaPackageVersion";

    public final static String voiceMode = "voiceMode";
    public final static String volume = "volume";
    public final static String ecoMode = "ecoMode";
    public final static String quietEnable = "quietEnable";
    public final static String twiceEnable = "twiceEnable";
    public final static String carpetTurboEnable = "carpetTurboEnable";
    public final static String wuraoEnd = "wuraoEnd";
    public final static String wuraoStart = "wuraoStart";
    public final static String firstClean = "firstClean";
    public final static String repeatClean = "repeatClean";
    public final static String brokenEnable = "brokenEnable";
    public final static String autoInstall = "autoInstall";
    public final static String planTimeFile = "planTimeFile";
    public final static String chargePositionMap = "chargePositionMap";
    public final static String firstPlan = "firstPlan";
    public final static String versionCode = "versionCode";
    public final static String newVersion = "newVersion";
    public final static String cancelVersion = "cancelVersion";
    public final static String historyMap = "historyMap";
    public final static String isFirstClean = "isFirstClean";


    /**
     * The three START_SERVICE_* values are the service-type codes 0, 1 and 2 that go with the
     * START_SERVICE_TYPE name; the codes must stay distinct.
     */
    public static final int START_SERVICE_DEFAULT=0;//启动App时服务类型:默认

    public static final int START_SERVICE_LOGIN=1;//启动App时服务类型:登录
    public static final int START_SERVICE_MAIN=2;//启动App时服务类型:设备清扫任务
    public static final String START_SERVICE_TYPE="start_service_type";

    public static final String CacheDevId = "cacheDevId";
    public static final String isFirstDevice = "isFirstDevice";//是否是第一台设备

    public static final String weeks = "weeks";

    public static final String historyMapEnable = "historyMapEnable";
    /**
     * SUPPORT_VERSION and the URL fields below are non-final, so they can be switched at run time.
     */
    public static String SUPPORT_VERSION = "2.0";
    public static String WIFI_SSID_SUFFIX = "CongaLaser_";
    public static String HTTP_URL_LOG_REPORT = "https://eulog.robot-cloud.example:4401/logreport/applog";
    /**
     * Ends with '?', so query parameters are appended directly after it.
     */
    public static String HTTP_URL_DEVICE_UPDATE = "http://eu.ota.robot-cloud.example:5000/device_update?";
    public static String HTTP_URL_APP_UPGRADE = "https://vendor-ota.robot-ota.example:8001/service-publish/open/upgrade/try_upgrade";
    /**
     * Ends with an empty id parameter; the URL is complete only once an application id is
     * appended.
     */
    public static String HTTP_URL_APP_UPDATE = "https://play.google.com/store/apps/details?id=";
}
