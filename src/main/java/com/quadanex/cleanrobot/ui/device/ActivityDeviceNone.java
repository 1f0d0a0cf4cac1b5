/*
 * Shown when the logged-in user has no devices; it offers adding a device or logging out, and
 * handles native network replies for this screen. Logout is a round trip: logout() sends command
 * 2004 with the user id and session, and the matching 2004 reply in NetMessage drives
 * updateLogoutView. On success that clears the saved user and returns to login. The device list is
 * resynced on each resume, and a 2012 reply with result 0 triggers getDeviceList.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dorrorix.v1.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;

import java.util.ArrayList;

public class ActivityDeviceNone extends BaseActivity {
    private static final String TAG = ActivityDeviceNone.class.getSimpleName();
    private Button mButton;
    private TextView mLogoutText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks once per creation for the newest app version. UrlInfo.factoryID must be a numeric
        // string, or parseInt throws NumberFormatException here.
        NativeCaller.QueryAppNewestVersion(Integer.parseInt(UrlInfo.factoryID),
                VersionUtil.getVersion(mContext));
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_device_none);

        mButton = findViewById(R.id.device_none_button);
        mLogoutText = findViewById(R.id.device_none_logout_text);
    }

    @Override
    protected void setListeners() {
        mButton.setOnClickListener(this);
        mLogoutText.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, not only on first show, so the device list is checked again
        // whenever the user returns to this screen.
        syncDeviceList();
    }

    @Override
    public void onClick(@NonNull View view) {
        switch (view.getId()) {
            case R.id.device_none_button:
                startActivity(new Intent(mContext, ActivityDeviceAdd.class));
                break;
            case R.id.device_none_logout_text:
                showLogoutDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void NetMessage(int rs_cmd, final int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);
        // Replies are read through mResponse; when it is null there is no result to act on, so
        // every command is ignored.
        if (mResponse == null) {
            return;
        }
        switch (rs_cmd) {
            // logout
            case 2004:
                updateLogoutView();
                break;
            case 1001:
                LogUtils.i(TAG, "user onLine !");
                break;
            case 2012:
                // Only a successful 2012 reply (result 0) leads to fetching the device list;
                // failures are dropped without a message.
                if (mResponse.getResult() == 0) {
                    getDeviceList();
                }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not leave the screen; it asks to log out instead, and only a confirmed logout
        // moves on to ActivityLogin.
        showLogoutDialog();
    }

    /**
     * 显示退出登录弹框
     */
    private void showLogoutDialog() {
        new RobotDialog(this)
                .builder()
                .setTitle(getString(R.string.prompt))
                .setMessage(getString(R.string.login_sure_login_quit))
                .setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * 登出
     */
    private void logout() {
        // Parameters are positional: uid first, then sessionId, each turned into a string. The
        // call returns before logout completes, and the outcome arrives later as rs_cmd 2004 in
        // NetMessage.
        ArrayList<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.uid + "");
        list.add(AppCache.sessionId + "");
        NativeCallerImpl.getInstance().invokeNative(this, 2004, list);
    }

    /**
     * 登出成功跳转至登录界面
     */
    private void updateLogoutView() {
        if (mResponse.getResult() == 0) {
            LogUtils.i(TAG, "updateLogoutView");
            // On success the cached "user" entry is blanked and the native user info is reset to 0
            // and an empty string before the switch to login.
            SharedPreferenceUtil.saveToCache(mContext,
                    "user_info", "user", "");
            NativeCaller.SetUserInfo(0, "");
            Intent intent = new Intent(mContext, ActivityLogin.class);
            // finish() removes this screen from the stack, and CLEAR_TOP also drops anything above
            // an ActivityLogin already in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // The failure toast is posted to the main thread, so it shows whichever thread
            // delivered the network reply.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RobotToast.getInsance().show(getResources().getString(R.string.login_user_logout_failed));
                }
            });
        }
    }
}
