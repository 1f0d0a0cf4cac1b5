/*
 * Holds one robot's identity, firmware versions, ownership, default flag, battery level and online
 * state as plain fields filled by Gson. The string fields start as empty text, so a reply that
 * omits them leaves "" rather than null. Serializable lets a device be written with Java
 * serialization.
 */
package com.quadanex.cleanrobot.bean;

import java.io.Serializable;

/**
 * A robot of the account, read with Gson from the device list (devlist) and status (devStatus)
 * replies. Two devices are equal when their devid is.
 */
public class Device implements Serializable {
    /**
     * Fixed at 1 so serialized copies stay readable after compatible field changes; change it only
     * when the field layout changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private int devid;
    private String alias = "";
    private String version = "";
    private String ctrlVersion = "";
    private String devsn = "";
    private int device_admin;
    private int deviceType;
    /**
     * 1 marks the default device.
     */
    private int defaultID;
    private int powerValue;
    /**
     * 1 online, 0 offline.
     */
    private int status;

    public int getDevid() {
        return devid;
    }

    public void setDevid(int devid) {
        this.devid = devid;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCtrlVersion() {
        return ctrlVersion;
    }

    public void setCtrlVersion(String ctrlVersion) {
        this.ctrlVersion = ctrlVersion;
    }

    public String getDevsn() {
        return devsn;
    }

    public void setDevsn(String devsn) {
        this.devsn = devsn;
    }

    public int getDevice_admin() {
        return device_admin;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getDefaultID() {
        return defaultID;
    }

    public void setDefaultID(int defaultID) {
        this.defaultID = defaultID;
    }

    public int getPowerValue() {
        return powerValue;
    }

    public void setPowerValue(int powerValue) {
        this.powerValue = powerValue;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is devid alone: two objects with different aliases or status but the same devid
        // are equal, so list lookups such as contains or indexOf find an older copy by devid. The
        // instanceof check also makes null unequal.
        return o instanceof Device && ((Device) o).devid == devid;
    }

    @Override
    public int hashCode() {
        // Returning devid keeps hashCode consistent with equals; for example, devid 1024 hashes to
        // 1024.
        return devid;
    }

    @Override
    public String toString() {
        return "Device{" +
                "devid=" + devid +
                ", alias='" + alias + '\'' +
                ", version='" + version + '\'' +
                ", ctrlVersion='" + ctrlVersion + '\'' +
                ", devsn='" + devsn + '\'' +
                ", device_admin=" + device_admin +
                ", deviceType=" + deviceType +
                ", defaultID=" + defaultID +
                ", powerValue=" + powerValue +
                ", status=" + status +
                '}';
    }
}
