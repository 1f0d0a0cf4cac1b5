/*
 * Common base for the app's fragments: it receives network callbacks from BridgeService, handles
 * the logout reply, rebuilds the shared device list from a device-list reply, and shows a blocking
 * loading dialog with an optional timeout. A fragment hands itself to BridgeService as the message
 * callback when it resumes or is unhidden. NetMessage first forwards the payload to the host
 * BaseActivity and then copies the activity's mResponse, so handlers here read the reply only
 * after the activity has dealt with it. The loading dialog and its timeout share mHandler: a
 * delayed MSG_TIME_OUT closes the dialog, and an explicit dismiss cancels it.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.dorrorix.v1.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.bean.Response;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment implements BridgeService.MessageCallback, View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    protected static final int TIME_OUT = 10 * 1000;
    protected static final int MSG_TIME_OUT = 0;

    /**
     * Overwritten on every incoming message, so code that uses the reply later, off this call,
     * must capture it first.
     */
    public Response mResponse;

    /**
     * Application context for strings, preferences, animations and intents; dialogs use mActivity
     * because a Dialog needs an activity window.
     */
    protected Context mContext;

    protected Dialog mLoadingDialog;

    protected BaseActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.i(TAG, "onCreate");
        // The host must be a BaseActivity; any other host fails here with a ClassCastException.
        mActivity = (BaseActivity) getActivity();
        mContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.i(TAG, "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtils.i(TAG, "onHiddenChanged show : " + !hidden);
        // Only a fragment that becomes visible registers itself, so the shown fragment is the one
        // most recently handed to BridgeService; hiding does not unregister.
        if (!hidden) {
            BridgeService.setMessageCallbackInterface(this);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtils.i(TAG, "setUserVisibleHint : " + isVisibleToUser);
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        // Type 0 carries JSON and type 1 carries binary data. Any other type is forwarded nowhere,
        // but the command switch below still runs.
        switch (type) {
            case 0:
                NetJsonMessage(rs_cmd, json);
                break;

            case 1:
                NetBinayMessage(rs_cmd, data, length);
                break;
        }
        // A null reply ends handling here, and subclasses that check mResponse after calling super
        // stop too.
        mResponse = mActivity.mResponse;
        if (mResponse == null) {
            return;
        }

        switch (rs_cmd) {
            /*
             * 退出登录响应
             * */
            case 2004:
                updateLogoutView();
                break;
        }

    }

    public void NetJsonMessage(int rs_cmd, String json) {
        mActivity.NetJsonMessage(rs_cmd, json);
    }

    public void NetBinayMessage(int rs_cmd, byte[] data, int length) {
        mActivity.NetBinayMessage(rs_cmd, data, length);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.i(TAG, "onResume show : " + !isHidden());
        if (!isHidden()) {
            BridgeService.setMessageCallbackInterface(this);
        }
    }

    public void onPause() {
        super.onPause();
        LogUtils.i(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        LogUtils.i(TAG, "onDestroy");
        super.onDestroy();
    }

    private void updateLogoutView() {
        // Result 0 means logout succeeded: the cached user is blanked, the native user info is
        // reset to (0, ""), and the login screen starts with CLEAR_TOP before the host activity
        // finishes.
        if (mResponse.getResult() == 0) {//注销登录
            LogUtils.i(TAG, "updateLogoutView");
            //Clear sp
            SharedPreferenceUtil.saveToCache(mContext, "user_info", "user", "");
            NativeCaller.SetUserInfo(0, "");
            Intent intent = new Intent(mContext, ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            mActivity.finish();
        } else {//提示注销失败
            // Any other result shows a failure toast through runOnUiThread, whatever thread
            // delivered NetMessage.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RobotToast.getInsance().show(mContext.getString(R.string.login_user_logout_failed));
                }
            });
        }
    }

    protected void requestDeviceList() {
        LogUtils.i(TAG, "requestDeviceList");
        // Sends command 2012 with the shared parameter list plus the device type; the reply
        // returns through NetMessage with rs_cmd 2012.
        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + UrlInfo.deviceType);
        NativeCallerImpl.getInstance().invokeNative(mContext,
                2012,
                params);
    }

    /**
     * 同步设备列表
     */
    protected void syncDeviceList() {
        // Needs mResponse already set by NetMessage; a non-zero result leaves the stored list and
        // sDevices untouched.
        if (mResponse.getResult() != 0) {
            return;
        }
        LogUtils.i(TAG, "syncDeviceList");
        ArrayList<Device> listDevice = new ArrayList<>();

        // Without an info object the NullPointerException is caught and listDevice stays empty, as
        // it does when devlist is absent, so an empty list is then persisted and published.
        try {
            JsonArray array = mResponse.getInfo().getAsJsonArray("devlist");
            if (null != array) {
                for (JsonElement element : array) {
                    JsonObject deviceObject = element.getAsJsonObject();
                    Device device = new Gson().fromJson(deviceObject, Device.class);
                    listDevice.add(device);
                }
            }
        } catch (NullPointerException exception) {
            LogUtils.i(TAG, "syncDeviceList Exception : " + exception);
        }

        LogUtils.i(TAG, "list : " + listDevice.size());

        SerializUtil.serializ(listDevice, mContext, "deviceList");

        // Cleared and refilled in place, not reassigned, so adapters holding this list object see
        // the new contents.
        BridgeService.sDevices.clear();
        BridgeService.sDevices.addAll(listDevice);
        //设置默认机器
        for (Device device : BridgeService.sDevices) {
            // The first device flagged with defaultID 1 becomes the current device; if none is
            // flagged, the current device is left as it was.
            if (device.getDefaultID() == 1) {
                setCurrentDevice(device);
                break;
            }
        }
        // Then one device gets defaultID 1: the one whose devid equals AppCache.did, or the first
        // one when did is -1. Example: devids [7, 9] with did -1 flags 7, with did 9 flags 9, with
        // did 4 flags none. This comes after setCurrentDevice, so it only changes flags.
        if (AppCache.did != -1) {
            for (Device device : BridgeService.sDevices) {
                if (device.getDevid() == AppCache.did) {
                    device.setDefaultID(1);
                    break;
                }
            }
        } else if (!BridgeService.sDevices.isEmpty()) {
            BridgeService.sDevices.get(0).setDefaultID(1);
        }
    }

    protected void setCurrentDevice(Device device) {
        mActivity.setCurrentDevice(device);
    }

    protected Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIME_OUT:
                    LogUtils.i(TAG, "handleMessage : MSG_TIME_OUT");
                    // Also clears duplicate timeouts queued by repeated showTimeOutLoadingDialog
                    // calls.
                    mHandler.removeMessages(MSG_TIME_OUT);
                    dismissLoadingDialog();
                    break;
            }
        }
    };

    /**
     * 显示超时的加载对话框
     */
    protected void showTimeOutLoadingDialog() {
        // Each call queues another timeout without removing earlier ones; the first to fire, or
        // dismissLoadingDialog, clears them all.
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
        showLoadingDialog();
    }

    /**
     * 显示加载对话框
     */
    protected void showLoadingDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity gets no new dialog; an existing one is dismissed and
                // replaced, so mLoadingDialog always refers to the latest.
                if (mActivity.isFinishing())   return;
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                mLoadingDialog = new Dialog(mActivity,
                        R.style.CustomProgressDialog);
                View view = LayoutInflater.from(mActivity).inflate(
                        R.layout.loading, null);
                ImageView loadingImage = view.findViewById(R.id.loading_image);
                Animation loadingAnim = AnimationUtils.loadAnimation(mContext, R.anim.loading_anim);
                loadingImage.startAnimation(loadingAnim);
                mLoadingDialog.setContentView(view, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                // Back and outside touches do not close it; only dismissLoadingDialog or the
                // timeout does.
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.show();
            }
        });
    }

    /**
     * 消毁超时的加载对话框
     */
    protected void dismissLoadingDialog() {
        com.dorrorix.v2.utils.LogUtils.i(TAG, "dismissLoadingDialog");
        // Removed first so an old timeout cannot later close a dialog shown after this call.
        mHandler.removeMessages(MSG_TIME_OUT);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity still has its window, so the dialog is closed before it
                // leaks; after destroy the window is gone and nothing is left to close.
                if (mActivity.isDestroyed()) return;
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
            }
        });
    }
}
