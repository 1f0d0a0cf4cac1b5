package com.quadanex.cleanrobot.bean;

/**
 * The OTA server's answer for a device; an empty packageVersion means no update.
 */
public class DeviceUpdateInfo {
    private String packageVersion;

    public String getPackageVersion() {
        return packageVersion;
    }
}
