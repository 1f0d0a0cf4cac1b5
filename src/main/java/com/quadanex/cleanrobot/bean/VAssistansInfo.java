/*
 * A plain holder for one voice phrase and its reply, with one getter and one setter per field and
 * no checks; both fields start null.
 */
package com.quadanex.cleanrobot.bean;

/**
 * A voice-assistant phrase and the robot's response.
 */
public class VAssistansInfo {
    private String ask;
    private String response;

    public String getAsk() {
        return ask;
    }

    public void setAsk(String ask) {
        this.ask = ask;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
