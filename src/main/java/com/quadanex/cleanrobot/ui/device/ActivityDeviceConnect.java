/*
 * Guides a cleaning robot onto a home Wi-Fi network through the robot's own access point, and
 * registers it to the user's account. In auto mode it scans for SSIDs starting with
 * UrlInfo.WIFI_SSID_SUFFIX and joins one, either directly or after the user picks from a list. It
 * then sends the home SSID and password taken from the launching intent and waits for the device
 * serial number in ApConfigMessage. A background loop looks up the device ID by serial and then
 * selects that device, while NetMessage moves mStep from 1 to 3 on the lookup, lock and add-device
 * replies before it saves the device and opens the main screen. In manual mode the user joins the
 * access point in the system settings, and onResume starts the send. A two-minute handler message
 * or a failed step opens the error screen and uploads the stage timestamps.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.database.RobotHandler;
import com.quadanex.cleanrobot.dialog.LoadingDialog;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.dialog.WifiListDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.NetworkUtil;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ActivityDeviceConnect extends BaseActivity implements BridgeService.ApConfigCallback {

    private static final String TAG = "ActivityDeviceConnect";
    /**
     * The only message code mHandler handles; it is posted delayed to start the timeout and
     * removed on success or destroy.
     */
    private static final int MSG_TIME_OUT = 0;
    /**
     * Milliseconds: 120000 ms is two minutes, counted from connectDeviceAp in auto mode or from
     * the manual-mode emission in connectDevice.
     */
    private static final int TIME_OUT = 120000;

    private RelativeLayout mManuallyLayout;
    private RelativeLayout mAutoLayout;
    private ImageView mConnectingImage;
    private ImageView mSendingMessageImage;
    private ImageView mRobotConnectWifiImage;
    private ImageView mRobotConnectAppImage;
    private TextView mSendingMessageText;
    private TextView mRobotConnectWifiText;
    private TextView mRobotConnectAppText;
    private Button mConnectButton;
    private TextView mDeviceSsidText;

    private WifiListDialog mWifiListDialog;

    private int timeSn = 0;
    private int timeLock = 0;
    private int time = 0;

    /**
     * Holds the device access points from the latest scan, with at most one entry per SSID.
     * getDeviceAp writes it on an io thread, and the main-thread subscriber and the list dialog
     * read it by index.
     */
    private List<ScanResult> mSsidList = new ArrayList<>();
    /**
     * Backs the WifiListDialog adapter; it is refilled from mSsidList in the same order, so a
     * tapped position also indexes mSsidList.
     */
    private List<String> mSsidNames = new ArrayList<>();

    /**
     * Chooses which request each pass of the polling loop sends: a lookup by serial while false,
     * SelectedDeviceId once true.
     */
    private boolean mHasDeviceId = false;
    /**
     * Loop condition for startAddDevice. It starts true and is only ever cleared, so polling runs
     * at most until it is first cleared in this activity instance.
     */
    private boolean mKeepPolling = true;

    /**
     * Set when the user is sent to the system Wi-Fi settings; onResume consumes it to start
     * connectDevice once on return.
     */
    private boolean mIsGotoSettings = false;
    private Disposable mDisposable;
    private int mOldNetWorkId = -1;
    private NetworkUtil mNetworkUtil;
    /**
     * 1 selects the manual flow and any other value the auto flow; the value is also passed on to
     * the error screen.
     */
    private int mConnectMode = 0;

    private LoadingDialog mLinkLoadingDialog;
    /**
     * Set only after the add-device reply succeeds. It turns the timeout into a no-op and lets
     * showSuccessView leave the screen.
     */
    private boolean mIsConfigSuccess;

    /**
     * Progress gate: 0 idle, 1 serial received, 2 device ID known, 3 control lock granted. Each
     * reply type acts only in its matching step, so stray or repeated replies are ignored.
     */
    private int mStep = 0;

    /**
     * Epoch milliseconds of each stage reached. 0 means the stage was not reached, and resetTime
     * returns them all to 0.
     */
    private long mConfigSentTime, mSnReceivedTime, mDeviceIdTime, mDeviceLockTime, mTimeOutTime;
    /**
     * The literal text "null" until a serial arrives; it is uploaded with the timestamps on
     * failure.
     */
    private String mSn = "null";

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread here, so connectTimeOut runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.i(TAG, "handleMessage : " + msg);
            switch (msg.what) {
                case MSG_TIME_OUT:
                    LogUtils.i(TAG, "handleMessage : MSG_TIME_OUT");
                    connectTimeOut();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void initViews() {
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.activity_device_connect);
        setTitleName(getString(R.string.device_connect_internet));

        mManuallyLayout = findViewById(R.id.device_connect_manually_layout);
        mAutoLayout = findViewById(R.id.device_connect_auto_layout);
        mConnectingImage = findViewById(R.id.device_connecting_image);
        mSendingMessageImage = findViewById(R.id.device_sending_message_image);
        mRobotConnectWifiImage = findViewById(R.id.device_robot_connect_wifi_image);
        mRobotConnectAppImage = findViewById(R.id.device_robot_connect_app_image);
        mSendingMessageText = findViewById(R.id.device_sending_message_text);
        mRobotConnectWifiText = findViewById(R.id.device_robot_connect_wifi_text);
        mRobotConnectAppText = findViewById(R.id.device_robot_connect_app_text);
        mConnectButton = findViewById(R.id.device_connect_button);
        mDeviceSsidText = findViewById(R.id.device_connecting_ssid);

        mNetworkUtil = new NetworkUtil(mContext);
        mOldNetWorkId = mNetworkUtil.getNetWorkId();

        Intent intent = getIntent();
        if (intent != null) {
            // A missing intent or extra leaves the mode at 0, which runs the auto flow.
            mConnectMode = intent.getIntExtra("connect_mode", 0);
        }

        // mode 1: manual connection through the system wifi settings
        if (mConnectMode == 1) {
            mManuallyLayout.setVisibility(View.VISIBLE);
            mAutoLayout.setVisibility(View.GONE);
        } else {
            mManuallyLayout.setVisibility(View.GONE);
            mAutoLayout.setVisibility(View.VISIBLE);

            // Shows the first row spinning while the scan runs in the background, since the scan
            // can take tens of seconds.
            startStep(1);
            scanDeviceAp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsGotoSettings) {
            // The flag is cleared before connecting, so later resumes, for example after the app
            // is backgrounded, do not resend the configuration.
            mIsGotoSettings = false;
            connectDevice();
        }
    }

    @Override
    protected void setListeners() {
        mConnectButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_connect_button:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                // Set after starting the settings screen; the matching onResume then sends the
                // configuration.
                mIsGotoSettings = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void ApConfigMessage(int rs_cmd, String data) {
        LogUtils.i(TAG, "ApConfigMessage -> rs_cmd : " + rs_cmd + "  data : " + data);
        // The data string is the device serial. It is kept in AppCache for the native calls and in
        // mSn for the failure upload.
        AppCache.devsn = data;
        mSn = data;
        // Step 1 is what lets the next device-ID reply (3007) be accepted in NetMessage.
        mStep = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mNetworkUtil.unregisterNetworkCallback();
        }
        // This and the later stage timestamps record when each stage was reached and are uploaded
        // by startConnectErrorActivity on failure.
        mSnReceivedTime = System.currentTimeMillis();
        // Starts the background polling loop, which drives the 3007 and 3015 replies handled in
        // NetMessage.
        startAddDevice(AppCache.devsn);

        runOnUiThread(new Runnable() {
            // startStep changes views, so it is posted to the UI thread.
            @Override
            public void run() {
                startStep(2);
            }
        });
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);
        LogUtils.i(TAG, "NetMessage rs_cmd = " + rs_cmd);

        // Every case below reads mResponse, so a reply without one is ignored.
        if (mResponse == null) {
            return;
        }

        switch (rs_cmd) {
            case 3007: // device ID by SN
                // Needs both step 1 and a zero result. For example, a reply with deviceID 0 leaves
                // the step at 1, and the loop sends another lookup two seconds later.
                if (mStep == 1 && mResponse.getResult() == 0) {
                    JsonObject info = mResponse.getInfo();
                    LogUtils.i(TAG, "DeviceGetIDBySn : " + info.toString());
                    int deviceId = info.get("deviceID").getAsInt();

                    LogUtils.i(TAG, "config_  ... NetMessage deviceID = " + deviceId);
                    // Only a positive ID moves to step 2 and sets mHasDeviceId, which switches
                    // the polling loop from looking the device up by SN to sending
                    // SelectedDeviceId; otherwise the next lookup's reply is still handled.
                    if (deviceId > 0) {
                        mStep = 2;
                        AppCache.did = deviceId;
                        mHasDeviceId = true;
                        mDeviceIdTime = System.currentTimeMillis();
                    }
                }
                break;
            // Moving to step 3 and clearing mKeepPolling ends the polling loop in startAddDevice,
            // so no further lookup or SelectedDeviceId requests follow the lock.
            case 3015: // device control lock
                if (mStep == 2 && mResponse.getResult() == 0) {
                    mStep = 3;
                    LogUtils.i(TAG, "DeviceCtrlLock");
                    // The add-device request is sent once here; its 2013 reply is handled only
                    // while mStep is 3.
                    NativeCaller.UserAddDevice(AppCache.devsn);
                    AppCache.isConnected = true;
                    mKeepPolling = false;
                    mDeviceLockTime = System.currentTimeMillis();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startStep(3);
                        }
                    });
                }
                break;
            case 2013: // user add device
                if (mStep == 3) {
                    // A non-zero result resends UserAddDevice and leaves mStep at 3, so retries
                    // repeat until a reply succeeds.
                    if (mResponse.getResult() == 0) {
                        // Step 0 makes any duplicate 2013 reply fall through without saving the
                        // device twice.
                        mStep = 0;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog can be null here, because dismissLinkLoadingDialog
                                // sets it to null and auto mode never creates it.
                                if (mLinkLoadingDialog != null) {
                                    mLinkLoadingDialog.setSuccess();
                                }
                            }
                        });

                        JsonObject info = mResponse.getInfo();
                        LogUtils.i(TAG, "NetMessage: ============  " + info.toString());
                        // The reply's deviceID replaces the one stored from the 3007 lookup, and
                        // the other AppCache fields come from the same reply.
                        AppCache.did = info.get("deviceID").getAsInt();
                        AppCache.alia = info.get("alias").getAsString();
                        AppCache.version = info.get("version").getAsString();
                        AppCache.ctrlVersion = info.get("ctrlversion").getAsString();

                        Device device = new Device();
                        device.setDevid(AppCache.did);
                        device.setAlias(AppCache.alia);
                        device.setVersion(AppCache.version);
                        device.setDevsn(AppCache.devsn);
                        device.setCtrlVersion(AppCache.ctrlVersion);

                        LogUtils.i(TAG, "UserAddDevice -> device : " + device);
                        // Adds the device only if the list has no equal entry, then serializes the
                        // whole list under "deviceList".
                        if (!BridgeService.sDevices.contains(device)) {
                            BridgeService.sDevices.add(device);
                        }
                        SerializUtil.serializ(BridgeService.sDevices, mContext,"deviceList");

                        setDefaultDevice(AppCache.did);
                        setHistoryMapEnable();
                        // Sends epoch seconds and the zone offset in seconds. For example, at
                        // UTC+8 getOffset returns 28800000 ms, so 28800 is sent.
                        NativeCaller.UserSetDeviceTime((int) (System.currentTimeMillis()/1000),
                                TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000,
                                true);
                        resetForceCheck();
                        // Pauses the reply thread for one second before the success view finishes
                        // the screen.
                        sleepCurrentThread(1000);
                        mIsConfigSuccess = true;
                        showSuccessView();
                    } else {
                        NativeCaller.UserAddDevice(AppCache.devsn);
                    }
                }
                break;
            case 1001: // user online
                LogUtils.i(TAG, "User Online !");
                break;
            default:
                break;
        }
    }

    /**
     * Scan device ap.
     */
    private void scanDeviceAp() {
        LogUtils.i(TAG, "scanDeviceAp");
        // The work runs on an io thread and the count is delivered on the main thread. mDisposable
        // holds this subscription so onDestroy can dispose it; a rescan from the list dialog
        // replaces it.
        mDisposable = Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                // On Android P and later, Wi-Fi is switched off and back on with five-second
                // pauses, about ten seconds in all, before scanning starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mNetworkUtil.setWifiEnabled(false);
                    sleepCurrentThread(5000);
                    mNetworkUtil.setWifiEnabled(true);
                    sleepCurrentThread(5000);
                    mNetworkUtil.setWifiEnabled(true);
                }
                // Up to 20 scans, each with a two-second wait, so about 40 seconds at most. After
                // the loop one more scan sets both mSsidList and the count emitted, so an access
                // point seen in the loop but gone on the final scan still gives 0.
                for (int i = 0; i < 20; i++) {
                    if (getDeviceAp() > 0) {
                        break;
                    }
                }
                int size = getDeviceAp();
                emitter.onNext(size);
                LogUtils.i(TAG, "getDeviceAp size : " + size);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer apCount) throws Exception {
                        // 0 access points opens the error screen, exactly 1 is joined without
                        // asking, and 2 or more open the chooser.
                        switch (apCount) {
                            case 0:
                                startConnectErrorActivity(mConnectMode);
                                break;

                            case 1:
                                if (mSsidList.isEmpty()) {
                                    startConnectErrorActivity(mConnectMode);
                                } else {
                                    connectDeviceAp(mSsidList.get(0));
                                }
                                break;

                            default:
                                showWifiListDialog();
                                break;
                        }
                    }
                });
    }

    /**
     * Scans once and keeps the device APs found in mSsidList.
     *
     * @return how many device APs were found
     */
    private int getDeviceAp() {
        // Starts a scan, waits two seconds for results, then rebuilds mSsidList from scratch so it
        // reflects only this scan.
        LogUtils.i(TAG, "getDeviceAp");
        mNetworkUtil.startScan();
        sleepCurrentThread(2000);
        List<ScanResult> scanResultList = mNetworkUtil.getScanResults();
        mSsidList.clear();
        for (ScanResult scanResult : scanResultList) {
            // Only SSIDs beginning with the device prefix are kept. The inner loop keeps the first
            // result per SSID, so results "X-1", "X-1" and "X-2" give 2.
            if (scanResult.SSID.startsWith(UrlInfo.WIFI_SSID_SUFFIX)) {
                LogUtils.i(TAG, "scan SSID : " + scanResult.SSID);
                boolean exists = false;
                for (ScanResult added : mSsidList) {
                    if (TextUtils.equals(added.SSID, scanResult.SSID)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    mSsidList.add(scanResult);
                }
            }
        }
        return mSsidList.size();
    }

    /**
     * Blocks the calling thread. An interruption or other exception is logged and swallowed, so
     * the caller simply continues early.
     */
    private void sleepCurrentThread(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            LogUtils.i(TAG, "Thread.sleep Exception : " + e);
        }
    }

    /**
     * Positive sends the user to the Wi-Fi settings and sets mIsGotoSettings so onResume starts
     * connectDevice; negative closes the screen.
     */
    private void showNoneDeviceApDialog() {
        new RobotDialog(this).builder().setTitle(getString(R.string.device_scan_wifi_fail))
                .setMessage(getString(R.string.device_scan_wifi_fail_tip, UrlInfo.WIFI_SSID_SUFFIX))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.device_config_wifi_manually),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                mIsGotoSettings = true;
                            }
                        })
                .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).show();
    }

    /**
     * The dialog is built once on mSsidNames, which is refilled from mSsidList on every show, so a
     * rescan's list is the one shown and tapped.
     */
    private void showWifiListDialog() {
        mSsidNames.clear();
        for (ScanResult scanResult : mSsidList) {
            mSsidNames.add(scanResult.SSID);
        }
        // The listeners are attached only when the dialog is first built; later calls reuse it
        // with refreshed names.
        if (mWifiListDialog == null) {
            mWifiListDialog = new WifiListDialog(this, mSsidNames).builder();

            mWifiListDialog.setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rescanning refills mSsidList and, with two or more results, calls this
                    // method again to refresh the same dialog.
                    scanDeviceAp();
                }
            }).setNegativeButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position indexes mSsidList, which matches mSsidNames because both lists were
                    // filled in the same order above.
                    if (mSsidList.isEmpty()) {
                        startConnectErrorActivity(mConnectMode);
                    } else {
                        connectDeviceAp(mSsidList.get(position));
                    }
                }
            });
        }
        // Needed because mSsidNames was changed in place after the adapter was built.
        mWifiListDialog.notifyDataSetChanged();
        // Avoids showing the dialog a second time when a rescan refreshes it while it is already
        // open.
        if (!mWifiListDialog.isShowing()) {
            mWifiListDialog.show();
        }
    }

    /**
     * Registers this activity for native and access-point callbacks and resends the intent's
     * credentials. Unlike connectDevice, it neither checks the current SSID nor resets the
     * timestamps.
     */
    private void reconnectDevice() {
        NativeCaller.SetCallbackContext(this);
        BridgeService.setApConfigCallbackInterface(this);
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        initSocket(intent.getStringExtra("ssid"), intent.getStringExtra("password"), intent.getStringExtra("sLocalIp"));
    }

    private void connectDevice() {
        LogUtils.i(TAG, "connectDevice");
        // Clears the step and the timestamps of any earlier attempt before a new configuration is
        // sent.
        resetTime();
        // Registered before the send so the serial reply reaches ApConfigMessage.
        BridgeService.setApConfigCallbackInterface(this);
        mDisposable = Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                Intent intent = getIntent();
                if (intent == null) {
                    // With no intent nothing is emitted, so the subscriber never runs and no
                    // timeout is posted from here.
                    return;
                }

                String ssid = intent.getStringExtra("ssid");
                String password = intent.getStringExtra("password");
                String localIp = intent.getStringExtra("sLocalIp");
                String currentSsid = mNetworkUtil.getSSID();
                // The phone must currently be on a device access point; otherwise -1 leads to the
                // failure dialog and nothing is sent.
                if (TextUtils.isEmpty(currentSsid) || !currentSsid.startsWith(UrlInfo.WIFI_SSID_SUFFIX)) {
                    LogUtils.i(TAG, "qr_code is error");
                    emitter.onNext(-1);
                    return;
                }
                // Only manual mode emits 1, which posts the timeout and shows the loading dialog;
                // auto mode already posted its timeout in connectDeviceAp.
                if (mConnectMode == 1) {
                    emitter.onNext(1);
                }
                // mConfigSentTime marks when the configuration was sent; resetTime above clears the
                // earlier timestamps and step first.
                mConfigSentTime = System.currentTimeMillis();
                // Sent on the worker thread after the emission; the emitted value is handled on
                // the main thread in parallel.
                initSocket(ssid, password, localIp);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        switch (integer) {
                            case -1:
                                showConfigFailDialog();
                                break;
                            case 1:
                                mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
                                mManuallyLayout.setVisibility(View.VISIBLE);
                                mAutoLayout.setVisibility(View.GONE);

                                showLinkLoadingDialog();
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Set in connectDeviceAp when the access point is joined or added; read only inside that
     * method's worker.
     */
    boolean success = false;

    private void connectDeviceAp(ScanResult scanResult) {
        LogUtils.i(TAG, "connectDeviceAp : " + scanResult);
        // Posted before joining, so the two-minute limit covers joining the access point, sending
        // the configuration and every later step.
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
        mDisposable = Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                LogUtils.i(TAG, "addNetwork result : " + success);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android Q and later, joining goes through NetworkUtil with a callback,
                    // and emissions come from inside that callback.
                    mNetworkUtil.connectDeviceApAboveQ(ActivityDeviceConnect.this, scanResult, new NetworkUtil.RConnectCallBack() {
                        @Override
                        public void doConnect(boolean isConnect) {
                            int result = 0;
                            // On failure the phone may already be on a device access point, in
                            // which case the configuration is resent. Otherwise the error screen
                            // opens with mode 1 whatever mConnectMode is. Nothing is emitted on
                            // this path.
                            if (!isConnect) {// hotspot connection failed: reconnect if already on the device AP, else show the error page
                                Log.e(TAG, "doConnect: 热点连接失败 ， 连接失败 " + scanResult);
                                String ssid = mNetworkUtil.getSSID();
                                if (!TextUtils.isEmpty(ssid)) {
                                    if (ssid.startsWith(UrlInfo.WIFI_SSID_SUFFIX)) {
                                        Log.i(TAG, "onResume: 手动联网");
                                        reconnectDevice();
                                    } else {
                                        runOnUiThread(() -> startConnectErrorActivity(1));
                                    }
                                } else {
                                    runOnUiThread(() -> startConnectErrorActivity(1));
                                }
                                return;
                            }
                            success = true;
                            if (success) {
                                // Checks the current SSID up to 20 times, one second apart, about
                                // 20 seconds. The first match starts connectDevice and ends the
                                // loop.
                                for (int i = 0; i < 20; i++) {
                                    LogUtils.i(TAG, "Try connect device Ap : " + i);
                                    if (TextUtils.equals(mNetworkUtil.getSSID(), scanResult.SSID)) {
                                        LogUtils.i(TAG, "Connected device Ap : " + scanResult.SSID);
                                        connectDevice();
                                        result = 1;
                                        break;
                                    }
                                    sleepCurrentThread(1000);
                                }
                            }

                            // 0 means the SSID never matched, and the subscriber turns it into the
                            // error screen.
                            if (result == 0) {
                                LogUtils.i(TAG, "Can not connect " + scanResult.SSID);
                                emitter.onNext(0);
                            } else {
                                emitter.onNext(1);
                            }
                        }
                    });
                } else {
                    int result = 0;
                    WifiConfiguration configuration = mNetworkUtil.createWifiConfiguration(scanResult.SSID);
                    // Before Q, the result of adding the network decides whether polling happens;
                    // false emits 0 at once.
                    success = mNetworkUtil.addNetwork(configuration);
                    LogUtils.i(TAG, "addNetwork result : " + success);
                    if (success) {
                        for (int i = 0; i < 20; i++) {
                            LogUtils.i(TAG, "Try connect device Ap : " + i);
                            if (TextUtils.equals(mNetworkUtil.getSSID(), scanResult.SSID)) {
                                LogUtils.i(TAG, "Connected device Ap : " + scanResult.SSID);
                                connectDevice();
                                result = 1;
                                break;
                            }
                            sleepCurrentThread(1000);
                        }
                    }

                    if (result == 0) {
                        LogUtils.i(TAG, "Can not connect " + scanResult.SSID);
                        emitter.onNext(0);
                    } else {
                        emitter.onNext(1);
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Only 0 needs action here; after a 1 the flow continues through
                        // ApConfigMessage.
                        if (integer == 0) {
                            startConnectErrorActivity(mConnectMode);
                        }
                    }
                });
    }

    /**
     * Sends the home network SSID and password to the device; sLocalIp is only logged.
     */
    private void initSocket(String ssid, String password, String sLocalIp) {
        LogUtils.i(TAG, "initSocket  ssid ： " + ssid + "，password : ***"
                + "，AppCache.uid ： " + AppCache.uid + ", address : " + sLocalIp);

        // The user id from AppCache goes with the credentials; the fourth argument is always an
        // empty string here.
        NativeCaller.ApModeConnect(ssid, password, AppCache.uid,"");
    }

    private void startAddDevice(String devsn) {
        LogUtils.i(TAG, "startAddDevice : " + devsn);
        // Each run starts with serial lookups; NetMessage sets the flag once a positive device ID
        // arrives.
        mHasDeviceId = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mNetworkUtil.unregisterNetworkCallback();
        }

        // This subscription is not kept in mDisposable, so only mKeepPolling stops the loop:
        // cleared on the lock reply, on a missing cached uid, or in onDestroy.
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                // Each pass sends at most one request and then sleeps two seconds. For example, if
                // the ID arrives after the third lookup, SelectedDeviceId follows every two
                // seconds until the 3015 reply clears the flag.
                while (mKeepPolling) {
                    LogUtils.i(TAG, "config -> startAddDevice while");
                    if (!mHasDeviceId) {
                        LogUtils.i(TAG, "config -> startAddDevice QR_code = " + devsn +
                                " AppCache.uid = " + AppCache.uid);
                        // A negative uid is restored from shared preferences, and that pass sends
                        // nothing, so the lookup waits for the next pass. With no cached uid (-1),
                        // polling stops and accountExpired is called.
                        if (AppCache.uid < 0) {
                            int uid = SharedPreferenceUtil.getFromCache(ActivityDeviceConnect.this,
                                    "user_info", "uid", -1);
                            LogUtils.i(TAG, "config -> cache uid = " + uid);
                            if (uid > -1) {
                                AppCache.uid = uid;
                            } else {
                                mKeepPolling = false;
                                accountExpired();
                                return;
                            }
                        } else {
                            LogUtils.i(TAG, "UserGetDeviceIDBySN QR_code : " + devsn);
                            NativeCaller.UserGetDeviceIDBySN(devsn);
                        }
                    } else {
                        LogUtils.i(TAG, "SelectedDeviceId AppCache.did : " + AppCache.did);
                        NativeCaller.SelectedDeviceId(AppCache.did);
                    }
                    sleepCurrentThread(2000);
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    private void setDefaultDevice(int did) {
        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
        // The device id is added as a string to the list from getListParams before native command
        // 2024 is sent.
        params.add(did + "");

        // set preferential device
        NativeCallerImpl.getInstance().invokeNative(mContext, 2024, params);
    }

    private void setHistoryMapEnable() {
        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
        // The two values are sent as strings with native command 3027.
        params.add("7");
        params.add("1");

        // enable history map
        NativeCallerImpl.getInstance().invokeNative(mContext, 3027, params);
    }

    private void showSuccessView() {
        // Posted to the UI thread because it is called from the add-device reply, and it acts only
        // after mIsConfigSuccess is set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsConfigSuccess) {
                    dismissLinkLoadingDialog();
                    // Removing the pending timeout keeps connectTimeOut from opening the error
                    // screen after success.
                    mHandler.removeMessages(MSG_TIME_OUT);
                    Intent intent = new Intent(mContext, ActivityMain.class);
                    // CLEAR_TOP brings an existing main screen forward and removes the activities
                    // above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void showConfigFailDialog() {
        new RobotDialog(this).builder().setTitle(getString(R.string.device_config_fail))
                .setCancelable(false)
                .setMessage(getString(R.string.device_config_wifi_error, UrlInfo.WIFI_SSID_SUFFIX))
                .setPositiveButton(getString(R.string.device_config_wifi_try),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }).show();
    }

    private void showTimeOutDialog() {
        // The exit command is sent before the dialog is shown, so configuration stops even if the
        // dialog is never answered.
        NativeCaller.ApModeExit();
        new RobotDialog(this)
                .builder().setTitle(getString(R.string.device_config_fail))
                .setMessage(getString(R.string.device_config_wifi_time_out))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.device_config_wifi_try),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }).show();
    }

    private void showLinkLoadingDialog() {
        // Created lazily and reused; dismissLinkLoadingDialog sets it to null, so the next show
        // builds a new one.
        if (mLinkLoadingDialog == null) {
            mLinkLoadingDialog = new LoadingDialog(this).builder();
        }
        mLinkLoadingDialog.setText(getString(R.string.device_connect_linking));
        if (mLinkLoadingDialog != null && !mLinkLoadingDialog.isShowing()) {
            mLinkLoadingDialog.show();
        }
    }

    private void dismissLinkLoadingDialog() {
        if (mLinkLoadingDialog != null) {
            mLinkLoadingDialog.dismiss();
            // Setting the field to null also makes the success callback in NetMessage skip
            // setSuccess after dismissal.
            mLinkLoadingDialog = null;
        }
    }

    /**
     * ApModeExit is sent only when the user confirms; cancel leaves the configuration running.
     */
    private void showExitDialog() {
        // ApModeExit is sent only when the user confirms; cancel leaves the configuration running.
        new RobotDialog(this).builder().setTitle(getString(R.string.prompt))
                .setMessage(getString(R.string.device_config_exit_connecting))
                .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NativeCaller.ApModeExit();
                        finish();
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    private void startStep(int step) {
        // Each step finishes the previous row with a tick and spins the next one; step 4 only
        // ticks the last row and keeps the step 3 picture.
        switch (step) {
            case 1:
                mConnectingImage.setImageResource(R.drawable.img_add_1);

                mSendingMessageImage.setImageResource(R.drawable.ic_loading);
                mSendingMessageText.setTextColor(getResources().getColor(R.color.theme_color));
                startRotateAnimation(mSendingMessageImage);
                break;

            case 2:
                mConnectingImage.setImageResource(R.drawable.img_add_2);

                mSendingMessageImage.clearAnimation();
                mSendingMessageText.setTextColor(getResources().getColor(R.color.text_black));
                mSendingMessageImage.setImageResource(R.drawable.ic_tick_blue);

                mRobotConnectWifiImage.setImageResource(R.drawable.ic_loading);
                mRobotConnectWifiText.setTextColor(getResources().getColor(R.color.theme_color));
                startRotateAnimation(mRobotConnectWifiImage);
                break;

            case 3:
                mConnectingImage.setImageResource(R.drawable.img_add_3);

                mRobotConnectWifiImage.clearAnimation();
                mRobotConnectWifiText.setTextColor(getResources().getColor(R.color.text_black));
                mRobotConnectWifiImage.setImageResource(R.drawable.ic_tick_blue);

                mRobotConnectAppImage.setImageResource(R.drawable.ic_loading);
                mRobotConnectAppText.setTextColor(getResources().getColor(R.color.theme_color));
                startRotateAnimation(mRobotConnectAppImage);
                break;

            case 4:
                mConnectingImage.setImageResource(R.drawable.img_add_3);

                mRobotConnectAppText.setTextColor(getResources().getColor(R.color.text_black));
                mRobotConnectAppImage.setImageResource(R.drawable.ic_tick_blue);
                mRobotConnectAppImage.clearAnimation();
                break;
            default:
                break;
        }
    }

    private void startRotateAnimation(ImageView imageView) {
        // Rotates about the view's own centre, one turn every two seconds at a constant speed. A
        // repeat count of -1 repeats without end until clearAnimation.
        Animation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(-1);
        imageView.startAnimation(rotateAnimation);
    }

    private void connectTimeOut() {
        // Does nothing after success; otherwise the timeout time is recorded so it is part of the
        // upload.
        if (!mIsConfigSuccess) {
            mTimeOutTime = System.currentTimeMillis();
            startConnectErrorActivity(mConnectMode);
        }
    }

    private void startConnectErrorActivity(int mode) {
        // Uploads before resetTime below clears the values; in the other order only zeros and
        // "null" would be sent.
        RobotHandler.getInstance(mContext).uploadMessage(mSn, mConfigSentTime, mSnReceivedTime, mDeviceIdTime, mDeviceLockTime, mTimeOutTime);

        // Ends access-point configuration mode and, on Q and later, drops the network callback
        // before leaving.
        NativeCaller.ApModeExit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mNetworkUtil.unregisterNetworkCallback();
        }
        Intent intent = new Intent(mContext, ActivityConnectError.class);
        intent.putExtra("connect_mode", mode);
        startActivity(intent);
        resetTime();
        finish();
    }

    private void resetTime() {
        // Does not touch mHasDeviceId or mKeepPolling, so a polling loop that is already running
        // keeps its state.
        mSn = "null";
        mStep = 0;
        mConfigSentTime = 0;
        mSnReceivedTime = 0;
        mDeviceIdTime = 0;
        mDeviceLockTime = 0;
        mTimeOutTime = 0;
    }

    @Override
    public void onBackPressed() {
        // Back always goes through the confirm dialog instead of closing the screen directly.
        showExitDialog();
    }

    @Override
    protected void onDestroy() {
        // Disposes only the last subscription kept in mDisposable. The polling loop sees the
        // cleared flag after its current sleep, within about two seconds.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        dismissLinkLoadingDialog();
        mKeepPolling = false;
        // A null token removes every pending message, including the timeout, so it cannot fire
        // after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        BridgeService.setApConfigCallbackInterface(null);
        super.onDestroy();
    }
}
