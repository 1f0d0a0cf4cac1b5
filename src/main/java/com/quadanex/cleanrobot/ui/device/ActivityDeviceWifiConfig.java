/*
 * Collects the Wi-Fi network and password a device should join, then passes them to
 * ActivityDeviceConnect along with the phone's local IP and the connect mode. On creation it
 * requests storage and location permissions, or asks for GPS to be turned on when they are already
 * granted. A denial leads to the app settings screen, and returning from there repeats the check.
 * The current Wi-Fi is read on each resume and each connectivity broadcast, and both switch the
 * next button's label; onClick picks between connecting and opening system Wi-Fi settings by that
 * label. The password last used for an SSID is cached and restored for that SSID.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorrorix.v1.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.NetworkUtil;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityDeviceWifiConfig extends BaseActivity implements NetChangeBroadcast.NetEvent {
    private static final String TAG = ActivityDeviceWifiConfig.class.getSimpleName();
    /**
     * Used both for the runtime permission request and for the app-details settings screen;
     * onActivityResult re-runs the permission check only for this code.
     */
    private final static int REQUEST_CODE = 1;
    /**
     * Request code for the location settings screen opened from showEnableLocationDialog.
     */
    private static final int REQUEST_CODE_LOCATION = 2;
    /**
     * All four are tested before asking. When any is denied, all four are requested together.
     */
    private static final String[] PERMISSIONS = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"};

    private RelativeLayout mDisconnectLayout;
    private RelativeLayout mInputLayout;
    private RelativeLayout mWatchLayout;
    private EditText mWifiPasswordEdit;
    private ImageView mPasswordEyeImage;
    private Button mNextButton;
    /**
     * Forwarded unchanged as the connect_mode extra; it stays 0 when the starting intent has none.
     */
    private int mConnectMode = 0;
    private NetChangeBroadcast mNetChangeBroadcast;
    private ImageView mWifiSSidImage;
    private View mWifiSsidLineView;
    private TextView mWifiSsidText;
    private TextView mWifiTipText;

    /**
     * Raw int from WifiInfo.getIpAddress. mLocalIpAddress holds its text form from
     * NetworkUtil.intToIp and stays null until a connected Wi-Fi has been read.
     */
    private int mLocalIp;
    private String mLocalIpAddress;

    /**
     * True while the password is masked. It starts true to match the PasswordTransformationMethod
     * set in initViews, and updatePasswordView flips it after each swap.
     */
    private boolean mIsHidden = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked once per creation; later checks come only from onActivityResult.
        requestLocationPermission();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_device_wifi_config);

        setTitleName(getString(R.string.device_add_wifi_configuration));
        mDisconnectLayout = findViewById(R.id.device_wifi_disconnect_layout);
        mInputLayout = findViewById(R.id.input_layout);
        mNextButton = findViewById(R.id.device_add_next_step);
        mWifiSsidText = findViewById(R.id.device_wifi_ssid);
        mWifiSSidImage = findViewById(R.id.device_add_wifi_image);
        mWifiSsidLineView = findViewById(R.id.device_wifi_ssid_line);
        mWifiPasswordEdit = findViewById(R.id.device_add_wifi_psw);
        mPasswordEyeImage = findViewById(R.id.device_add_password_image_eye);
        mWifiTipText = findViewById(R.id.device_wifi_tip_text);
        mWatchLayout = findViewById(R.id.device_wifi_watch_tutorial_layout);
        mWifiPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        Intent intent = getIntent();
        if (intent != null) {
            mConnectMode = intent.getIntExtra("connect_mode", 0);
        }
    }

    private boolean isLocationEnable() {
        // Only the GPS provider counts, so a device using network location alone is treated as
        // having location off.
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When all of PERMISSIONS are already granted, only the GPS state is checked. Below
            // API 23 nothing is checked.
            if (lacksPermission(PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE);
            } else {
                if (!isLocationEnable()) {
                    showEnableLocationDialog();
                }
            }
        }
    }

    public boolean lacksPermission(String[] permissions) {
        // Stops at the first permission not granted and returns true; an empty array returns
        // false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void setListeners() {
        mWifiSsidText.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mPasswordEyeImage.setOnClickListener(this);
        mWatchLayout.setOnClickListener(this);
        // The receiver is registered here and unregistered only in onDestroy, so onNetChange keeps
        // firing while the activity is in the background.
        registerNetworkReceiver();
    }

    @Override
    public void onClick(@NonNull View view) {
        switch (view.getId()) {
            case R.id.device_add_password_image_eye:
                updatePasswordView();
                break;
            case R.id.device_add_next_step:
                // The label written by onNetChange or updateWifiInfo selects the action. next_step
                // starts the connection, and any other label (no Wi-Fi, or a rejected SSID) opens
                // Wi-Fi settings.
                if (TextUtils.equals(getString(R.string.next_step), mNextButton.getText().toString())) {
                    connectDevice();
                } else {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                break;
            case R.id.device_wifi_ssid:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.device_wifi_watch_tutorial_layout:
                startTutorialActivity("Mw7SLBlxBIc");
                break;
            default:
                break;
        }
    }

    private void showEnableLocationDialog() {
        // Cancelling either this dialog or the permission dialog finishes the activity, and
        // setCancelable(false) keeps both from being dismissed any other way.
        new RobotDialog(this).builder()
                .setTitle(getString(R.string.prompt))
                .setMessage(getString(R.string.device_enabled_location))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, REQUEST_CODE_LOCATION);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateWifiInfo();
    }

    @Override
    public void onNetChange(int netType) {
        LogUtils.i(TAG, "onNetChange netType : " + netType);
        // Any netType other than 2 hides the input and shows the disconnect layout with the
        // settings label. Only 2 restores the input and rereads the Wi-Fi info.
        if (netType != 2) {
            mInputLayout.setVisibility(View.INVISIBLE);
            mDisconnectLayout.setVisibility(View.VISIBLE);
            mWifiTipText.setVisibility(View.GONE);
            mNextButton.setText(getString(R.string.device_connect_wifi_settings));
        } else {
            mInputLayout.setVisibility(View.VISIBLE);
            mDisconnectLayout.setVisibility(View.GONE);
            mNextButton.setText(getString(R.string.next_step));
            updateWifiInfo();
        }
    }

    private void updateWifiInfo() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Returns without touching the views when Wi-Fi is not connected, so the previous SSID
            // text and password stay shown.
            if (!wifiNetworkInfo.isConnected()) {
                return;
            }
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return;
            }
            NetworkUtil util = new NetworkUtil(mContext);
            mLocalIp = wifiInfo.getIpAddress();
            mLocalIpAddress = NetworkUtil.intToIp(mLocalIp);
            String ssid = util.getSSID();
            boolean is5GHz = util.is5GHz();
            LogUtils.i(TAG, "config ssid = " + ssid + " ssid = " + ssid + " ,is5GHz: " + is5GHz);

            mWifiSsidText.setText(ssid);
            // An SSID beginning with UrlInfo.WIFI_SSID_SUFFIX is shown in the error colour and the
            // next button is relabelled, so its next click opens Wi-Fi settings instead of
            // connecting. Any other SSID, including an empty one, gets the normal styling and the
            // next_step label.
            if (!TextUtils.isEmpty(ssid) && ssid.startsWith(UrlInfo.WIFI_SSID_SUFFIX)) {
                mWifiSsidText.setTextColor(getResources().getColor(R.color.theme_error));
                mWifiSSidImage.setImageResource(R.drawable.ic_wifi_red);
                mWifiSsidLineView.setBackgroundColor(getResources().getColor(R.color.theme_error));
                mWifiTipText.setVisibility(View.VISIBLE);
                mWifiTipText.setText(getString(R.string.device_wifi_error));
                mNextButton.setText(getString(R.string.device_choose_different_wifi));
            } else {
                mWifiSsidText.setTextColor(getResources().getColor(R.color.theme_black));
                mWifiSSidImage.setImageResource(R.drawable.ic_wifi_grey);
                mWifiSsidLineView.setBackgroundColor(getResources().getColor(R.color.theme_gray));
                mWifiTipText.setVisibility(View.VISIBLE);
                mWifiTipText.setText(getString(R.string.device_wifi_tip_24));
                mNextButton.setText(getString(R.string.next_step));
            }

            String cachedSsid = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "ssid");
            String cachedPassword = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "password");
            // The cached password is restored only when the cached SSID equals the current one.
            // For example, after "Home"/"pw123" was saved, returning on "Home" refills "pw123"
            // with the cursor at the end, while "Office" clears the field.
            if (cachedSsid != null && cachedSsid.equals(ssid)) {
                mWifiPasswordEdit.setText(cachedPassword);
                mWifiPasswordEdit.setSelection(cachedPassword.length());
            } else {
                mWifiPasswordEdit.setText("");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "updateWifiInfo : ", e);
        }
    }

    /**
     * 开始配网
     */
    private void connectDevice() {
        // The SSID is taken from the displayed text, so it is whatever updateWifiInfo last wrote.
        // The password is trimmed, so leading or trailing spaces are never sent or cached.
        String ssid = mWifiSsidText.getText().toString();
        String password = mWifiPasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        // Both values are cached before the character check, so an SSID or password later rejected
        // for Chinese characters is still saved and can be restored by updateWifiInfo.
        SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "ssid", ssid);
        SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "password", password);

        if (!isContainChina(ssid) && !isContainChina(password)) {
            Intent intent = new Intent(this, ActivityDeviceConnect.class);
            intent.putExtra("ssid", ssid);
            intent.putExtra("password", password);
            // sLocalIp is null if no connected Wi-Fi has been read since the activity was created.
            intent.putExtra("sLocalIp", mLocalIpAddress);
            intent.putExtra("connect_mode", mConnectMode);
            startActivity(intent);
        } else {
            RobotToast.getInsance().show(getString(R.string.device_not_support_wifi_name));
        }
    }

    public static boolean isContainChina(String str) {
        if (str.isEmpty()) return false;
        // The range U+4E00 to U+9FA5 covers the common CJK Unified Ideographs, and find() succeeds
        // on a single match, so "Home网" returns true and "Home" returns false.
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]+");
        Matcher m = p.matcher(str);
        return m.find();
    }

    private void updatePasswordView() {
        if (!mIsHidden) {
            mPasswordEyeImage.setImageResource(R.drawable.ic_eye_grey);
            mWifiPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            mPasswordEyeImage.setImageResource(R.drawable.ic_eyeno_grey);
            mWifiPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        // Puts the cursor back at the end after the transformation is swapped.
        mWifiPasswordEdit.setSelection(mWifiPasswordEdit.getText().toString().length());
        // Flipped after the views change, so the branch taken above reflects the state before the
        // click.
        mIsHidden = !mIsHidden;
    }

    private void registerNetworkReceiver() {
        if (mNetChangeBroadcast == null) {
            mNetChangeBroadcast = new NetChangeBroadcast();
        }
        // The listener is reattached on each call, so a reused receiver object still reports to
        // this activity.
        mNetChangeBroadcast.setNetEventListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetChangeBroadcast, filter);
    }

    private void unregisterNetworkReceiver() {
        if (mNetChangeBroadcast != null) {
            // The listener is detached first so no event reaches the activity during teardown. An
            // IllegalArgumentException from a receiver that is not registered is logged and
            // ignored.
            mNetChangeBroadcast.setNetEventListener(null);
            try {
                unregisterReceiver(mNetChangeBroadcast);
            } catch (IllegalArgumentException e) {
                LogUtils.e(TAG, "unregisterReceiver Exception", e);
            }
        }
    }

    private void startPermissionsActivity() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Opens this app's details page in system settings so the user can grant the
            // permissions by hand. The result returns under REQUEST_CODE, which re-runs
            // requestLocationPermission.
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception e) {
            LogUtils.e(TAG, "startPermissionsActivity Exception : " + e);
        }
    }

    private void showPermissionDialog() {
        new RobotDialog(this).builder()
                .setTitle(getString(R.string.prompt))
                .setMessage(getString(R.string.device_location_permission))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPermissionsActivity();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        LogUtils.i(TAG, "onRequest -> requestCode : " + requestCode + ", permissions : "
                + Arrays.toString(permissions) + ", grantResults : " + Arrays.toString(grantResults));
        if (requestCode == REQUEST_CODE) {
            // A denial of any of PERMISSIONS, storage or location, leads to the settings prompt.
            if (TextUtils.equals(permissions[0], PERMISSIONS[0])) {
                if (lacksPermission(PERMISSIONS)) {
                    showPermissionDialog();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "onActivityResult -> requestCode : " + requestCode);
        if (requestCode == REQUEST_CODE) {
            // Rechecks after the settings screen: if all permissions are now granted it moves on
            // to the GPS check, otherwise it requests them again.
            requestLocationPermission();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterNetworkReceiver();
        super.onDestroy();
    }
}
