/*
 * Runs its start once per instance. onResume reads the saved user JSON and goes to login when
 * there is none. Otherwise it restores uid and session into AppCache, passes them to the native
 * layer and starts the device-list sync. The 2012 reply decides the next step: success moves on to
 * getDeviceList, and a failure that isSessionEnded rejects opens login.
 */
package com.quadanex.cleanrobot.ui.splash;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.quadanex.cleanrobot.application.RobotApplication;
import com.quadanex.cleanrobot.bean.UserStore;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

/**
 * The launcher: marks that the app went through the start, then opens login, or for a saved user
 * the device list path (ActivityMain or ActivityDeviceNone).
 */
public class ActivitySplash extends BaseActivity {
    private boolean mStarted;

    @Override
    protected void initViews() {
        ((RobotApplication) getApplication()).setFlag(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs again after every return to this screen, and the flag stops the lookup and
        // sync from repeating.
        if (mStarted) {
            return;
        }
        mStarted = true;
        String user = SharedPreferenceUtil.getFromCache(this, "user_info", "user");
        if (TextUtils.isEmpty(user)) {
            startLogin();
            return;
        }
        // Gson fills uid and sessionid from the saved JSON. changeUser must come first because the
        // next line reads the AppCache values it writes.
        UserStore.getInstance().changeUser(new Gson().fromJson(user, UserStore.User.class));
        NativeCaller.SetUserInfo(AppCache.uid, AppCache.sessionId);
        syncDeviceList();
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);
        if (rs_cmd != 2012 || mResponse == null) {
            return;
        }
        if (mResponse.getResult() == 0) {
            getDeviceList();
        } else if (!isSessionEnded(mResponse.getResult())) { // accountExpired() opens login for those
            // startActivity and finish are posted to the UI thread because the reply can arrive on
            // another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startLogin();
                }
            });
        }
    }

    private void startLogin() {
        startActivity(new Intent(this, ActivityLogin.class));
        finish();
    }

    @Override
    public void onClick(View v) {
    }
}
