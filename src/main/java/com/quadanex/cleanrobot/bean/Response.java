/*
 * Gson target for native replies; the fields have only getters, so their values come only from
 * deserialization.
 */
package com.quadanex.cleanrobot.bean;

import com.google.gson.JsonObject;

/**
 * A native JSON reply: {"result": int, "info": {...}, "errstr": "..."}; result 0 is success.
 */
public class Response {

    private int result;
    /**
     * Raw JsonObject so each caller reads its own command's keys; null if the reply has no info.
     */
    private JsonObject info;
    private String errstr;

    public int getResult() {
        return result;
    }

    public JsonObject getInfo() {
        return info;
    }

    public String getErrstr() {
        return errstr;
    }

    @Override
    public String toString() {
        return "Response{" +
                "result=" + result +
                ", info=" + info +
                ", errstr='" + errstr + '\'' +
                '}';
    }
}
