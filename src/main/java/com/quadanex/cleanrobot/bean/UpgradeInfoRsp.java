/*
 * Gson target for the upgrade answer: the nested static classes mirror the JSON nesting, and only
 * getters are exposed.
 */
package com.quadanex.cleanrobot.bean;

import java.util.ArrayList;

/**
 * The app upgrade answer: {"code": 0, "result": {"packageList": [{"force": bool}, ...]}}.
 */
public class UpgradeInfoRsp {
    private int code;
    private Result result;

    public int getCode() {
        return code;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        /**
         * Null when the answer has no packageList, so callers must check it before iterating.
         */
        private ArrayList<Package> packageList;

        public ArrayList<Package> getPackageList() {
            return packageList;
        }
    }

    public static class Package {
        private boolean force;

        public boolean isForce() {
            return force;
        }
    }
}
