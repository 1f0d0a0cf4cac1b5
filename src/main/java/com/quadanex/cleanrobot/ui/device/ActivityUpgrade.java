/*
 * Shows firmware upgrade progress. initViews sets the first state from intent extras, and later
 * NetMessage responses for command 3994 refresh it through updateView. Both paths clamp a download
 * percentage to 0..100 and then call updateProgress or updateInstallView by process type; each of
 * those posts its view changes with runOnUiThread. The install state is entered once, guarded by
 * mIsInstall, and then starts showUpgradeLoading. A failed 3015 response makes the screen wait two
 * seconds and select the device in AppCache.did again, and Back opens the home screen instead of
 * finishing.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.AppCache;

/**
 * Firmware upgrade progress screen. The first state comes from the launching intent, and later
 * states come from 3994 messages.
 */
public class ActivityUpgrade extends BaseActivity {
    private static final String TAG = ActivityUpgrade.class.getSimpleName();
    /**
     * Process type codes shared by the intent extra "processType" and the response field
     * "process_type"; any other value leaves the views unchanged.
     */
    private static final int TYPE_DOWNLOAD = 1;
    private static final int TYPE_INSTALL = 2;

    private TextView mTitleText;
    private TextView mStatusText;
    private ProgressBar mDownloadingProgressBar;
    private TextView mVersionText;

    /**
     * Set the first time the install state is shown, so repeated install messages do not call
     * showUpgradeLoading again.
     */
    private boolean mIsInstall = false;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_upgrade);
        mTitleText = findViewById(R.id.title_name);
        mStatusText = findViewById(R.id.device_status_text);
        mVersionText = findViewById(R.id.device_version_text);
        mDownloadingProgressBar = findViewById(R.id.device_downloading_progress_bar);

        mTitleText.setText(getString(R.string.setting_firmware_upgrade));

        // With no intent, the layout keeps its default texts and progress.
        Intent intent = getIntent();
        if (null == intent) {
            return;
        }
        try {
            int percent = intent.getIntExtra("percent", 0);
            // Without extras the screen shows a download at 0 percent and a null version text.
            int processType = intent.getIntExtra("processType", TYPE_DOWNLOAD);
            String otaPackageVersion = intent.getStringExtra("otaPackageVersion");

            if (processType == TYPE_DOWNLOAD) {
                // Clamp into the progress bar range, e.g. 120 becomes 100 and -5 becomes 0.
                if (percent < 0) {
                    percent = 0;
                }
                if (percent > 100) {
                    percent = 100;
                }
                updateProgress(percent, otaPackageVersion);
            } else if (processType == TYPE_INSTALL) {
                updateInstallView();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "getIntent Exception", e);
        }
    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default :
                break;
        }
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);

        // mResponse is filled by the base class handler called just above; without it there is no
        // result or info to read.
        if (null == mResponse) {
            return;
        }

        switch (rs_cmd) {
            case 3994:
                updateView();
                break;

            case 3015:
                // on a failed result, wait and select the device again
                if (0 != mResponse.getResult()) {
                    LogUtils.i(TAG, "SelectedDeviceId AppCache.did : " + AppCache.did);
                    // The pause runs on the thread that called NetMessage, before the device is
                    // selected again.
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "sleep Exception", e);
                    }
                    NativeCaller.SelectedDeviceId(AppCache.did);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reads percent, process_type and otaPackageVersion from the response info. A non-zero result
     * returns early, and a missing field throws inside the try, so it is logged and the screen
     * stays as it was.
     */
    private void updateView() {
        if (0 != mResponse.getResult()) {
            return;
        }
        try {
            int percent = mResponse.getInfo().get("percent").getAsInt();
            int processType = mResponse.getInfo().get("process_type").getAsInt();
            String version = mResponse.getInfo().get("otaPackageVersion").getAsString();

            LogUtils.i(TAG, "updateView -> percent : " + percent + ", processType : " + processType);

            if (processType == TYPE_DOWNLOAD) {
                if (percent < 0) {
                    percent = 0;
                }
                if (percent > 100) {
                    percent = 100;
                }
                updateProgress(percent, version);
            } else if (processType == TYPE_INSTALL) {
                updateInstallView();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "DeviceSyncInfo Exception", e);
        }
    }

    private void updateProgress(final int percent, final String version) {
        // runOnUiThread lets this be called both from initViews and from the network callback,
        // because the views are only touched inside the runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatusText.setText(getText(R.string.device_downloading));
                mDownloadingProgressBar.setProgress(percent);
                mVersionText.setText(version);
            }
        });
    }

    /**
     * Switches to the installing state: installing text, a full progress bar, then the base class
     * loading indicator.
     */
    private void updateInstallView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is read and set inside the runnable, so every check and write happens
                // on the UI thread.
                if (mIsInstall) {
                    return;
                }
                mIsInstall = true;
                mStatusText.setText(getText(R.string.device_installing));
                mDownloadingProgressBar.setProgress(100);

                showUpgradeLoading();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so this activity is not finished; it stays in its task while the
        // home screen comes to the front.
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } catch (Exception e) {
            com.dorrorix.v1.utils.LogUtils.e(TAG, "onBackPressed Exception", e);
        }
    }
}
