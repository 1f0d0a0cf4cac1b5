/*
 * Collects the fields of an app upgrade request through setters and serializes them with Gson,
 * whose field names become the JSON keys.
 */
package com.quadanex.cleanrobot.bean;

import com.google.gson.Gson;

/**
 * The app upgrade query; toString is its JSON request body.
 */
public class UpgradeInfoReq {
    private String projectType;
    private String robotType;
    private String packageType;
    /**
     * An int, so the version is sent as a JSON number; if left unset it is sent as 0.
     */
    private int version;
    private String username;

    public void setProjectType(String projectType) {
        this.projectType = projectType;
    }

    public void setRobotType(String robotType) {
        this.robotType = robotType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        // Gson leaves out unset (null) string fields by default, while an unset version still
        // appears as 0.
        return new Gson().toJson(this);
    }
}
