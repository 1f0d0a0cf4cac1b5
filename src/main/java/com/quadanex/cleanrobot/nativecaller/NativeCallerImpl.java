package com.quadanex.cleanrobot.nativecaller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quadanex.cleanrobot.BridgeService;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends numbered commands with string parameters to the native library. One request timeout is
 * pending at a time: any reply clears it (message 13), and if it fires the current receiver gets
 * a reply with result 1 for the last command sent.
 */
public class NativeCallerImpl {
    private static final NativeCallerImpl INSTANCE = new NativeCallerImpl();
    /* BaseActivity.CMD_NOT_TIMEOUT */
    private static final int CMD_NOT_TIMEOUT = 13;
    private static final int MSG_REQUEST_TIMEOUT = 1;
    private static final long REQUEST_TIMEOUT = 15 * 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_NOT_TIMEOUT:
                    removeMessages(MSG_REQUEST_TIMEOUT);
                    break;
                case MSG_REQUEST_TIMEOUT:
                    BridgeService.onMessage(msg.arg1, 0,
                            "{\"result\":1,\"info\":{},\"errstr\":\"request timeout\"}", null, 0);
                    break;
            }
        }
    };

    public static NativeCallerImpl getInstance() {
        return INSTANCE;
    }

    public ArrayList<String> getListParams() {
        return new ArrayList<>();
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * params may be null. The context is not used for UI.
     */
    public void invokeNative(Context context, int cmd, List<String> params) {
        mHandler.removeMessages(MSG_REQUEST_TIMEOUT);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REQUEST_TIMEOUT, cmd, 0), REQUEST_TIMEOUT);
        NativeCaller.Request(cmd, params == null ? new String[0] : params.toArray(new String[0]));
    }
}
