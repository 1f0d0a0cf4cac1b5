package com.quadanex.cleanrobot.ui.device;

import android.content.Intent;
import android.view.View;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.BaseActivity;

/**
 * First screen of adding a robot: tells how to put it in pairing mode and hands the connect mode
 * (0 automatic, 1 manual) on to the Wi-Fi configuration.
 */
public class ActivityDeviceAdd extends BaseActivity {
    private int mConnectMode;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_device_add);
        setTitleName(getString(R.string.device_add_wifi_configuration));
        mConnectMode = getIntent().getIntExtra("connect_mode", 0);
    }

    @Override
    protected void setListeners() {
        findViewById(R.id.device_add_start_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.device_add_start_button) {
            Intent intent = new Intent(this, ActivityDeviceWifiConfig.class);
            intent.putExtra("connect_mode", mConnectMode);
            startActivity(intent);
        }
    }
}
