/*
 * Shows the robot's firmware version and runs a firmware upgrade and the auto-install setting
 * through native commands. initView sets the upgrade button's label and enabled state from cached
 * flags and the app version. On app version 1.2.28 and later it also asks the device for the
 * auto-install status with command 3509. Tapping the button either starts an update check through
 * the activity or, after a confirm dialog, sends 3023, shows a loading dialog and arms a 50-second
 * timeout. NetMessage then settles the upgrade from 3023 and 3015 replies, which it acts on only
 * while mIsUpdating is set, and applies the 3509 and 3510 auto-install replies.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrorix.v1.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.dialog.UpdateLoadingDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.VersionUtil;

import java.util.List;

public class FirmwareUpgradeFragment extends BaseFragment {
    private static final String TAG = FirmwareUpgradeFragment.class.getSimpleName();
    /**
     * The value is in milliseconds and is passed to sendEmptyMessageDelayed. If neither a failed
     * 3023 reply nor a successful 3015 reply removes the message first, mHandler reports the
     * upgrade as failed.
     */
    private static final int TIME_OUT = 50000;//升级超过50秒，默认为失败
    private static final int MSG_TIME_OUT = 1;

    //标题栏
    private ImageView mBackImage;
    private TextView mTitleText;
    //设备固件升级
    private TextView mUpgradeText;
    private TextView mVersionText;
    private TextView mUpgradeTipText;
    private RelativeLayout mAutoInstallLayout;
    private Switch mAutoInstallSwitch;
    private View mAutoInstallLine;
    private UpdateLoadingDialog mLoadingDialog;
    /**
     * Set when the user confirms the upgrade and cleared on success, failure or timeout. While it
     * is false, 3023 and 3015 replies are ignored, so replies that are not tied to an upgrade
     * started on this screen change nothing here.
     */
    private boolean mIsUpdating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_firmware_upgrade, container, false);
        initView(view);
        setListeners();
        return view;
    }

    private void initView(View view) {
        //title
        mBackImage = view.findViewById(R.id.title_back);
        mTitleText = view.findViewById(R.id.title_name);
        //设备固件升级
        mUpgradeText = view.findViewById(R.id.firmware_upgrade_tv_text);
        mVersionText = view.findViewById(R.id.firmware_upgrade_tv_version);
        mUpgradeTipText = view.findViewById(R.id.firmware_upgrade_tip_text);
        mAutoInstallLayout = view.findViewById(R.id.firmware_auto_install_switch_layout);
        mAutoInstallSwitch = view.findViewById(R.id.firmware_auto_install_switch);
        mAutoInstallLine = view.findViewById(R.id.firmware_auto_install_line);

        mTitleText.setText(mContext.getString(R.string.setting_firmware_upgrade));
        //版本号
        String version = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "systemVersion");
        mVersionText.setText(mContext.getString(R.string.setting_firmware_upgrade_version, version));

        // A cached newVersion of 1 makes the button offer the upgrade directly. The default of 0,
        // used when nothing is cached, falls through to the app-version checks.
        int newVersion = SharedPreferenceUtil.getFromCache(mActivity, "cleanRobot", "newVersion", 0);
        if (newVersion == 1) {//检查到固件升级
            mUpgradeText.setText(mContext.getString(R.string.setting_firmware_upgrade_text));
            mUpgradeText.setEnabled(true);
            mUpgradeText.setTextColor(mContext.getResources().getColor(R.color.theme_color));
            mUpgradeTipText.setVisibility(View.VISIBLE);
        } else {
            // The label set here also acts as state. onClick compares the button text with the
            // check string to choose between checking and upgrading, so changing these strings
            // changes what a tap does.
            if(VersionUtil.compare(AppCache.version, "1.2.26") >= 0){//1.2.26及以上版本，可用手动检测
                mUpgradeText.setText(mContext.getString(R.string.setting_firmware_upgrade_check));
                mUpgradeText.setEnabled(true);
                mUpgradeText.setTextColor(mContext.getResources().getColor(R.color.theme_color));
                mUpgradeTipText.setVisibility(View.GONE);
            } else {
                // On older app versions the button shows the upgrade label but is disabled and
                // grey, so taps do not reach onClick.
                mUpgradeText.setText(mContext.getString(R.string.setting_firmware_upgrade_text));
                mUpgradeText.setEnabled(false);
                mUpgradeText.setTextColor(mContext.getResources().getColor(R.color.text_gray));
                mUpgradeTipText.setVisibility(View.GONE);
            }
        }

        if(VersionUtil.compare(AppCache.version, "1.2.28") >= 0){//可以自动安装
            // When nothing is cached, autoInstall defaults to 1, so the switch starts checked
            // until the device's 3509 reply overwrites it.
            int autoInstall = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "autoInstall", 1);
            //0代表手动升级，1或其他数代表自动升级
            mAutoInstallSwitch.setChecked(autoInstall > 0);
            mAutoInstallLayout.setVisibility(View.VISIBLE);
            mAutoInstallLine.setVisibility(View.VISIBLE);

            // Asks the device for its current auto-install status. The reply is handled under case
            // 3509 in NetMessage, which updates both the switch and the cache.
            NativeCallerImpl.getInstance().invokeNative(mActivity, 3509, null);
        } else {
            mAutoInstallLayout.setVisibility(View.GONE);
            mAutoInstallLine.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mUpgradeText.setOnClickListener(this);
        mAutoInstallLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                getFragmentManager().popBackStack();
                break;
            // The whole row carries the listener, not the Switch. The switch's shown state changes
            // only when the 3510 reply reports success.
            case R.id.firmware_auto_install_switch_layout:
                setAutoInstall();
                break;
            case R.id.firmware_upgrade_tv_text:
                // 如果当前是‘检测新版本’则弹出检测窗口，如果是‘固件升级’则弹出升级窗口，检测成功后更换控件的显示名称
                if(TextUtils.equals(mUpgradeText.getText().toString(), mContext.getString(R.string.setting_firmware_upgrade_check))){
                    //检测更新
                    mActivity.checkDeviceUpdate("", true);
                } else {
                    //固件升级
                    showDeviceUpgradeDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);
        // If no response was parsed for this message, nothing is handled. The runnables below
        // read this message's result, taken before they are posted.
        if(mResponse == null){
            return;
        }
        final int result = mResponse.getResult();

        switch (rs_cmd) {
            // 3023 answers the command sent from the confirm dialog in showDeviceUpgradeDialog.
            case 3023:
                if(!mIsUpdating){
                    return;
                }
                //确认升级结果，失败时隐藏loadingDialog
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success the loading dialog and the timeout stay in place, because
                        // completion is expected from a later 3015 message. The device is
                        // reselected 30 seconds later, and newVersion is reset in the cache so the
                        // next visit no longer offers the upgrade.
                        if (result == 0) {
                            //30s后重新选择设备
                            NativeCallerImpl.getInstance().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    NativeCaller.SelectedDeviceId(AppCache.did);
                                }
                            }, 30000);
                            SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "newVersion", 0);//已升级的情况下 默认把new_version置为0
                        } else {
                            // The timeout message is removed first so it cannot later show a
                            // second failure toast.
                            mHandler.removeMessages(MSG_TIME_OUT);
                            dismissUpdateLoadingDialog();
                            mIsUpdating = false;
                            RobotToast.getInsance().show(mContext.getString(R.string.setting_firmware_upgrade_failed));
                            // Of the three ways an upgrade can end, only this failure path leaves
                            // the screen. The timeout path stays on it.
                            getFragmentManager().popBackStack();
                        }
                    }
                });
                break;
            case 3015:
                if(!mIsUpdating){
                    return;
                }
                // A successful 3015 reply ends the upgrade. Any other result reselects the device
                // immediately and leaves the loading dialog and the timeout running, so the
                // upgrade then ends on a later 3015 reply or on the timeout.
                if (result == 0) {
                    //升级隐藏loadingDialog 弹出Toast
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.removeMessages(MSG_TIME_OUT);
                            dismissUpdateLoadingDialog();
                            mIsUpdating = false;
                            RobotToast.getInsance().show(mContext.getString(R.string.setting_firmware_upgrade_success));
                        }
                    });
                } else {
                    //重新选择设备
                    NativeCaller.SelectedDeviceId(AppCache.did);
                }
                break;
            case 3509: {
                // A failed 3509 reply leaves the switch as it was set from the cache.
                if(result != 0){
                    return;
                }
                try {
                    // check_upgrade uses the same encoding as the cached autoInstall value: 0
                    // means manual and any positive value means automatic. Any exception while
                    // reading it is caught below and only logged, so the switch stays unchanged.
                    final int checkUpgrade = mResponse.getInfo().get("check_upgrade").getAsInt();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAutoInstallSwitch.setChecked(checkUpgrade > 0);
                            SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "autoInstall", checkUpgrade);
                        }
                    });
                } catch (Exception e) {
                    LogUtils.e(TAG, "DeviceGetCheckStatus", e);
                }
            }
            break;
            // The 3510 reply only reports success or failure, so the new state is taken from the
            // switch. On success the switch is flipped and its new value is stored; for example, a
            // switch that was checked becomes unchecked and 0 is cached. On failure a
            // network-check toast is shown and nothing changes.
            case 3510:
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == 0) {
                            boolean checked = mAutoInstallSwitch.isChecked();
                            mAutoInstallSwitch.setChecked(!checked);
                            SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "autoInstall", checked ? 0 : 1);
                        } else {
                            RobotToast.getInsance().show(mContext.getString(R.string.please_check_net));
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    private void setAutoInstall() {
        // Sends the opposite of the switch's shown state: an unchecked switch sends "1"
        // (automatic) and a checked one sends "0". The switch is not touched here; case 3510 in
        // NetMessage flips it once the device accepts.
        boolean checked = mAutoInstallSwitch.isChecked();
        List params = NativeCallerImpl.getInstance().getListParams();
        if (!checked){
            params.add("1");//置为1,即为自动升级
        } else {
            params.add("0");
        }
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3510, params);
    }

    private void showDeviceUpgradeDialog() {
        new RobotDialog(mActivity).builder()
                .setTitle(mContext.getString(R.string.prompt))
                .setMessage(mContext.getString(R.string.setting_firmware_upgrade_notice))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //设备固件升级  确认升级
                        showUpdateLoadingDialog();
                        // The flag must be set before the command goes out, or the 3023 reply
                        // would be ignored. The timeout is armed at the same moment.
                        mIsUpdating = true;
                        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
                        NativeCallerImpl.getInstance().invokeNative(mActivity, 3023, null);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null).show();
    }

    /**
     * This handler runs only the upgrade timeout. The 3023 failure path and the 3015 success path
     * each remove MSG_TIME_OUT before ending the upgrade.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Clearing the flag here makes late 3023 and 3015 replies be ignored. Unlike a
                // failed 3023 reply, a timeout does not pop the fragment.
                case MSG_TIME_OUT://升级超时，提示用户升级失败
                    dismissUpdateLoadingDialog();
                    mIsUpdating = false;
                    RobotToast.getInsance().show(mContext.getString(R.string.setting_firmware_upgrade_failed));
                    break;
                default:
                    break;
            }
        }
    };

    private void dismissUpdateLoadingDialog() {
        // Does nothing if the loading dialog was never created.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    private void showUpdateLoadingDialog() {
        // The dialog is built once and reused for any later upgrade on the same fragment.
        if (mLoadingDialog == null) {
            mLoadingDialog = new UpdateLoadingDialog(mActivity).builder();
        }
        mLoadingDialog.show();
    }

    @Override
    public void onDestroy() {
        // Drops a pending timeout so it cannot show a toast or dismiss a dialog after the fragment
        // is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
