/*
 * Shows the screen reached after a device connection attempt fails, and lets the user retry the
 * same connect mode, switch to the other mode, or trigger log capture. initViews reads the
 * "connect_mode" extra and sets the button and link labels from it. onClick later reads those
 * labels back to decide which mode to send to ActivityDeviceAdd, so the labels are the only state
 * that carries the mode between the two steps.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.broadcast.LogCatchBroadcast;
import com.quadanex.cleanrobot.ui.BaseActivity;

/**
 * @Describe 设备连接错误界面
 */

public class ActivityConnectError extends BaseActivity {
    private static final String TAG = "ActivityConnectError";
    private TextView mCatchLogText;
    private Button mRetryButton;
    private TextView mOtherModeText;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_connect_error);

        setTitleName(getResources().getString(R.string.device_connect_error));
        mCatchLogText = findViewById(R.id.device_catch_log);
        mRetryButton = findViewById(R.id.device_config_wifi_try_button);
        mOtherModeText = findViewById(R.id.device_connect_manually_text);

        Intent it = getIntent();
        // Without an intent the labels keep their layout values, and onClick maps whatever text
        // they hold.
        if (it == null) {
            return;
        }
        int mode = it.getIntExtra("connect_mode", 0);
        // Mode 0 gives the Wi-Fi config retry label and offers manual connect as the alternative.
        // Any other value gives the manual retry label and offers automatic connect.
        if (mode == 0) {
            mRetryButton.setText(getString(R.string.device_config_wifi_try));
            mOtherModeText.setText(getString(R.string.device_connect_manually));
        } else {
            mRetryButton.setText(getString(R.string.device_connect_manually_again));
            mOtherModeText.setText(getString(R.string.device_connect_automatically));
        }
    }

    @Override
    protected void setListeners() {
        mRetryButton.setOnClickListener(this);
        mOtherModeText.setOnClickListener(this);
        mCatchLogText.setOnClickListener(this);
    }

    @Override
    public void onClick(@NonNull View view) {
        switch (view.getId()) {
            case R.id.device_config_wifi_try_button:
                // With mode 0 this label is device_config_wifi_try, so retry sends 0. With any
                // other mode it is device_connect_manually_again, so retry sends 1. Retry
                // therefore repeats the mode the screen was opened with.
                if (TextUtils.equals(mRetryButton.getText(), getString(R.string.device_connect_manually_again))) {
                    startConnectModeActivity(1);
                } else {
                    startConnectModeActivity(0);
                }
                break;
            case R.id.device_connect_manually_text:
                // The link switches modes: the device_connect_manually label sends 1, and any
                // other label sends 0.
                if (TextUtils.equals(mOtherModeText.getText(), getString(R.string.device_connect_manually))) {
                    startConnectModeActivity(1);
                } else {
                    startConnectModeActivity(0);
                }
                break;
            case R.id.device_catch_log:
                catchConnectErrorLog();
                break;
            default:
                break;
        }
    }

    /**
     * 跳转至设备连接界面
     *
     * @param mode 连接方式
     */
    private void startConnectModeActivity(int mode) {
        Intent it = new Intent(mContext, ActivityDeviceAdd.class);
        // CLEAR_TOP drops the activities above an ActivityDeviceAdd already in the task instead of
        // stacking another copy, and the new connect_mode extra travels with the intent.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("connect_mode", mode);
        startActivity(it);
    }

    private void catchConnectErrorLog() {
        LogUtils.i(TAG, "catchConnectErrorLog");
        // The explicit component together with the action addresses the broadcast to
        // LogCatchBroadcast.
        Intent intent = new Intent(mContext, LogCatchBroadcast.class);
        intent.setAction("com.quadanex.cleanrobot.broadcast.LogCatchBroadcast");
        sendBroadcast(intent);
    }
}
