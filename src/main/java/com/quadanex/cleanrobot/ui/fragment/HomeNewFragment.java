/*
 * Drives the home screen for one selected cleaning robot. It shows the map, battery, cleaning time
 * and area, status line and warning banner, and turns taps into native device commands. Device
 * replies come in through NetMessage (JSON results read by command number) and NetBinayMessage
 * (bytes passed to RobotMapApi for parsing). RobotMapApi also reports parsed status and requested
 * map ids back through listener callbacks. Both status paths end in refreshStatus and handleWarn,
 * which update the shared fields mCurrentWorkStatus and mCurrentMode; these fields decide what the
 * clean button, the mode dialogs and the area or wall editor do next. Area and wall edits make a
 * round trip: saveAreaMap sends the shapes, and the 3501/3502 replies reload them and may start
 * cleaning.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.dorrorix.v2.bean.StatusInfo;
import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.main.AreaMap;
import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.ModeAdapter;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.bean.ModeInfo;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.dialog.CleanTipRobotDialog;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.Utils;
import com.quadanex.cleanrobot.utils.VersionUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * 主页面
 */
public class HomeNewFragment extends BaseFragment implements NetChangeBroadcast.NetEvent,
        RobotMapApi.StatusListener, RobotMapApi.MapListener {
    private static final String TAG = "Robot/HomeNewFragment";

    private Dialog mLoadingDialog;

    /**
     * Delay in milliseconds before MSG_TIME_OUT closes a loading dialog that no reply has closed
     * first. Every path that opens the loading dialog and then waits for a device reply posts this
     * message right after showLoadingDialog.
     */
    private static final int TIME_OUT = 10000;

    /**
     * Handler message codes. MSG_TIME_OUT closes the loading dialog. MSG_GET_INFO asks for the
     * device's global info and then schedules itself again, so it works as a repeating poll.
     */
    private static final int MSG_TIME_OUT = 0;
    private static final int MSG_GET_MAP = 1;
    private static final int MSG_GET_INFO = 2;
    private static final int GET_MAP_TIME_OUT = 6000;
    /**
     * Gap of 30 seconds between the global-info requests that the handler keeps scheduling from
     * onCreateView until onDestroy removes all pending messages.
     */
    private static final int GET_INFO_TIME_OUT = 30000;
    /**
     * First parameter of command 3044. setCleanPreference sends 1 followed by a power value, and
     * setTwiceEnable sends 2 followed by "1" or "0" to turn repeat cleaning on or off.
     */
    private static final int CLEAN_PREFERENCE_POWER = 1;
    private static final int CLEAN_PREFERENCE_TWICE = 2;
    /**
     * Clean-mode values are also indexes into mCleanModeList and positions in the mode dialog's
     * grid. Their order must therefore match the drawable and string arrays built in
     * initCleanMode, or a tap would select the wrong entry.
     */
    private static final int CLEAN_MODE_AUTO = 0;
    private static final int CLEAN_MODE_EDGE = 1;
    private static final int CLEAN_MODE_SPIRAL = 2;
    private static final int CLEAN_MODE_TWICE = 3;
    private static final int CLEAN_MODE_SCRUBBING = 4;
    private static final int CLEAN_MODE_MANUAL = 5;
    private static final int CLEAN_MODE_AREA = 6;
    private static final int CLEAN_MODE_WALL = 7;
    private static final int CLEAN_MODE_SPOT = 8;
    /**
     * Indexes into mPowerModeList, counted from 0. The device counts its cleanPreference from 1,
     * so refreshPowerMode subtracts one and the power dialog adds one back before sending.
     */
    private static final int POWER_MODE_ECO = 0;
    private static final int POWER_MODE_NORMAL = 1;
    private static final int POWER_MODE_TURBO = 2;
    /**
     * Action value sent as the second parameter of start, pause and stop commands. The fake pause
     * (3) is used before the screen switches into area or wall editing.
     */
    private static final int MODE_CLEAN_STOP = 0;
    private static final int MODE_CLEAN_START = 1;
    private static final int MODE_CLEAN_PAUSE = 2;
    private static final int MODE_CLEAN_FAKE_PAUSE = 3;
    private ImageView mLogoImage;
    private TextView mTitleText;
    private FrameLayout mHomeMapLayout;
    private ImageView mFindImage;
    private RelativeLayout mBatteryLayout;
    private TextView mDeviceBatteryText;
    private TextView mCleanTimeText;
    private TextView mCleanAreaText;
    private ImageView mBatteryImage;
    private ImageView mRechargeImage;
    /**
     * The main start/stop button. setPlayButton switches its label between the clean and stop
     * texts, and clickCleanButton reads that label to choose between start and stop when no mode
     * rule applies.
     */
    private TextView mCleanText;
    private ImageView mPowerModeImage;
    private ImageView mCleanModeImage;
    private Dialog mPowerModeDialog;
    private Dialog mCleanModeDialog;
    private List<ModeInfo> mPowerModeList;
    private List<ModeInfo> mCleanModeList;
    private ModeAdapter mPowerModeAdapter;
    private ModeAdapter mCleanModeAdapter;
    private TextView mStatusText;
    private NetChangeBroadcast mNetChangeBroadcast;
    private LinearLayout mHomeInfoLayout;
    private RelativeLayout mHomeWarnLayout;
    private TextView mHomeWarnText;
    private RelativeLayout mAddAreaLayout;
    private ImageView mAddAreaImage;
    private SwitchCompat mPlanSwitch;
    /**
     * Set by the plan switch listener whenever the user toggles it. The next press of the clean
     * button then saves the areas with the new plan before anything else and clears this flag.
     */
    private boolean mPlanSwitchIsChange;
    private int mCleanPreference;
    /**
     * Device timezone offset in seconds, read from the 3030 reply. syncTimeZone compares it with
     * the phone's current offset and pushes the phone's offset only when the two differ.
     */
    private int mTimezone;
    private TimerTask mStopCleanTask;
    private Timer mStopCleanTimer;
    /**
     * mGetMapTimer and mGetMapTask are created together in getGlobalMapData and dropped together
     * in cancelGetMapTimer. A null task therefore means that no map poll is running.
     */
    private Timer mGetMapTimer;
    private TimerTask mGetMapTask;
    private long mDeviceTime;
    /**
     * Values passed to DeviceGetIntoModeIdle from clickCleanModeToIdle, which is used when
     * VersionUtil reports idle-mode support for AppCache.version.
     */
    private final int INTO_MODE_IDLE_AUTO = 1;
    private final int INTO_MODE_IDLE_NAVIGATION = 2;
    private final int INTO_MODE_IDLE_POINT = 3;
    private final int INTO_MODE_IDLE_SPIRAL = 4;
    private final int INTO_MODE_IDLE_EDGE = 5;
    private final int INTO_MODE_IDLE_AREA = 6;
    private final int INTO_MODE_IDLE_SCRUBBING = 7;
    private final int INTO_MODE_IDLE_EXPLORE = 8;
    /**
     * Work-mode numbers as reported in the workMode field or by getWorkingMode. WORK_MODE_DEFAULT
     * matches none of them, so once the field is reset the next report always counts as a change
     * in refreshStatus.
     */
    private final int WORK_MODE_DEFAULT = -1;
    private final int WORK_MODE_IDLE = 0;
    private final int WORK_MODE_AUTO = 1;
    private final int WORK_MODE_MANUAL = 2;
    private final int WORK_MODE_AUTO_PAUSE = 4;
    private final int WORK_MODE_GO_HOME = 5;
    private final int WORK_MODE_FIX_POINT = 6;
    private final int WORK_MODE_NAVIGATION = 7;
    private final int WORK_MODE_NAVIGATION_PAUSE = 9;
    private final int WORK_MODE_GLOBAL_GO_HOME = 10;
    private final int WORK_MODE_GLOBAL_BROKEN = 11;
    private final int WORK_MODE_NAVIGATION_GO_HOME = 12;
    private final int WORK_MODE_FIX_POINT_GO_HOME = 13;
    private final int WORK_MODE_NAVIGATION_IDLE = 14;
    private final int WORK_MODE_SCREW_CLEAN = 20;
    private final int WORK_MODE_SCREW_GO_HOME = 21;
    private final int WORK_MODE_POINT_IDLE = 22;
    private final int WORK_MODE_SCREW_IDLE = 23;
    private final int WORK_MODE_CORNERS_CLEAN = 25;
    private final int WORK_MODE_CORNERS_GO_HOME = 26;
    private final int WORK_MODE_CORNERS_PAUSE = 27;
    private final int WORK_MODE_CORNERS_IDLE = 29;
    private final int WORK_MODE_AREA_CLEAN = 30;
    private final int WORK_MODE_AREA_PAUSE = 31;
    private final int WORK_MODE_AREA_GO_HOME = 32;
    private final int WORK_MODE_AREA_BROKEN = 34;
    private final int WORK_MODE_AREA_IDLE = 35;
    private final int WORK_MODE_MOPPING_CLEAN = 36;
    private final int WORK_MODE_MOPPING_PAUSE = 37;
    private final int WORK_MODE_MOPPING_GO_HOME = 38;
    private final int WORK_MODE_MOPPING_BROKEN = 39;
    private final int WORK_MODE_MOPPING_IDLE = 40;
    private final int WORK_MODE_EXPLORE = 45;
    private final int WORK_MODE_EXPLORE_PAUSE = 46;
    private final int WORK_MODE_EXPLORE_GO_HOME = 47;
    private final int WORK_MODE_EXPLORE_BROKEN = 48;
    private final int WORK_MODE_EXPLORE_IDLE = 49;
    /**
     * Screen states passed to setStatusView. They choose the status text, its colour, the charge
     * button and which panels are visible; none of them is sent to the device.
     */
    private final int STATUS_CONNECT = 0;
    private final int STATUS_ONLINE = 1;
    private final int STATUS_WORKING = 2;
    private final int STATUS_CHARGING = 3;
    private final int STATUS_CHARGED = 4;
    private final int STATUS_RECHARGE = 5;
    private final int STATUS_OFFLINE = 6;
    /**
     * The last work mode applied by refreshWorkMode. It is reset to WORK_MODE_DEFAULT on a device
     * change, when the device goes offline and before mode switches that wait for a fresh report,
     * so that the next report repaints the whole screen.
     */
    private int mCurrentWorkStatus = WORK_MODE_DEFAULT;
    /**
     * Charge state from the last status report. When the reported mode is one of the idle modes, a
     * value of 1 picks the charging view instead of the online view.
     */
    private int mChargeStatus = -1;
    /**
     * Last battery percent received. When the fragment is hidden, onHiddenChanged writes it back
     * to the matching Device entry in BridgeService.sDevices.
     */
    private int mBatteryPower = 0;
    /**
     * mCurrentMode decides which command start, pause and stop send, and which editor opens.
     */
    private int mCurrentMode = CLEAN_MODE_AUTO;
    /**
     * The mode that was active before virtual-wall editing began. After the walls are saved with
     * auto set, it is restored so that cleaning resumes in that mode.
     */
    private int mPreviousMode = CLEAN_MODE_AUTO;
    private RobotMapApi mRobotMapApi = null;
    /**
     * History-map flag taken from each status report. Area, spot and wall editing all require it
     * to equal 1; otherwise they show the map-saving tip dialog.
     */
    private int mAreaCleanFlag = -1;
    /**
     * Most recent fault code from a status report. Charging codes block the recharge dialog, and
     * codes 2108 and 2110 stop the extra map requests made in refreshStatus.
     */
    private int mPreFaultCode = -1;
    /**
     * Index into mPowerModeList, equal to the device preference minus one. It starts at normal,
     * which matches the entry initPowerMode selects at start.
     */
    private int mPowerPreference = POWER_MODE_NORMAL;
    /**
     * Device id this screen currently shows. onHiddenChanged compares it with AppCache.did to
     * detect that a different device was chosen elsewhere.
     */
    private int mDeviceDid = -1;
    /**
     * Plan id reported by RobotMapApi or by an area reply. setPlanSwitch checks the switch when it
     * equals 1, and clickAreaCleanButton resets it to 0 before entering area mode.
     */
    private int mPlanId = 0;
    private boolean mIsAuto;
    /**
     * Time in milliseconds of the last map request or 4015 map reply. refreshStatus uses it to
     * space extra map requests at least 5 seconds apart; 0 means nothing has been recorded yet.
     */
    private long mRecTime = 0;

    // This mHandler hides BaseFragment's, where dismissLoadingDialog removes the timeout.
    @Override
    protected void dismissLoadingDialog() {
        mHandler.removeMessages(MSG_TIME_OUT);
        super.dismissLoadingDialog();
    }

    /**
     * Handler created with the no-argument constructor, so it runs on the looper of the thread
     * that constructs the fragment. It drives both the loading timeout and the repeating info
     * poll.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.i(TAG, "handleMessage : " + msg);
            switch (msg.what) {
                case MSG_TIME_OUT:
                    LogUtils.i(TAG, "handleMessage : MSG_TIME_OUT");
                    dismissLoadingDialog();
                    break;

                case MSG_GET_MAP:
                    break;

                // Sends a global-info request and then schedules itself again. Removing pending
                // copies first means only one request is ever waiting, even if the message was
                // also posted from elsewhere.
                case MSG_GET_INFO:
                    // Nothing is requested while AppCache.did is not positive, but the poll is
                    // still scheduled again below, so requests resume once a positive id is set.
                    if (AppCache.did > 0) {
                        NativeCaller.GetdeviceGlobalInfo(AppCache.did);
                    }

                    mHandler.removeMessages(MSG_GET_INFO);
                    mHandler.sendEmptyMessageDelayed(MSG_GET_INFO, GET_INFO_TIME_OUT);
                    break;
            }
        }
    };

    /**
     * Builds the views and both mode lists before initMap and setListeners, because setListeners
     * calls setButtonDisable and the map callbacks use these views. The device id is recorded so
     * onHiddenChanged can spot a switch, and the first info request is scheduled 30 seconds out.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_home_new, container, false);
        initView(view);
        initCleanMode();
        initPowerMode();
        initMap();
        setListeners();

        mDeviceDid = AppCache.did;
        mHandler.sendEmptyMessageDelayed(MSG_GET_INFO, GET_INFO_TIME_OUT);
        return view;
    }

    /**
     * Shows the first-clean tip on each creation until one of its buttons saves firstClean as 1.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.i(TAG, "onActivityCreated");
        checkFirstClean();
    }

    /**
     * When the fragment is shown with a different AppCache.did, the map, fault code, modes,
     * buttons and status are reset to a connecting state before the device is selected. The device
     * list then sets the current device and marks it offline when needed. When the fragment is
     * hidden, the last battery percent is stored on the matching Device.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (mDeviceDid != AppCache.did) {
                mDeviceDid = AppCache.did;
                LogUtils.i(TAG, "reselected DeviceId : " + mDeviceDid);

                if (mRobotMapApi != null) {
                    mRobotMapApi.resetMap();
                }

                mCurrentWorkStatus = WORK_MODE_DEFAULT;
                mPreFaultCode = -1;
                resetCleanMode();
                setButtonDisable();
                setStatusView(STATUS_CONNECT);
                mRobotMapApi.clearMd5();
            }

            // The device is selected on every show, not only after a switch. A successful 3015
            // reply then requests global info, work status, the map and the device time.
            NativeCaller.SelectedDeviceId(AppCache.did);

            for (final Device device : BridgeService.sDevices) {
                if (device.getDevid() == mDeviceDid) {
                    setCurrentDevice(device);
                    LogUtils.i(TAG, "onShow -> device : " + device);

                    // A status of 0 on the device list entry is shown as offline, which also
                    // disables the buttons and forgets the work mode.
                    if (device.getStatus() == 0) {
                        setStatusView(STATUS_OFFLINE);
                    }
                    break;
                }
            }
        } else {
            for (final Device device : BridgeService.sDevices) {
                if (device.getDevid() == mDeviceDid) {
                    device.setPowerValue(mBatteryPower);
                    break;
                }
            }
        }
    }

    /**
     * Handles JSON replies by command number after the base NetMessage has run. Each case reads
     * mResponse, and with no response nothing is handled. View changes in this method go through
     * runOnUiThread.
     */
    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);

        if (mResponse == null) {
            return;
        }

        switch (rs_cmd) {
            // A successful reply to any of 3010, 3011, 3013 or 3041 cancels the stop-clean timer.
            // startClean, pauseClean and stopClean send 3010 for auto and wall modes and 3041 for
            // edge mode.
            case 3010:
                if (mResponse.getResult() == 0) {
                    cancelStopCleanTimer();
                }
                break;
            case 3011:
                if (mResponse.getResult() == 0) {
                    cancelStopCleanTimer();
                }
                break;
            case 3013:
                if (mResponse.getResult() == 0) {
                    cancelStopCleanTimer();
                }
                break;
            case 3041:
                if (mResponse.getResult() == 0) {
                    cancelStopCleanTimer();
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RobotToast.getInsance().show(mContext.getString(R.string.set_failed));
                        }
                    });
                }
                break;
            case 3044:
                mResponse.getResult();
                break;
            // The time reply closes the loading dialog, then setTimeZone reads the device time and
            // offset and pushes the phone's offset when they differ.
            case 3030:
                dismissLoadingDialog();
                setTimeZone();
                break;
            // After a successful 3029 reply, the device time is requested again.
            case 3029:
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mResponse.getResult() == 0) {
                            NativeCaller.UserGetDeviceTime();
                        }
                    }
                });

                break;
            case 3504:
                if (mResponse.getResult() != 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RobotToast.getInsance().show(mContext.getString(R.string.set_failed));
                        }
                    });
                }
                break;
            // This is the reply to SelectedDeviceId. On success it starts fetching global info,
            // work status, map type 255 and the device time. On failure the device is selected
            // again, so failed replies keep re-sending the selection.
            case 3015:
                if (mResponse.getResult() == 0) {
                    NativeCaller.GetdeviceGlobalInfo(AppCache.did);
                    NativeCaller.GetDeviceWorkStatus();
                    getGlobalMapData(255);
                    NativeCaller.UserGetDeviceTime();
                } else {
                    LogUtils.i(TAG, "SelectedDeviceId AppCache.did : " + AppCache.did);
                    NativeCaller.SelectedDeviceId(AppCache.did);
                }
                break;
            // The work-status reply is parsed by syncDeviceStatus and follows the same path as
            // status coming from RobotMapApi.
            case 3500:
                syncDeviceStatus();
                break;
            // Area (3502) and wall (3501) list replies. setAreaInfoResult copies mIsAuto before
            // the flag is cleared below, and doParseAreaInfo may start cleaning while the flag is
            // still set.
            case 3502:
                dismissLoadingDialog();
                setAreaInfoResult();

                try {
                    doParseAreaInfo(false);
                } catch (Exception e) {
                    LogUtils.e(TAG, "doParseAreaInfo", e);
                }
                // Clearing the flag stops a later list reply that no save triggered from leaving
                // the editor or starting a clean.
                mIsAuto = false;
                break;
            case 3501:
                dismissLoadingDialog();
                setAreaInfoResult();

                try {
                    doParseAreaInfo(true);
                } catch (Exception e) {
                    LogUtils.e(TAG, "doParseWallData", e);
                }
                mIsAuto = false;
                break;

            // These replies only close the loading dialog that was opened while waiting for them.
            case 3009:
            case 3521:
                dismissLoadingDialog();
                break;
            // Marks the app as no longer connected to the device.
            case 3016:
                LogUtils.i(TAG, "DEVICE_CONTROL_UNLOCK");
                AppCache.isConnected = false;
                break;
            default:
                break;
        }
    }

    /**
     * Every binary reply goes to RobotMapApi for parsing first. A 4015 reply also counts as a map
     * arrival: it stops the poll timer, closes the loading dialog and stamps mRecTime, so
     * refreshStatus waits 5 seconds before asking for another map.
     */
    @Override
    public void NetBinayMessage(int rs_cmd, byte[] data, int dataLen) {
        super.NetBinayMessage(rs_cmd, data, dataLen);
        LogUtils.w(TAG, "NetBinaryMessage -> cmd : " + rs_cmd + ", length : " + dataLen);
        mRobotMapApi.parseMapData(rs_cmd, data);

        switch (rs_cmd) {
            case 4015:
                mRecTime = System.currentTimeMillis();
                cancelGetMapTimer();
                dismissLoadingDialog();
                mHandler.removeMessages(MSG_GET_MAP);
                break;
            default:
                break;
        }
    }

    /**
     * On losing the network, shows the no-network banner on the tip colour. When the network
     * returns, the banner is hidden only if it still shows that exact text, so a fault message is
     * left alone. The device is then selected again.
     */
    @Override
    public void onNetChange(int netType) {
        LogUtils.i(TAG, "onNetChange netType : " + netType);
        // netType 0 is treated as no network.
        if (netType == 0) {
            mHomeWarnLayout.setVisibility(View.VISIBLE);
            mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_tip));
            mHomeWarnText.setText(mContext.getString(R.string.fault_check_net_available));
        } else {
            if (mHomeWarnLayout.getVisibility() == View.VISIBLE) {
                if (TextUtils.equals(mContext.getString(R.string.fault_check_net_available), mHomeWarnText.getText().toString())) {
                    mHomeWarnLayout.setVisibility(View.GONE);
                    mHomeWarnText.setText("");
                }
            }

            NativeCaller.SelectedDeviceId(AppCache.did);
        }
    }

    /**
     * Status delivered by RobotMapApi takes the same path as the 3500 JSON reply. The history-map
     * flag and fault code are stored first, then the screen is refreshed and the banner updated.
     */
    @Override
    public void onStatusListener(StatusInfo statusInfo) {
        mAreaCleanFlag = statusInfo.getHasHistoryMap();
        int cleanTime = statusInfo.getCleanTime();
        int battery = statusInfo.getBatteryPercent();
        int cleanSize = statusInfo.getCleanSize();
        int chargeStatus = statusInfo.getChargeState();
        int workingMode = statusInfo.getWorkingMode();
        int cleanPreference = statusInfo.getCleanPreference();
        int repeatClean = statusInfo.getRepeatClean();
        int faultType = statusInfo.getFaultType();
        int faultCode = statusInfo.getFaultCode();
        mPreFaultCode = faultCode;

        refreshStatus(cleanTime, battery, cleanSize, chargeStatus, workingMode, cleanPreference, repeatClean);
        handleWarn(faultType, faultCode);
    }

    /**
     * RobotMapApi asks for a map id, and polling restarts with that id, replacing any poll already
     * running.
     */
    @Override
    public void onMapListener(int mapId) {
        getGlobalMapData(mapId);
    }

    /**
     * Selects the device again each time the screen resumes so that fresh state arrives, then
     * resumes the map view.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtils.i(TAG, "SelectedDeviceId AppCache.did : " + AppCache.did);
        NativeCaller.SelectedDeviceId(AppCache.did);

        if (mRobotMapApi != null) {
            mRobotMapApi.onResume();
        }
    }

    /**
     * Map polling stops while the screen is paused. It starts again from the 3015 reply after
     * onResume selects the device.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelGetMapTimer();

        if (mRobotMapApi != null) {
            mRobotMapApi.onPause();
        }
    }

    /**
     * Finds each view once. The warning text is set up as an endless marquee, which scrolls only
     * while it is single-line, focusable and selected.
     */
    private void initView(View view) {
        mLogoImage = view.findViewById(R.id.home_logo_image);
        mTitleText = view.findViewById(R.id.home_tv_title);
        mHomeMapLayout = view.findViewById(R.id.home_map);
        mFindImage = view.findViewById(R.id.home_find_image);
        mBatteryLayout = view.findViewById(R.id.home_battery_layout);
        mDeviceBatteryText = view.findViewById(R.id.home_battery_text);
        mBatteryImage = view.findViewById(R.id.home_battery_image_view);
        mCleanTimeText = view.findViewById(R.id.home_time_text);
        mCleanAreaText = view.findViewById(R.id.home_area_text);
        mRechargeImage = view.findViewById(R.id.home_charge_image);
        mCleanText = view.findViewById(R.id.dialog_first_clean_text);
        mPowerModeImage = view.findViewById(R.id.home_power_mode_image);
        mCleanModeImage = view.findViewById(R.id.home_clean_mode_image);
        mStatusText = view.findViewById(R.id.home_status_text);
        mPlanSwitch = view.findViewById(R.id.home_plan_switch);
        mHomeInfoLayout = view.findViewById(R.id.home_clean_info_layout);
        mHomeWarnLayout = view.findViewById(R.id.home_rl_warn);
        mHomeWarnText = view.findViewById(R.id.home_tv_warn_tip);
        mHomeWarnText.setSingleLine(true);
        mHomeWarnText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mHomeWarnText.setFocusable(true);
        mHomeWarnText.setMarqueeRepeatLimit(-1);
        mHomeWarnText.setFocusableInTouchMode(true);
        mHomeWarnText.setSelected(true);
        mAddAreaLayout = view.findViewById(R.id.home_add_area_layout);
        mAddAreaImage = view.findViewById(R.id.home_add_area_image);
        mStatusText.setText(mContext.getString(R.string.home_status_connecting));
    }

    /**
     * Every click goes to onClick. The find button and the other controls start disabled until the
     * first status report enables them. The network receiver registered here is unregistered in
     * onDestroy.
     */
    protected void setListeners() {
        mFindImage.setOnClickListener(this);
        mPowerModeImage.setOnClickListener(this);
        mCleanModeImage.setOnClickListener(this);
        mRechargeImage.setOnClickListener(this);
        mCleanText.setOnClickListener(this);
        mAddAreaLayout.setOnClickListener(this);
        mFindImage.setClickable(false);
        setButtonDisable();
        registerNetworkReceiver();
    }

    /**
     * The find button calls reLocation on the map and sends command 3040 with the device id. Both
     * start/stop views go through clickCleanButton.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_find_image:
                mRobotMapApi.reLocation();
                seekLocation();
                break;
            case R.id.home_power_mode_image:
                showPowerModeDialog();
                break;
            case R.id.home_clean_mode_image:
                showCleanModeDialog();
                break;
            case R.id.home_charge_image:
                showBackChargeDialog();
                break;
            case R.id.dialog_first_clean_text:
                clickCleanButton();
                break;
            case R.id.home_pause_image:
                clickCleanButton();
                break;
            case R.id.home_add_area_layout:
                clickAddAreaButton();
                break;
        }
    }

    /**
     * Creates the map view inside mHomeMapLayout and registers this fragment for status and map
     * callbacks. A background task then loads the cached map for the same device, or clears the
     * caches after a device change. It waits 2 seconds and clears the map background on the main
     * thread.
     */
    private void initMap() {
        mRobotMapApi = new RobotMapApi();
        mRobotMapApi.initMapView(mContext, mHomeMapLayout);
        mRobotMapApi.setStatusListener(this);
        mRobotMapApi.setMapListener(this);
        mRobotMapApi.setPlanIdListener(new RobotMapApi.PlanIdListener() {
            @Override
            public void onPlanIdListener(int planId) {
                mPlanId = planId;
            }
        });

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // 更新缓存地图
                updateCacheMapView();
                sleepCurrentThread(2000);
                emitter.onNext("");
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        mRobotMapApi.setBackground(null);
                    }
                });
    }

    /**
     * Builds one ModeInfo per clean mode from three parallel arrays indexed by CLEAN_MODE_*. Only
     * auto starts selected. Repeat cleaning is marked from the cached repeatClean value, so the
     * dialog shows it before the first status arrives.
     */
    private void initCleanMode() {
        mCleanModeList = new ArrayList<ModeInfo>();
        int[] disableResInt = {R.drawable.ic_auto_grey, R.drawable.ic_edges_grey, R.drawable.ic_spiral_grey,
                R.drawable.ic_twice_grey, R.drawable.ic_scrubbing_grey, R.drawable.ic_manual_grey, R.drawable.ic_areaclean_grey,
                R.drawable.ic_wall_grey, R.drawable.ic_spot_grey};
        int[] enableResInt = {R.drawable.ic_auto_blue, R.drawable.ic_edges_blue, R.drawable.ic_spiral_blue,
                R.drawable.ic_twice_blue, R.drawable.ic_scrubbing_blue, R.drawable.ic_manual_blue, R.drawable.ic_areaclean_blue,
                R.drawable.ic_wall_blue, R.drawable.ic_spot_blue};
        int[] textResInt = {R.string.home_mode_auto, R.string.home_mode_edge, R.string.home_mode_spiral, R.string.home_mode_twice,
                R.string.home_mode_scrubbing, R.string.home_mode_manual, R.string.home_mode_area, R.string.home_mode_virtual_wall
                , R.string.home_mode_spot};

        for (int i = 0; i < disableResInt.length; i++) {
            ModeInfo info = new ModeInfo();
            info.setDisableImageResId(disableResInt[i]);
            info.setEnableImageResId(enableResInt[i]);
            info.setTextResId(textResInt[i]);
            info.setEnable(false);

            mCleanModeList.add(info);
        }

        if (SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "repeatClean", 0) > 0) {
            mCleanModeList.get(CLEAN_MODE_TWICE).setEnable(true);
        }

        mCleanModeList.get(CLEAN_MODE_AUTO).setEnable(true);

        mCleanModeAdapter = new ModeAdapter(mActivity, mCleanModeList);
    }

    /**
     * Same pattern for the three power modes. Normal starts selected, matching the starting value
     * of mPowerPreference.
     */
    private void initPowerMode() {
        mPowerModeList = new ArrayList<ModeInfo>();
        int[] disableResInt = {R.drawable.ic_eco_grey, R.drawable.ic_normal_grey, R.drawable.ic_turbo_grey};
        int[] enableResInt = {R.drawable.ic_eco_blue, R.drawable.ic_normal_blue, R.drawable.ic_turbo_blue};
        int[] textResInt = {R.string.home_mode_eco, R.string.home_mode_normal, R.string.home_mode_turbo};

        for (int i = 0; i < disableResInt.length; i++) {
            ModeInfo info = new ModeInfo();
            info.setDisableImageResId(disableResInt[i]);
            info.setEnableImageResId(enableResInt[i]);
            info.setTextResId(textResInt[i]);
            info.setEnable(false);

            mPowerModeList.add(info);
        }

        mPowerModeList.get(POWER_MODE_NORMAL).setEnable(true);

        mPowerModeAdapter = new ModeAdapter(mActivity, mPowerModeList);
    }

    /**
     * firstClean stays 0, and the tip keeps appearing, until the tip dialog's skip or clean button
     * saves 1.
     */
    private void checkFirstClean() {
        int firstClean = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "firstClean", 0);
        LogUtils.i(TAG, "checkFirstClean : " + firstClean);

        if (firstClean == 0) {
            showStartCleanPopupWindow();
        }
    }

    /**
     * Runs on an io thread from initMap. If the cached device id differs, all per-device caches
     * are dropped and the new id is stored. If it matches, the saved map bytes are parsed as a
     * 4015 reply, the same path a live map takes, so the last map appears before the device
     * answers.
     */
    private void updateCacheMapView() {
        int cacheDid = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "cacheDevId", -1);
        LogUtils.i(TAG, "AppCache.did : " + AppCache.did + ", cacheDid : " + cacheDid);

        if (AppCache.did != cacheDid) {
            // 设备变更,清空旧设备缓存
            SharedPreferenceUtil.clearShareCache(mContext, "cleanRobot");
            SerializUtil.deleteCacheFile(mContext, "planTimeFile");
            SerializUtil.deleteCacheFile(mContext, "globalMap");
            SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "newVersion", 0);
            SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "cacheDevId", AppCache.did);
        } else {
            byte[] cacheGlobal = (byte[]) SerializUtil.derializObject(mContext, "globalMap");
            if (cacheGlobal != null && cacheGlobal.length > 0) {
                LogUtils.i(TAG, "updateGlobalMap cacheGlobal : " + cacheGlobal.length);
                mRobotMapApi.parseMapData(4015, cacheGlobal);
            }
        }
    }

    /**
     * Applies one status report on the UI thread. The power preference is checked on every report.
     * Button enabling and work-mode handling run only when the mode changed, so repeated identical
     * reports do not reset open editors. While cleaning, a map request is sent when at least 5
     * seconds have passed since the last one.
     */
    private void refreshStatus(final int cleanTime, final int battery, final double cleanSize, final int chargeStatus,
                               final int workingMode, final int cleanPreference, final int repeatClean) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChargeStatus = chargeStatus;
                mBatteryPower = battery;
                LogUtils.i(TAG, "mCurrentWorkStatus: " + mCurrentWorkStatus + ", workMode : " + workingMode + ", mCurrentMode : " + mCurrentMode);

                refreshPowerMode(cleanPreference);

                if (mCurrentWorkStatus != workingMode) {
                    setButtonEnable();
                    refreshWorkMode(workingMode);
                    mCurrentWorkStatus = workingMode;
                }

                // The first report only starts the clock. Example: with mRecTime at 10000 and the
                // time now 16000, difTime is 6000, which is over 5000, so a map is requested if
                // isNeedGetGlobalMapData allows it and the clock restarts.
                long difTime = System.currentTimeMillis() - mRecTime;
                if (mRecTime == 0) {
                    mRecTime = System.currentTimeMillis();
                } else {
                    Log.e(TAG, "getGlobalMapData-->>>> difTime : " + difTime + " ," + mRecTime);
                    if (isNeedGetGlobalMapData() && difTime > 5000) {
                        mRecTime = System.currentTimeMillis();
                        NativeCaller.DeviceMapIDGetGlobalMapData(255);
                    }
                }

                // 重复清扫
                mCleanModeList.get(CLEAN_MODE_TWICE).setEnable(repeatClean > 0);

                mBatteryLayout.setVisibility(View.VISIBLE);
                setBatteryImage(Utils.getBatteryLevel(battery));
                // Clean time is shown with at least two digits; for example 7 is shown as 07.
                mCleanTimeText.setText(String.format("%02d", cleanTime));
                // cleanSize counts hundredths, so 1234 is shown as 12.3. The "#.0" pattern drops
                // the leading zero below 1, giving .5 for 50, and the "0" prefix added below 95
                // turns that into 0.5.
                String cleanSizeString = new DecimalFormat("#.0").format(cleanSize * 0.01);

                if (cleanSize < 95) {
                    mCleanAreaText.setText("0" + cleanSizeString);
                } else {
                    mCleanAreaText.setText(cleanSizeString);
                }
            }
        });
    }

    /**
     * Levels 0 and 1 share the lowest icon. Any level above 3 shows the full icon.
     */
    private void setBatteryImage(int level) {
        switch (level) {
            case 0:
            case 1:
                mBatteryImage.setImageResource(R.drawable.ic_bat_lvl_1);
                break;
            case 2:
                mBatteryImage.setImageResource(R.drawable.ic_bat_lvl_2);
                break;
            case 3:
                mBatteryImage.setImageResource(R.drawable.ic_bat_lvl_3);
                break;
            default:
                mBatteryImage.setImageResource(R.drawable.ic_bat_lvl_4);
                break;
        }
    }

    private void getMapDelay(int workMode) {
        switch (workMode) {
            case WORK_MODE_IDLE:
            case WORK_MODE_MANUAL:
            case WORK_MODE_AUTO_PAUSE:
            case WORK_MODE_NAVIGATION_PAUSE:
            case WORK_MODE_AREA_PAUSE:
            case WORK_MODE_MOPPING_PAUSE:
                break;
            default:
                mHandler.sendEmptyMessageDelayed(MSG_GET_MAP, GET_MAP_TIME_OUT);
                break;
        }
    }

    /**
     * Updates the warning banner on the UI thread. Type 9 carries this screen's own editing tips.
     * While the add-area button is visible, only type 9 may change the banner, so device faults do
     * not hide the editing hint. Type 9 with code 0 clears only an area or wall tip; any other
     * code 0 clears the banner.
     */
    private void handleWarn(final int type, final int faultCode) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.i(TAG, "handleWarn -> type : " + type + ", faultCode : " + faultCode);
                if (mAddAreaLayout.getVisibility() == View.VISIBLE) {
                    if (type != 9) {
                        return;
                    }
                }

                if (type == 9 && faultCode == 0) {
                    if (TextUtils.equals(mHomeWarnText.getText(), mContext.getString(R.string.home_area_edit_tip)) ||
                            TextUtils.equals(mHomeWarnText.getText(), mContext.getString(R.string.home_wall_edit_tip))) {
                        mHomeWarnText.setText("");
                        mHomeWarnLayout.setVisibility(View.GONE);
                    }
                    return;
                }

                if (faultCode == 0) {
                    mHomeWarnText.setText("");
                    mHomeWarnLayout.setVisibility(View.GONE);
                    return;
                }

                // Types or codes with no case here still make the banner visible and keep its
                // previous text.
                mHomeWarnLayout.setVisibility(View.VISIBLE);

                switch (type) {
                    case 0:
                        showErrorTip(faultCode);
                        break;
                    case 1:
                        showExceptionTip(faultCode);
                        break;
                    case 2:
                        showWarningTip(faultCode);
                        break;
                    case 3:
                        showStatusTip(faultCode);
                        break;
                    case 9:
                        showExtraTip(faultCode);
                        break;
                }
            }
        });
    }

    /**
     * Only codes 100 to 200 set the colour and message. Other codes leave the previous ones in
     * place.
     */
    private void showErrorTip(int code) {
        if (code >= 100 && code <= 200) {
            mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_error));
            mHomeWarnText.setText(mContext.getString(R.string.fault_give_back));
        }
    }

    /**
     * Maps exception codes to messages on the error colour. Codes 513 and 514 share one message,
     * and unlisted codes keep the previous text.
     */
    private void showExceptionTip(int code) {
        mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_error));

        switch (code) {
            case 500:
                mHomeWarnText.setText(mContext.getString(R.string.fault_lidar_time_out));
                break;
            case 501:
                mHomeWarnText.setText(mContext.getString(R.string.fault_wheel_up));
                break;
            case 502:
                mHomeWarnText.setText(mContext.getString(R.string.fault_low_start_battery));
                break;
            case 503:
                mHomeWarnText.setText(mContext.getString(R.string.fault_dustbox_not_exist));
                break;
            case 504:
                mHomeWarnText.setText(mContext.getString(R.string.fault_geomagetism_struct));
                break;
            case 505:
                mHomeWarnText.setText(mContext.getString(R.string.fault_start_dock_failed));
                break;
            case 506:
                mHomeWarnText.setText(mContext.getString(R.string.fault_followe_ir_exception));
                break;
            case 507:
                mHomeWarnText.setText(mContext.getString(R.string.fault_relocalization_failed));
                break;
            case 508:
                mHomeWarnText.setText(mContext.getString(R.string.fault_slope_start_failed));
                break;
            case 509:
                mHomeWarnText.setText(mContext.getString(R.string.fault_cliff_ir_struct));
                break;
            case 510:
                mHomeWarnText.setText(mContext.getString(R.string.fault_bumper_struct));
                break;
            case 511:
                mHomeWarnText.setText(mContext.getString(R.string.fault_go_dock_failed));
                break;
            case 512:
                mHomeWarnText.setText(mContext.getString(R.string.fault_put_machine_dock));
                break;
            case 513:
                mHomeWarnText.setText(mContext.getString(R.string.fault_escape_failed));
                break;
            case 514:
                mHomeWarnText.setText(mContext.getString(R.string.fault_escape_failed));
                break;
            case 515:
                mHomeWarnText.setText(mContext.getString(R.string.fault_dock_clip_exception));
                break;
            case 516:
                mHomeWarnText.setText(mContext.getString(R.string.fault_battery_tempature));
                break;
            case 517:
                mHomeWarnText.setText(mContext.getString(R.string.fault_system_upgrade));
                break;
            case 518:
                mHomeWarnText.setText(mContext.getString(R.string.fault_wait_charge_finish));
                break;
            case 519:
                mHomeWarnText.setText(mContext.getString(R.string.fault_roll_brush_stall));
                break;
            case 520:
                mHomeWarnText.setText(mContext.getString(R.string.fault_side_brush_stall));
                break;
            case 521:
                mHomeWarnText.setText(mContext.getString(R.string.fault_water_box_not_exist));
                break;
            case 522:
                mHomeWarnText.setText(mContext.getString(R.string.fault_mopping_not_exist));
                break;
            case 523:
                mHomeWarnText.setText(mContext.getString(R.string.fault_handppen_dust_box_full));
                break;
            case 2003:
                mHomeWarnText.setText(mContext.getString(R.string.fault_low_power_plan_dis));
                break;
            default:
                break;
        }
    }

    /**
     * Code 2003 is the only warning with a message here.
     */
    private void showWarningTip(int code) {
        mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_error));

        switch (code) {
            case 2003:
                mHomeWarnText.setText(mContext.getString(R.string.fault_low_power_plan_dis));
                break;
            default:
                break;
        }
    }

    /**
     * Status codes also move the status line: return-home codes show the recharge state and
     * charging codes show the charging view. Code 2101 also sets the button to its stop label, and
     * codes 2107 to 2110 change only the text.
     */
    private void showStatusTip(int code) {
        mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_tip));

        switch (code) {
            case 2100:
                mHomeWarnText.setText(mContext.getString(R.string.fault_broken_go_home));
                setStatusView(STATUS_RECHARGE);
                break;
            case 2101:
                mHomeWarnText.setText(mContext.getString(R.string.fault_broken_charging));
                setStatusView(STATUS_CHARGING);
                setPlayButton(true);
                break;
            case 2102:
                mHomeWarnText.setText(mContext.getString(R.string.home_clean_ok_go_home));
                setStatusView(STATUS_RECHARGE);
                break;
            case 2103:
                mHomeWarnText.setText(mContext.getString(R.string.home_status_charging));
                setStatusView(STATUS_CHARGING);
                break;
            case 2104:
                mHomeWarnText.setText(mContext.getString(R.string.home_status_recharge));
                setStatusView(STATUS_RECHARGE);
                break;
            case 2105:
                mHomeWarnText.setText(mContext.getString(R.string.home_status_charge_finish));
                setStatusView(STATUS_CHARGED);
                break;
            case 2106:
                mHomeWarnText.setText(mContext.getString(R.string.fault_broken_charging_wait));
                setStatusView(STATUS_CHARGING);
                break;
            case 2107:
                mHomeWarnText.setText(mContext.getString(R.string.fault_global_appoint_clean));
                break;
            case 2108:
                mHomeWarnText.setText(mContext.getString(R.string.fault_robot_relocalition_ing));
                break;
            case 2109:
                mHomeWarnText.setText(mContext.getString(R.string.fault_robot_repeat_cleaning));
                break;
            case 2110:
                mHomeWarnText.setText(mContext.getString(R.string.fault_robot_self_checking));
                break;
            default:
                break;
        }
    }

    /**
     * Tips this screen raises itself with type 9: code 1 shows connecting, 2 the area editing tip
     * and 3 the wall editing tip.
     */
    private void showExtraTip(int code) {
        mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_tip));

        switch (code) {
            case 1:
                mHomeWarnText.setText(mContext.getString(R.string.home_status_connecting));
                break;
            case 2:
                mHomeWarnText.setText(mContext.getString(R.string.home_area_edit_tip));
                break;
            case 3:
                mHomeWarnText.setText(mContext.getString(R.string.home_wall_edit_tip));
                break;
        }
    }

    // 是否需要获取实时地图
    private boolean isNeedGetGlobalMapData() {
        // Codes 2110 and 2108, the self-check and relocalization texts in showStatusTip, stop
        // extra map requests. Otherwise only the five active cleaning modes ask for maps.
        if (mPreFaultCode == 2110 || mPreFaultCode == 2108) {
            return false;
        }

        return mCurrentWorkStatus == WORK_MODE_AUTO ||
                mCurrentWorkStatus == WORK_MODE_NAVIGATION ||
                mCurrentWorkStatus == WORK_MODE_CORNERS_CLEAN ||
                mCurrentWorkStatus == WORK_MODE_SCREW_CLEAN ||
                mCurrentWorkStatus == WORK_MODE_MOPPING_CLEAN;
    }

    /**
     * Reads the 3030 reply. A failed reply asks for the time again. A reply missing either field
     * is logged and ignored, leaving mTimezone unchanged.
     */
    private void setTimeZone() {
        if (mResponse.getResult() != 0) {
            NativeCaller.UserGetDeviceTime();
            return;
        }

        try {
            mDeviceTime = mResponse.getInfo().get("deviceTime").getAsLong();
            mTimezone = mResponse.getInfo().get("deviceTimezone").getAsInt();
            syncTimeZone();
        } catch (Exception e) {
            com.dorrorix.v1.utils.LogUtils.e(TAG, "setTimeZone", e);
        }
    }

    /**
     * Offsets are compared in seconds and include daylight saving at the current moment. Example:
     * a phone at UTC+8 gives 28800; if the device reports any other value, the current epoch
     * seconds and 28800 are pushed to it.
     */
    private void syncTimeZone() {
        int offect = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        Log.i(TAG, "syncTimeZone: --->>>> mobile timezone: " + offect + " ,Device mTimezone: " + mTimezone);

        if (mTimezone == offect) {
            return;
        }

        NativeCaller.UserSetDeviceTime((int)(System.currentTimeMillis() / 1000), offect, true);
    }

    /**
     * Parses a 3500 reply only when its result is 0. Every key must be present, including the
     * spellings battary and cleanPerference. A missing key throws inside the try, so nothing after
     * that read is applied and the error is only logged.
     */
    private void syncDeviceStatus() {
        if (mResponse.getResult() != 0) {
            return;
        }

        LogUtils.i(TAG, "syncDeviceStatus : " + mResponse.toString());

        try {
            mAreaCleanFlag = mResponse.getInfo().get("areaCleanFlag").getAsInt();
            final int cleanTime = mResponse.getInfo().get("cleanTime").getAsInt();
            final int battery = mResponse.getInfo().get("battary").getAsInt();
            final int cleanSize = mResponse.getInfo().get("cleanSize").getAsInt();
            final int chargeStatus = mResponse.getInfo().get("chargeStatus").getAsInt();
            final int workingMode = mResponse.getInfo().get("workMode").getAsInt();
            final int cleanPreference = mResponse.getInfo().get("cleanPerference").getAsInt();
            final int repeatClean = mResponse.getInfo().get("repeatClean").getAsInt();
            mResponse.getInfo().get("map_head_id").getAsInt();
            final int type = mResponse.getInfo().get("type").getAsInt();
            final int faultCode = mResponse.getInfo().get("faultCode").getAsInt();
            mPreFaultCode = faultCode;
            refreshStatus(cleanTime, battery, cleanSize, chargeStatus, workingMode, cleanPreference, repeatClean);
            handleWarn(type, faultCode);
        } catch (Exception e) {
            LogUtils.e(TAG, "syncDeviceStatus", e);
        }
    }

    /**
     * Restarts map polling. A new Timer sends the request for mapType at once and then every 5
     * seconds until a 4015 reply, onPause, onDestroy or the next call cancels it.
     */
    public void getGlobalMapData(final int mapType) {
        // Cancelling first means the null checks below always pass, so each call replaces both the
        // timer and the requested map type.
        cancelGetMapTimer();
        if (mGetMapTimer == null) {
            mGetMapTimer = new Timer();
        }

        if (mGetMapTask == null) {
            mGetMapTask = new TimerTask() {
                @Override
                public void run() {
                    LogUtils.i(TAG, "getGlobalMapData -> mapType : " + mapType);
                    NativeCaller.DeviceMapIDGetGlobalMapData(mapType);
                }
            };

            mGetMapTimer.schedule(mGetMapTask, 0, 5000);
        }
    }

    /**
     * Timer.cancel discards all of its scheduled tasks, and a cancelled Timer cannot be reused, so
     * getGlobalMapData always builds a new one.
     */
    public void cancelGetMapTimer() {
        if (mGetMapTimer != null) {
            mGetMapTimer.cancel();
            mGetMapTimer = null;
        }

        if (mGetMapTask != null) {
            mGetMapTask = null;
        }
    }

    private void stopCleanTimer() {
        if (mCurrentWorkStatus != WORK_MODE_AUTO && mCurrentWorkStatus != WORK_MODE_AUTO_PAUSE &&
                mCurrentWorkStatus != WORK_MODE_FIX_POINT && mCurrentWorkStatus != WORK_MODE_AREA_CLEAN &&
                mCurrentWorkStatus != WORK_MODE_AREA_PAUSE && mCurrentWorkStatus != WORK_MODE_NAVIGATION &&
                mCurrentWorkStatus != WORK_MODE_NAVIGATION_PAUSE) {
            cancelStopCleanTimer();
            return;
        }

        if (mStopCleanTimer == null) {
            mStopCleanTimer = new Timer();
        }

        if (mStopCleanTask == null) {
            mStopCleanTask = new TimerTask() {
                @Override
                public void run() {
                    stopClean(mActivity);
                }
            };

            mStopCleanTimer.schedule(mStopCleanTask, 0, 1000);
        }
    }

    /**
     * Called on successful command replies. When no timer was created, it changes nothing.
     */
    private void cancelStopCleanTimer() {
        if (mStopCleanTimer != null) {
            mStopCleanTimer.cancel();
            mStopCleanTimer = null;
        }

        if (mStopCleanTask != null) {
            mStopCleanTask = null;
        }
    }

    /**
     * Runs on each work-mode change before refreshWorkMode, which disables the controls again for
     * return-home and broken modes. Icons come from the selected entries. The repeat-clean entry
     * is skipped because it can be selected alongside a real mode.
     */
    private void setButtonEnable() {
        setPlayButton(false);
        mRechargeImage.setClickable(true);
        mPowerModeImage.setClickable(true);

        for (ModeInfo info : mPowerModeList) {
            if (info.isEnable()) {
                mPowerModeImage.setImageResource(info.getEnableImageResId());
                break;
            }
        }

        mCleanModeImage.setClickable(true);

        for (ModeInfo info : mCleanModeList) {
            if (info.isEnable()) {
                if (info.getTextResId() != R.string.home_mode_twice) {
                    mCleanModeImage.setImageResource(info.getEnableImageResId());
                    break;
                }
            }
        }
        mFindImage.setClickable(true);
    }

    /**
     * Blocks the recharge, mode and start buttons. setPlayButton and setButtonEnable make them
     * usable again.
     */
    private void setButtonDisable() {
        mRechargeImage.setClickable(false);
        mCleanText.setEnabled(false);
        mCleanText.setClickable(false);

        mPowerModeImage.setClickable(false);
        mCleanModeImage.setClickable(false);
    }

    /**
     * Always makes the start button usable again. true shows the stop label and styling, false the
     * clean label. clickCleanButton compares this label when no mode rule applies.
     */
    private void setPlayButton(boolean isPlay) {
        mCleanText.setEnabled(true);
        mCleanText.setClickable(true);
        if (isPlay) {
            mCleanText.setText(mContext.getString(R.string.home_stop));
            mCleanText.setTextColor(mContext.getResources().getColor(R.color.text_blue));
            mCleanText.setBackground(mContext.getResources().getDrawable(R.drawable.shape_stop_button_background));
        } else {
            mCleanText.setText(mContext.getString(R.string.home_clean));
            mCleanText.setTextColor(mContext.getResources().getColor(R.color.white));
            mCleanText.setBackground(mContext.getResources().getDrawable(R.drawable.shape_clean_button_background));
        }
    }

    /**
     * While charging, the recharge icon turns blue and cannot be pressed, and both mode icons
     * switch to their grey images.
     */
    private void setChargeButton(boolean isCharge) {
        if (isCharge) {
            mRechargeImage.setClickable(false);
            mRechargeImage.setImageResource(R.drawable.ic_home_blue);
            setCleanModeEnable(false);
            setPowerModeEnable(false);
        } else {
            mRechargeImage.setClickable(true);
            mRechargeImage.setImageResource(R.drawable.ic_home_grey);
            setCleanModeEnable(true);
            setPowerModeEnable(true);
        }
    }

    /**
     * Each state sets the status text, its colour and which info panels show. STATUS_OFFLINE also
     * resets mCurrentWorkStatus so that the next status report repaints everything.
     */
    private void setStatusView(int status) {
        switch (status) {
            case STATUS_CONNECT:
                mBatteryLayout.setVisibility(View.INVISIBLE);
                mHomeInfoLayout.setVisibility(View.GONE);
                mStatusText.setText(mContext.getString(R.string.home_status_connecting));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.text_gray));
                break;

            case STATUS_ONLINE:
                setChargeButton(false);
                mStatusText.setText(mContext.getString(R.string.home_status_online));
                mHomeInfoLayout.setVisibility(View.VISIBLE);
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.text_black));
                break;

            case STATUS_CHARGING:
                setChargeButton(true);
                mStatusText.setText(mContext.getString(R.string.home_status_online));
                mHomeInfoLayout.setVisibility(View.GONE);
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.text_black));
                break;

            case STATUS_CHARGED:
                setChargeButton(true);
                mHomeInfoLayout.setVisibility(View.GONE);
                mStatusText.setText(mContext.getString(R.string.home_status_online));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.text_black));
                break;

            case STATUS_WORKING:
                setChargeButton(false);
                mStatusText.setText(mContext.getString(R.string.home_status_working));
                mHomeInfoLayout.setVisibility(View.VISIBLE);
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.text_blue));
                break;

            case STATUS_RECHARGE:
                setChargeButton(false);
                mStatusText.setText(mContext.getString(R.string.home_status_working));
                mHomeInfoLayout.setVisibility(View.VISIBLE);
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.text_blue));
                break;

            case STATUS_OFFLINE:
                setButtonDisable();
                mCurrentWorkStatus = WORK_MODE_DEFAULT;
                mBatteryLayout.setVisibility(View.INVISIBLE);
                mHomeInfoLayout.setVisibility(View.GONE);
                mStatusText.setText(mContext.getString(R.string.home_status_connecting));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.text_gray));
                break;
        }
    }

    /**
     * The device counts preferences from 1 and the list from 0, so preference 3 selects index 2,
     * turbo. A repeated value returns early. An out-of-range value is still stored but changes no
     * icon.
     */
    private void refreshPowerMode(int preference) {
        if (mPowerPreference != preference - 1) {
            mPowerPreference = preference - 1;
        } else {
            return;
        }

        if (mPowerPreference < POWER_MODE_ECO || mPowerPreference > POWER_MODE_TURBO) {
            return;
        }

        for (ModeInfo info : mPowerModeList) {
            info.setEnable(false);
        }

        ModeInfo info = mPowerModeList.get(mPowerPreference);
        info.setEnable(true);
        mPowerModeImage.setImageResource(info.getEnableImageResId());
    }

    /**
     * Chooses between the blue and grey image of the selected power mode.
     */
    private void setPowerModeEnable(boolean enable) {
        if (enable) {
            ModeInfo info = mPowerModeList.get(mPowerPreference);
            info.setEnable(true);
            mPowerModeImage.setImageResource(info.getEnableImageResId());
        } else {
            ModeInfo info = mPowerModeList.get(mPowerPreference);
            info.setEnable(true);
            mPowerModeImage.setImageResource(info.getDisableImageResId());
        }
    }

    /**
     * Maps a newly reported work mode onto mCurrentMode, the mode icon, title, start button,
     * status line and editors. The plan switch is hidden first, and only area modes show it again.
     * While walls are being edited, mCurrentMode stays CLEAN_MODE_WALL: paused and idle modes
     * reopen the wall editor, and running modes keep the value so a later save can restore
     * mPreviousMode.
     */
    private void refreshWorkMode(int workMode) {
        mPlanSwitch.setVisibility(View.GONE);

        switch (workMode) {
            case WORK_MODE_IDLE:
                // In plain idle, a charge state of 1 shows the charging view.
                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }

                setPlayButton(false);
                mHomeInfoLayout.setVisibility(View.GONE);

                // Idle normally returns to auto mode with grey icons. A pending wall edit keeps
                // the wall editor open instead.
                if (mCurrentMode == CLEAN_MODE_WALL) {
                    setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                    setCleanModeFlag(CLEAN_MODE_WALL);
                    intoAreaEditView();
                } else {
                    resetCleanMode();
                    setCleanModeFlag(CLEAN_MODE_AUTO);
                    setCleanModeEnable(false);
                    setPowerModeEnable(false);
                }
                break;
            case WORK_MODE_AUTO:
                if (mCurrentMode != CLEAN_MODE_WALL) {
                    mCurrentMode = CLEAN_MODE_AUTO;
                }
                setCleanModeFlag(CLEAN_MODE_AUTO);

                setTitleText(mContext.getString(R.string.home_mode_auto));
                setStatusView(STATUS_WORKING);
                setPlayButton(true);

                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case WORK_MODE_AUTO_PAUSE:
                setPlayButton(false);
                setStatusView(STATUS_ONLINE);

                if (mCurrentMode == CLEAN_MODE_WALL) {
                    setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                    setCleanModeFlag(CLEAN_MODE_WALL);
                    intoAreaEditView();
                } else {
                    mCurrentMode = CLEAN_MODE_AUTO;
                    setTitleText(mContext.getString(R.string.home_mode_auto));
                    setCleanModeFlag(CLEAN_MODE_AUTO);
                    exitAreaEditView();
                }

                clearAreaAndSpot();
                break;
            // Return-home modes lock the controls. setButtonEnable makes them usable again on the
            // next mode change.
            case WORK_MODE_GO_HOME:
            case WORK_MODE_GLOBAL_GO_HOME:
                mCurrentMode = CLEAN_MODE_AUTO;
                setCleanModeFlag(CLEAN_MODE_AUTO);
                setTitleText(mContext.getString(R.string.home_mode_auto));
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                // The second argument of setCurrentCleanMode is true when intoAreaEditView opens
                // map editing and false when exitAreaEditView leaves it.
                mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
                exitAreaEditView();
                break;
            case WORK_MODE_FIX_POINT:
            case WORK_MODE_NAVIGATION:
                if (mCurrentMode != CLEAN_MODE_WALL) {
                    mCurrentMode = CLEAN_MODE_SPOT;
                }

                setCleanModeFlag(CLEAN_MODE_SPOT);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_spot));
                exitAreaEditView();
                break;
            case WORK_MODE_NAVIGATION_PAUSE:
                if (mCurrentMode == CLEAN_MODE_WALL) {
                    setCleanModeFlag(CLEAN_MODE_WALL);
                    intoAreaEditView();
                } else {
                    mCurrentMode = CLEAN_MODE_SPOT;
                    setCleanModeFlag(CLEAN_MODE_SPOT);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_spot));
                    intoSpotEditView();
                }

                break;
            case WORK_MODE_GLOBAL_BROKEN:
                mCurrentMode = CLEAN_MODE_AUTO;
                setCleanModeFlag(CLEAN_MODE_AUTO);
                setButtonDisable();
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_auto));
                mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
                break;
            // mCurrentMode is left unchanged here. Only the controls are locked and the recharge
            // state shown.
            case WORK_MODE_NAVIGATION_GO_HOME:
            case WORK_MODE_FIX_POINT_GO_HOME:
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);

                break;
            case WORK_MODE_NAVIGATION_IDLE:
                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }

                if (mCurrentMode == CLEAN_MODE_WALL) {
                    setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                    setCleanModeFlag(CLEAN_MODE_WALL);
                    intoAreaEditView();
                } else {
                    mCurrentMode = CLEAN_MODE_SPOT;
                    setCleanModeFlag(CLEAN_MODE_SPOT);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_spot));
                    intoSpotEditView();
                }
                break;
            // Spiral modes always replace a wall edit: the mode is set to spiral, and the editor,
            // shapes and target are cleared.
            case WORK_MODE_SCREW_CLEAN:
                mCurrentMode = CLEAN_MODE_SPIRAL;
                setCleanModeFlag(CLEAN_MODE_SPIRAL);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_spiral));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case WORK_MODE_SCREW_GO_HOME:
                mCurrentMode = CLEAN_MODE_SPIRAL;
                setCleanModeFlag(CLEAN_MODE_SPIRAL);
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                setTitleText(mContext.getString(R.string.home_mode_spiral));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            // Point idle sets spot mode but does not open the spot editor.
            case WORK_MODE_POINT_IDLE:
                mCurrentMode = CLEAN_MODE_SPOT;
                setCleanModeFlag(CLEAN_MODE_SPOT);
                setPlayButton(false);
                setTitleText(mContext.getString(R.string.home_mode_spot));

                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }
                break;
            case WORK_MODE_SCREW_IDLE:
                mCurrentMode = CLEAN_MODE_SPIRAL;
                setCleanModeFlag(CLEAN_MODE_SPIRAL);
                setPlayButton(false);
                setTitleText(mContext.getString(R.string.home_mode_spiral));
                exitAreaEditView();
                clearAreaAndSpot();

                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }
                break;
            case WORK_MODE_CORNERS_CLEAN:
                if (mCurrentMode != CLEAN_MODE_WALL) {
                    mCurrentMode = CLEAN_MODE_EDGE;
                }
                setCleanModeFlag(mCurrentMode);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_edge));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case WORK_MODE_CORNERS_GO_HOME:
                mCurrentMode = CLEAN_MODE_EDGE;
                setCleanModeFlag(CLEAN_MODE_EDGE);
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                setTitleText(mContext.getString(R.string.home_mode_edge));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case WORK_MODE_CORNERS_PAUSE:
                if (mCurrentMode == CLEAN_MODE_WALL) {
                    setCleanModeFlag(CLEAN_MODE_WALL);
                    intoAreaEditView();
                } else {
                    mCurrentMode = CLEAN_MODE_EDGE;
                    setCleanModeFlag(CLEAN_MODE_EDGE);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_edge));
                    exitAreaEditView();
                }

                clearAreaAndSpot();
                break;
            case WORK_MODE_CORNERS_IDLE:
                if (mCurrentMode == CLEAN_MODE_WALL) {
                    setCleanModeFlag(CLEAN_MODE_WALL);
                    intoAreaEditView();
                } else {
                    mCurrentMode = CLEAN_MODE_EDGE;
                    setCleanModeFlag(CLEAN_MODE_EDGE);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_edge));
                    exitAreaEditView();
                }

                clearAreaAndSpot();
                // The charge check runs last, so charging still overrides the online state set in
                // the branch above.
                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }
                break;
            case WORK_MODE_MOPPING_CLEAN:
                if (mCurrentMode != CLEAN_MODE_WALL) {
                    mCurrentMode = CLEAN_MODE_SCRUBBING;
                }
                setCleanModeFlag(mCurrentMode);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            // While an area clean runs, the plan switch is shown greyed out and the navigation
            // target is cleared.
            case WORK_MODE_AREA_CLEAN:
                if (mCurrentMode != CLEAN_MODE_WALL) {
                    mCurrentMode = CLEAN_MODE_AREA;
                }
                setCleanModeFlag(mCurrentMode);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_area));
                exitAreaEditView();
                setPlanSwitch(false);
                mRobotMapApi.clearNavigationPose();
                break;
            case WORK_MODE_AREA_PAUSE:
                if (mCurrentMode == CLEAN_MODE_WALL) {
                    setCleanModeFlag(CLEAN_MODE_WALL);
                    intoAreaEditView();
                } else {
                    mCurrentMode = CLEAN_MODE_AREA;
                    setCleanModeFlag(CLEAN_MODE_AREA);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_area));
                    intoAreaEditView();
                }

                setPlanSwitch(false);
                mRobotMapApi.clearNavigationPose();
                break;
            case WORK_MODE_AREA_GO_HOME:
                mCurrentMode = CLEAN_MODE_AREA;
                setCleanModeFlag(CLEAN_MODE_AREA);
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                setTitleText(mContext.getString(R.string.home_mode_area));
                exitAreaEditView();
                mRobotMapApi.clearNavigationPose();
                break;
            case WORK_MODE_MOPPING_BROKEN:
                mCurrentMode = CLEAN_MODE_SCRUBBING;
                setCleanModeFlag(CLEAN_MODE_SCRUBBING);
                setButtonDisable();
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case WORK_MODE_AREA_BROKEN:
                mCurrentMode = CLEAN_MODE_AREA;
                setCleanModeFlag(CLEAN_MODE_AREA);
                setButtonDisable();
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_area));
                exitAreaEditView();
                mRobotMapApi.clearNavigationPose();
                break;
            // Area idle opens the area editor with a usable plan switch. The early break keeps the
            // wall editor when walls are being edited.
            case WORK_MODE_AREA_IDLE:
                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }

                if (mCurrentMode == CLEAN_MODE_WALL) {
                    setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                    setCleanModeFlag(CLEAN_MODE_WALL);
                    intoAreaEditView();
                    break;
                }

                mCurrentMode = CLEAN_MODE_AREA;
                setCleanModeFlag(CLEAN_MODE_AREA);
                setPlayButton(false);
                setTitleText(mContext.getString(R.string.home_mode_area));
                intoAreaEditView();

                setPlanSwitch(true);
                mRobotMapApi.clearNavigationPose();
                break;
            case WORK_MODE_MOPPING_PAUSE:
                if (mCurrentMode == CLEAN_MODE_WALL) {
                    setCleanModeFlag(CLEAN_MODE_WALL);
                    intoAreaEditView();
                } else {
                    mCurrentMode = CLEAN_MODE_SCRUBBING;
                    setCleanModeFlag(CLEAN_MODE_SCRUBBING);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                    exitAreaEditView();
                }

                clearAreaAndSpot();
                break;
            case WORK_MODE_MOPPING_GO_HOME:
                mCurrentMode = CLEAN_MODE_SCRUBBING;
                setCleanModeFlag(CLEAN_MODE_SCRUBBING);
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case WORK_MODE_MOPPING_IDLE:
                if (mCurrentMode == CLEAN_MODE_WALL) {
                    setCleanModeFlag(CLEAN_MODE_WALL);
                    intoAreaEditView();
                } else {
                    mCurrentMode = CLEAN_MODE_SCRUBBING;
                    setCleanModeFlag(CLEAN_MODE_SCRUBBING);
                    setPlayButton(false);
                    setStatusView(STATUS_ONLINE);
                    setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                    exitAreaEditView();
                }

                clearAreaAndSpot();
                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }
                break;
            // Manual mode hands the screen over to ManualControlFragment.
            case WORK_MODE_MANUAL:
                startManualControl();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the title text in place of the logo. resetCleanMode switches the logo back.
     */
    private void setTitleText(String text) {
        mLogoImage.setVisibility(View.GONE);
        mTitleText.setVisibility(View.VISIBLE);
        mTitleText.setText(text);
    }

    /**
     * Closes the loading dialog opened by the manual-mode request before the screen switches.
     */
    private void startManualControl() {
        dismissLoadingDialog();
        ((ActivityMain) mActivity).startFragment(this, new ManualControlFragment());
    }

    /**
     * Nothing happens while the fault code reports charging or charged (2101, 2103, 2105, 2106).
     * During any return-home or broken state the dialog offers to cancel returning; otherwise it
     * offers to start returning. The choice becomes the enable flag of command 3008.
     */
    private void showBackChargeDialog() {
        if (mPreFaultCode == 2103 ||
                mPreFaultCode == 2105 || mPreFaultCode == 2101 || mPreFaultCode == 2106) {
            return;
        }

        String message;
        final boolean enCharge;

        if (mCurrentWorkStatus == WORK_MODE_GO_HOME || mCurrentWorkStatus == WORK_MODE_GLOBAL_GO_HOME ||
                mCurrentWorkStatus == WORK_MODE_GLOBAL_BROKEN || mCurrentWorkStatus == WORK_MODE_NAVIGATION_GO_HOME ||
                mCurrentWorkStatus == WORK_MODE_FIX_POINT_GO_HOME || mCurrentWorkStatus == WORK_MODE_SCREW_GO_HOME ||
                mCurrentWorkStatus == WORK_MODE_CORNERS_GO_HOME || mCurrentWorkStatus == WORK_MODE_AREA_GO_HOME ||
                mCurrentWorkStatus == WORK_MODE_MOPPING_GO_HOME) {
            message = mContext.getString(R.string.home_dialog_charge_cancel);
            enCharge = false;
        } else {
            message = mContext.getString(R.string.home_dialog_charge_ok);
            enCharge = true;
        }

        RobotDialog robotDialog = new RobotDialog(mActivity).builder();
        robotDialog.setTitle(mContext.getString(R.string.prompt));
        robotDialog.setMessage(message)
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickBackCharge(enCharge);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    /**
     * Sends the device id and "true" or "false", as strings, with command 3008.
     */
    private void clickBackCharge(boolean enable) {
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + AppCache.did);
        params.add("" + enable);
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3008, params);
    }

    /**
     * Returns the header to the logo, hides the add-area button, sets auto mode without editing
     * and clears shapes and target. Callers set the mode icon themselves afterwards.
     */
    private void resetCleanMode() {
        // 重置清扫模式
        LogUtils.i(TAG, "resetCleanMode");
        mLogoImage.setVisibility(View.VISIBLE);
        mTitleText.setVisibility(View.GONE);
        mTitleText.setText(mContext.getString(R.string.home_mode_auto));
        mAddAreaLayout.setVisibility(View.GONE);
        mCurrentMode = CLEAN_MODE_AUTO;
        mRobotMapApi.setCurrentCleanMode(CLEAN_MODE_AUTO, false);
        clearAreaAndSpot();
    }

    private void clearAreaAndSpot() {
        // 清空区域及目标点
        mRobotMapApi.clearAreaMap();
        mRobotMapApi.clearNavigationPose();
    }

    /**
     * Toggles repeat cleaning. An enabled toggle is turned off at once. Otherwise turbo power
     * blocks it with a notice, and the usual path asks for confirmation first. The tile itself
     * updates when the next status report arrives.
     */
    private void clickTwiceButton() {
        if (mCleanModeList.get(CLEAN_MODE_TWICE).isEnable()) {
            dismissCleanModeDialog();
            setTwiceEnable(false);
        } else  {
            if (mPowerModeList.get(POWER_MODE_TURBO).isEnable()) {
                dismissCleanModeDialog();
                showNotCompatibleDialog();
            } else {
                showTwiceTipDialog();
            }
        }
    }

    /**
     * Sends command 3044 with preference 2 and "1" or "0". mCleanModeList is not changed here;
     * refreshStatus sets the tile from the device's repeatClean value.
     */
    private void setTwiceEnable(boolean enable) {
        mCleanPreference = CLEAN_PREFERENCE_TWICE;

        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + CLEAN_PREFERENCE_TWICE);

        if (enable) {
            params.add("1");
        } else {
            params.add("0");
        }

        NativeCallerImpl.getInstance().invokeNative(mActivity, 3044, params);
    }

    private void showTwiceTipDialog() {
        RobotDialog robotDialog = new RobotDialog(mActivity).builder();
        robotDialog.setTitle(mContext.getString(R.string.prompt));
        robotDialog.setMessage(mContext.getString(R.string.home_dialog_clean_twice))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissCleanModeDialog();
                        setTwiceEnable(true);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    private void showNotCompatibleDialog() {
        RobotDialog robotDialog = new RobotDialog(mActivity).builder();
        robotDialog.setTitle(mContext.getString(R.string.prompt));
        robotDialog.setMessage(mContext.getString(R.string.home_mode_not_compatible))
                .setPositiveButton(mContext.getString(R.string.ok), null)
                .show();
    }

    /**
     * Decides what the main button does. Unsaved area or wall edits, or a toggled plan switch, are
     * saved first with auto set, so the save reply starts cleaning. Otherwise the current mode and
     * work state choose start, stop, pause or an end-task prompt. Anything unmatched, such as
     * spiral, falls back to the button's own label.
     */
    private void clickCleanButton() {
        if ((mRobotMapApi.getIsEdit() || mPlanSwitchIsChange) &&
                (mCurrentMode == CLEAN_MODE_AREA || mCurrentMode == CLEAN_MODE_WALL)) {
            saveAreaMap(true);
            mPlanSwitchIsChange = false;
            return;
        }

        if (mCurrentMode == CLEAN_MODE_AUTO || mCurrentMode == CLEAN_MODE_WALL ||
                mCurrentMode == CLEAN_MODE_SPOT || mCurrentMode == CLEAN_MODE_SCRUBBING ||
                mCurrentMode == CLEAN_MODE_EDGE || mCurrentMode == CLEAN_MODE_AREA) {
            // Idle and paused states start or resume. FIX_POINT stops. Running states pause.
            // Broken states ask before stopping.
            if (mCurrentWorkStatus == WORK_MODE_IDLE ||
                    mCurrentWorkStatus == WORK_MODE_NAVIGATION_IDLE ||
                    mCurrentWorkStatus == WORK_MODE_AREA_IDLE ||
                    mCurrentWorkStatus == WORK_MODE_AUTO_PAUSE ||
                    mCurrentWorkStatus == WORK_MODE_NAVIGATION_PAUSE ||
                    mCurrentWorkStatus == WORK_MODE_CORNERS_PAUSE ||
                    mCurrentWorkStatus == WORK_MODE_AREA_PAUSE) {
                startClean(mActivity);
                return;
            } else if (mCurrentWorkStatus == WORK_MODE_FIX_POINT) {
                stopClean(mActivity);
                return;
            } else if (mCurrentWorkStatus == WORK_MODE_AUTO ||
                    mCurrentWorkStatus == WORK_MODE_MOPPING_CLEAN ||
                    mCurrentWorkStatus == WORK_MODE_AREA_CLEAN ||
                    mCurrentWorkStatus == WORK_MODE_CORNERS_CLEAN ||
                    mCurrentWorkStatus == WORK_MODE_NAVIGATION) {
                pauseClean(mActivity);
                return;
            } else if (mCurrentWorkStatus == WORK_MODE_AREA_BROKEN ||
                    mCurrentWorkStatus == WORK_MODE_MOPPING_BROKEN ||
                    mCurrentWorkStatus == WORK_MODE_GLOBAL_BROKEN) {
                showEndTaskDialog();
                return;
            }
        }

        if (TextUtils.equals(mCleanText.getText().toString(), mContext.getString(R.string.home_clean))) {
            startClean(mActivity);
        } else {
            stopClean(mActivity);
        }
    }

    /**
     * Enters area mode. It needs the history map setting enabled (default 1) and mAreaCleanFlag
     * equal to 1. A running area clean is suspended with the fake pause, a paused or idle one just
     * opens the editor, and anything else is stopped. Then the work mode is reset and map type 511
     * is requested under a timed loading dialog.
     */
    private void clickAreaCleanButton() {
        int enable = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "historyMapEnable", 1);

        if (enable == 0) {
            Toast.makeText(mContext, mContext.getString(R.string.home_enable_memory_map_tip), Toast.LENGTH_LONG).show();
            return;
        }

        if (mAreaCleanFlag != 1) {
            showMapSaveTipDialog();
            return;
        }

        // Plan 0 until the area reply reports the saved plan.
        mPlanId = 0;
        mCurrentMode = CLEAN_MODE_AREA;
        if (mCurrentWorkStatus == WORK_MODE_AREA_CLEAN) {
            pauseFakeClean(mContext);
        } else if (mCurrentWorkStatus == WORK_MODE_AREA_PAUSE || mCurrentWorkStatus == WORK_MODE_AREA_IDLE) {
            intoAreaEditView();
            return;
        } else {
            stopClean(mContext);
        }

        // Forgetting the work mode makes the next report apply in full, which opens the area
        // editor for area idle or area pause.
        mCurrentWorkStatus = WORK_MODE_DEFAULT;
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
        showLoadingDialog();
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
        getGlobalMapData(511);
    }

    /**
     * Enters virtual-wall editing. Idle states are handled by handleIdleWallClick when its version
     * check passes; otherwise charging, a missing map or an unsupported state shows a toast. From
     * a running state the clean is suspended and the mode switched, leaving the editor to the next
     * report. From a paused state the editor opens at once. The previous mode is kept so the save
     * can resume it.
     */
    private void clickWallCleanButton() {
        LogUtils.i(TAG, "clickWallCleanButton -> mCurrentMode : " + mCurrentMode +
                ", mCurrentWorkStatus : " + mCurrentWorkStatus);
        if (handleIdleWallClick()) {
            return;
        }

        if (mChargeStatus == 1) {
            Toast.makeText(mContext, mContext.getString(R.string.home_wall_auto_clean_tip), Toast.LENGTH_LONG).show();
            return;
        }

        if (mRobotMapApi != null && !mRobotMapApi.isMapInitialized()) {
            Toast.makeText(mContext, mContext.getString(R.string.home_no_map), Toast.LENGTH_LONG).show();
            return;
        }

        if (mCurrentWorkStatus == WORK_MODE_IDLE) {
            Toast.makeText(mContext, mContext.getString(R.string.home_wall_auto_clean_tip), Toast.LENGTH_LONG).show();
        } else if (mCurrentWorkStatus == WORK_MODE_AUTO ||
                mCurrentWorkStatus == WORK_MODE_AREA_CLEAN ||
                mCurrentWorkStatus == WORK_MODE_MOPPING_CLEAN ||
                mCurrentWorkStatus == WORK_MODE_CORNERS_CLEAN ||
                mCurrentWorkStatus == WORK_MODE_NAVIGATION) {

            pauseFakeClean(mActivity);

            mPreviousMode = mCurrentMode;
            mCurrentMode = CLEAN_MODE_WALL;
            mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
            // Registers the map callbacks used while editing walls: deleting a wall saves at once,
            // and each detection shows a toast.
            setDeleteVWallRectListener();
            setRobotPoseDetectListener();
            setSpotDetectListener();
            setChargeBaseDetectListener();
        } else if (mCurrentWorkStatus == WORK_MODE_AUTO_PAUSE ||
                mCurrentWorkStatus == WORK_MODE_NAVIGATION_PAUSE ||
                mCurrentWorkStatus == WORK_MODE_CORNERS_PAUSE ||
                mCurrentWorkStatus == WORK_MODE_MOPPING_PAUSE ||
                mCurrentWorkStatus == WORK_MODE_AREA_PAUSE) {

            mPreviousMode = mCurrentMode;
            mCurrentMode = CLEAN_MODE_WALL;
            setCleanModeFlag(CLEAN_MODE_WALL);
            intoAreaEditView();
            setDeleteVWallRectListener();
            setRobotPoseDetectListener();
            setSpotDetectListener();
            setChargeBaseDetectListener();
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.home_wall_not_other_mode), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when it handled the click, including refusals, so the caller stops. Idle states
     * with AppCache.version below 1.2.23, and every non-idle state, return false and fall through
     * to the caller's checks.
     */
    private boolean handleIdleWallClick() {
        if (mCurrentWorkStatus == WORK_MODE_IDLE ||
                mCurrentWorkStatus == WORK_MODE_NAVIGATION_IDLE || mCurrentWorkStatus == WORK_MODE_AREA_IDLE) {
            if (VersionUtil.compare(AppCache.version, "1.2.23") >= 0) {
                int enable = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "historyMapEnable", 1);

                if (enable == 0) {
                    Toast.makeText(mContext, mContext.getString(R.string.home_enable_memory_map_tip), Toast.LENGTH_LONG).show();
                    return true;
                }

                if (mAreaCleanFlag != 1) {
                    showMapSaveTipDialog();
                    return true;
                }

                switch (mCurrentWorkStatus) {
                    case WORK_MODE_IDLE:
                        // Plain idle needs a map first. Map type 1279 is requested under a loading
                        // dialog, and the reset work mode lets the next idle report open the wall
                        // editor.
                        showLoadingDialog();
                        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
                        getGlobalMapData(1279);

                        mPreviousMode = mCurrentMode;
                        mCurrentMode = CLEAN_MODE_WALL;
                        mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
                        mCurrentWorkStatus = WORK_MODE_DEFAULT;
                        setDeleteVWallRectListener();
                        setRobotPoseDetectListener();
                        setSpotDetectListener();
                        setChargeBaseDetectListener();
                        break;
                    case WORK_MODE_NAVIGATION_IDLE:
                        mPreviousMode = mCurrentMode;
                        mCurrentMode = CLEAN_MODE_WALL;
                        setDeleteVWallRectListener();
                        setRobotPoseDetectListener();
                        setSpotDetectListener();
                        setChargeBaseDetectListener();

                        setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                        setCleanModeFlag(CLEAN_MODE_WALL);
                        intoAreaEditView();
                        break;
                    case WORK_MODE_AREA_IDLE:
                        // The current areas are saved without starting a clean before the editor
                        // switches to walls.
                        saveAreaMap(false);

                        mPreviousMode = mCurrentMode;
                        mCurrentMode = CLEAN_MODE_WALL;
                        setDeleteVWallRectListener();
                        setRobotPoseDetectListener();
                        setSpotDetectListener();
                        setChargeBaseDetectListener();

                        setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                        setCleanModeFlag(CLEAN_MODE_WALL);
                        intoAreaEditView();
                        break;
                    default:
                        break;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Deleting a wall rectangle saves the wall list at once, without starting a clean.
     */
    private void setDeleteVWallRectListener() {
        mRobotMapApi.setDeleteVWallRectListener(new GlobalView.DeleteVWallRectListener() {
            @Override
            public void deleteVWallRect() {
                saveAreaMap(false);
            }
        });
    }

    /**
     * The toast is posted through runOnUiThread, as in the spot and charge-base listeners below.
     */
    private void setRobotPoseDetectListener() {
        mRobotMapApi.setRobotPoseDetectListener(new GlobalView.RobotPoseDetectListener() {
            @Override
            public void robotPoseDetect() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RobotToast.getInsance().show(mContext.getString(R.string.home_wall_cover_point));
                    }
                });
            }
        });
    }

    private void setSpotDetectListener() {
        mRobotMapApi.setSpotDetectListener(new GlobalView.SpotDetectListener() {
            @Override
            public void spotDetect() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RobotToast.getInsance().show(mContext.getString(R.string.home_wall_cover_spot));
                    }
                });
            }
        });
    }

    private void setChargeBaseDetectListener() {
        mRobotMapApi.setChargeBaseDetectListener(new GlobalView.ChargeBaseDetectListener() {
            @Override
            public void chargeBaseDetect() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RobotToast.getInsance().show(mContext.getString(R.string.home_wall_cover_charge_base));
                    }
                });
            }
        });
    }

    /**
     * Enters spot mode with the same map checks as area mode. Navigation idle opens the spot
     * editor directly. Any other non-idle state is stopped first. Then the work mode is forgotten
     * and map type 767 is fetched, so the next report is applied in full.
     */
    private void clickSpotCleanButton() {
        int enable = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "historyMapEnable", 1);

        if (enable == 0) {
            Toast.makeText(mContext, mContext.getString(R.string.home_enable_memory_map_tip), Toast.LENGTH_LONG).show();
            return;
        }

        if (mAreaCleanFlag != 1) {
            showMapSaveTipDialog();
            return;
        }

        if (mCurrentWorkStatus == WORK_MODE_NAVIGATION_IDLE) {
            mCurrentMode = CLEAN_MODE_SPOT;
            setCleanModeFlag(CLEAN_MODE_SPOT);
            setPlayButton(false);
            setStatusView(STATUS_ONLINE);
            setTitleText(mContext.getString(R.string.home_mode_spot));
            intoSpotEditView();
            return;
        } else if (mCurrentWorkStatus != WORK_MODE_IDLE) {
            stopClean(mContext);
        }

        mCurrentMode = CLEAN_MODE_SPOT;
        mCurrentWorkStatus = WORK_MODE_DEFAULT;
        showLoadingDialog();
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
        getGlobalMapData(767);
        setSpotDetectListener();
        setChargeBaseDetectListener();
    }

    /**
     * Adds a default shape to the map: an area in area mode, a rectangular wall otherwise. Nothing
     * is added while a drag is in progress. A returned count at or above RobotMapApi.MAX_AREA_NUM
     * shows the matching limit toast.
     */
    private void clickAddAreaButton() {
        LogUtils.i(TAG, "clickAddAreaButton mCurrentMode : " + mCurrentMode);

        // 拖动中不添加
        if (mRobotMapApi.getEventMode() == GlobalView.EVENT_DRAG) {
            return;
        }

        mRobotMapApi.setCurrentCleanMode(mCurrentMode, true);
        int number = 0;

        if (mCurrentMode == CLEAN_MODE_AREA) {
            number = mRobotMapApi.addCleanArea(false);
        } else {
            number = mRobotMapApi.addWallArea(true, AreaMap.TYPE_RECT);
        }

        if (number >= RobotMapApi.MAX_AREA_NUM) {
            if (mCurrentMode == CLEAN_MODE_AREA) {
                RobotToast.getInsance().show(mContext.getString(R.string.home_area_num_limited));
            } else {
                RobotToast.getInsance().show(mContext.getString(R.string.home_wall_num_limited));
            }
        }
    }

    /**
     * Shows the add button with the area or wall icon, turns on editing on the map and raises the
     * matching type-9 tip. For other modes, only the button and editing are turned on.
     */
    private void intoAreaEditView() {
        mAddAreaLayout.setVisibility(View.VISIBLE);
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, true);

        if (mCurrentMode == CLEAN_MODE_AREA) {
            mAddAreaImage.setImageResource(R.drawable.ic_areaclean_add);
            setTitleText(mContext.getString(R.string.home_mode_area));
            setCleanModeFlag(CLEAN_MODE_AREA);
            handleWarn(9, 2);
        } else if (mCurrentMode == CLEAN_MODE_WALL) {
            mAddAreaImage.setImageResource(R.drawable.ic_wall_add);
            setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
            setCleanModeFlag(CLEAN_MODE_WALL);
            handleWarn(9, 3);
        }
    }

    /**
     * Spot editing has no add button. Type 9 with code 0 clears any area or wall tip still shown.
     */
    private void intoSpotEditView() {
        mAddAreaLayout.setVisibility(View.GONE);
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, true);
        handleWarn(9, 0);
    }

    private void exitAreaEditView() {
        mAddAreaLayout.setVisibility(View.GONE);

        // 非编辑模式
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);

        handleWarn(9, 0);
    }

    /**
     * true makes the switch usable and sets mPlanSwitchIsChange on each toggle, so the next clean
     * press saves the areas with the chosen plan. false shows it greyed out with no listener.
     */
    private void setPlanSwitch(boolean enable) {
        if (enable) {
            mPlanSwitch.setVisibility(View.VISIBLE);
            mPlanSwitch.setAlpha(1.0f);
            mPlanSwitch.setEnabled(true);
            mPlanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        RobotToast.getInsance().show(mContext.getString(R.string.home_mode_scrubbing_mode));
                    } else {
                        RobotToast.getInsance().show(mContext.getString(R.string.home_mode_cleaning_mode));
                    }

                    mPlanSwitchIsChange = true;
                }
            });
        } else {
            mPlanSwitch.setVisibility(View.VISIBLE);
            mPlanSwitch.setAlpha(0.5f);
            mPlanSwitch.setEnabled(false);
            mPlanSwitch.setOnCheckedChangeListener(null);
        }

        // The listener is attached before setChecked, so restoring the checked state here fires it
        // whenever the state differs.
        if (mPlanId == 1) {
            mPlanSwitch.setChecked(true);
        } else {
            mPlanSwitch.setChecked(false);
        }
    }

    /**
     * Sends the start command for mCurrentMode. Spot and area modes check first: with no target
     * point or no areas, the editor reopens with a hint and nothing is sent. That editor work is
     * posted to the UI thread because doParseAreaInfo also calls this method from the reply path.
     */
    private void startClean(Context context) {
        LogUtils.i(TAG, "startClean -> mCurrentMode = " + mCurrentMode +
                ", mCurrentWorkStatus = " + mCurrentWorkStatus);

        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + AppCache.did);
        params.add("" + MODE_CLEAN_START);

        // Start commands carry the device id and MODE_CLEAN_START (spot: the map id, action and
        // target point). Modes not listed, such as manual, send nothing.
        switch (mCurrentMode) {
            case CLEAN_MODE_AUTO:
            case CLEAN_MODE_WALL:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, params);
                break;
            case CLEAN_MODE_SPOT:
                float[] coordsPose = mRobotMapApi.userGetSettingNavigationPose();

                if (coordsPose == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCleanModeFlag(CLEAN_MODE_SPOT);
                            setPlayButton(false);
                            setStatusView(STATUS_ONLINE);
                            setTitleText(mContext.getString(R.string.home_mode_spot));
                            intoSpotEditView();
                            RobotToast.getInsance().show(mContext.getString(R.string.home_toast_set_point));
                        }
                    });
                    return;
                } else {
                    List<String> poseParams = NativeCallerImpl.getInstance().getListParams();
                    // Spot commands send the map head id instead of the device id, followed by the
                    // action, x, y and a trailing 0.
                    poseParams.add("" + mRobotMapApi.getMapHeadId());
                    poseParams.add("" + MODE_CLEAN_START);
                    poseParams.add("" + coordsPose[0]);
                    poseParams.add("" + coordsPose[1]);
                    poseParams.add("0");
                    NativeCallerImpl.getInstance().invokeNative(context, 3503, poseParams);
                }
                break;
            case CLEAN_MODE_SCRUBBING:
                NativeCallerImpl.getInstance().invokeNative(context, 3042, params);
                break;
            case CLEAN_MODE_AREA:
                if (mRobotMapApi.getAreaNumber(false) == 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCleanModeFlag(CLEAN_MODE_AREA);
                            setPlayButton(false);
                            setTitleText(mContext.getString(R.string.home_mode_area));
                            intoAreaEditView();
                            setPlanSwitch(true);
                            mRobotMapApi.clearNavigationPose();
                            RobotToast.getInsance().show(mContext.getString(R.string.home_area_at_least));
                        }
                    });
                    return;
                } else {
                    NativeCallerImpl.getInstance().invokeNative(context, 3009, params);
                }

                break;
            case CLEAN_MODE_EDGE:
                NativeCallerImpl.getInstance().invokeNative(context, 3041, params);
                break;
            case CLEAN_MODE_SPIRAL:
                NativeCallerImpl.getInstance().invokeNative(context, 3043, params);
                break;
        }
    }

    private void startAreaClean() {
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + AppCache.did);
        params.add("" + MODE_CLEAN_START);
        NativeCallerImpl.getInstance().invokeNative(mContext, 3009, params);
    }

    private void startAutoClean() {
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + AppCache.did);
        params.add("" + MODE_CLEAN_START);
        NativeCallerImpl.getInstance().invokeNative(mContext, 3010, params);
    }

    /**
     * Routed like pauseClean, but with action 3 (MODE_CLEAN_FAKE_PAUSE); it runs before the screen
     * switches into area or wall editing. Spiral and unlisted modes go to command 3010, and spot
     * without a target sends nothing.
     */
    private void pauseFakeClean(Context context) {
        LogUtils.i(TAG, "pauseFakeClean -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkStatus : " + mCurrentWorkStatus);
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + AppCache.did);
        params.add("" + MODE_CLEAN_FAKE_PAUSE);

        switch (mCurrentMode) {
            case CLEAN_MODE_SCRUBBING:
                NativeCallerImpl.getInstance().invokeNative(context, 3042, params);
                break;
            case CLEAN_MODE_AREA:
                NativeCallerImpl.getInstance().invokeNative(context, 3009, params);
                break;
            case CLEAN_MODE_EDGE:
                NativeCallerImpl.getInstance().invokeNative(context, 3041, params);
                break;
            case CLEAN_MODE_SPOT:
                float[] coordsPose = mRobotMapApi.userGetSettingNavigationPose();

                if (coordsPose == null) {
                    return;
                } else {
                    List<String> poseParams = NativeCallerImpl.getInstance().getListParams();
                    poseParams.add("" + mRobotMapApi.getMapHeadId());
                    poseParams.add("" + MODE_CLEAN_FAKE_PAUSE);
                    poseParams.add("" + coordsPose[0]);
                    poseParams.add("" + coordsPose[1]);
                    poseParams.add("0");
                    NativeCallerImpl.getInstance().invokeNative(context, 3503, poseParams);
                }
                break;
            case CLEAN_MODE_AUTO:
            case CLEAN_MODE_WALL:
            default:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, params);
                break;
        }
    }

    /**
     * Sends pause with the command that belongs to the current mode. Spot without a target sends
     * nothing.
     */
    private void pauseClean(Context context) {
        LogUtils.i(TAG, "pauseClean -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkStatus : " + mCurrentWorkStatus);
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + AppCache.did);
        params.add("" + MODE_CLEAN_PAUSE);

        switch (mCurrentMode) {
            case CLEAN_MODE_SCRUBBING:
                NativeCallerImpl.getInstance().invokeNative(context, 3042, params);
                break;
            case CLEAN_MODE_AREA:
                NativeCallerImpl.getInstance().invokeNative(context, 3009, params);
                break;
            case CLEAN_MODE_EDGE:
                NativeCallerImpl.getInstance().invokeNative(context, 3041, params);
                break;
            case CLEAN_MODE_SPOT:
                float[] coordsPose = mRobotMapApi.userGetSettingNavigationPose();

                if (coordsPose == null) {
                    return;
                } else {
                    List<String> poseParams = NativeCallerImpl.getInstance().getListParams();
                    poseParams.add("" + mRobotMapApi.getMapHeadId());
                    poseParams.add("" + MODE_CLEAN_PAUSE);
                    poseParams.add("" + coordsPose[0]);
                    poseParams.add("" + coordsPose[1]);
                    poseParams.add("0");
                    NativeCallerImpl.getInstance().invokeNative(context, 3503, poseParams);
                }
                break;
            case CLEAN_MODE_AUTO:
            case CLEAN_MODE_WALL:
            default:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, params);
                break;
        }
    }

    /**
     * Stop is sent with the command of the current mode and action 0. Unlike start and pause, spot
     * needs no target here.
     */
    public void stopClean(Context context) {
        LogUtils.i(TAG, "stopClean -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkStatus : " + mCurrentWorkStatus);
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + AppCache.did);
        params.add("" + MODE_CLEAN_STOP);
        switch (mCurrentMode) {
            case CLEAN_MODE_SPIRAL:
                NativeCallerImpl.getInstance().invokeNative(context, 3043, params);
                break;
            case CLEAN_MODE_SCRUBBING:
                NativeCallerImpl.getInstance().invokeNative(context, 3042, params);
                break;
            case CLEAN_MODE_AREA:
                NativeCallerImpl.getInstance().invokeNative(context, 3009, params);
                break;
            case CLEAN_MODE_EDGE:
                NativeCallerImpl.getInstance().invokeNative(context, 3041, params);
                break;
            case CLEAN_MODE_SPOT:
                List<String> poseParams = NativeCallerImpl.getInstance().getListParams();
                poseParams.add("" + mRobotMapApi.getMapHeadId());
                poseParams.add("" + MODE_CLEAN_STOP);
                // Spot stop sends fixed coordinates 1100.0, 1100.0 instead of reading a target, so
                // it works even when no point is set.
                poseParams.add("1100.0");
                poseParams.add("1100.0");
                poseParams.add("0");
                NativeCallerImpl.getInstance().invokeNative(context, 3503, poseParams);
                break;
            case CLEAN_MODE_AUTO:
            case CLEAN_MODE_WALL:
            default:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, params);
                break;
        }
    }

    /**
     * Broken states can only be ended, after confirmation, through stopClean.
     */
    private void showEndTaskDialog() {
        RobotDialog robotDialog = new RobotDialog(mActivity).builder();
        robotDialog.setTitle(mContext.getString(R.string.prompt));
        robotDialog.setMessage(mContext.getString(R.string.home_stop_task))
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopClean(mActivity);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    /**
     * Parses the area list (isWall false) or wall list from a 3501/3502 reply into parallel id,
     * type and point vectors for RobotMapApi, but only in area or wall mode. Shapes with Count 0
     * are skipped. After a save with auto set, wall mode goes back to mPreviousMode and cleaning
     * starts.
     */
    private void doParseAreaInfo(final boolean isWall) {
        LogUtils.i(TAG, "doParseAreaInfo -> mCurrentMode : " + mCurrentMode);
        if (mCurrentMode != CLEAN_MODE_AREA && mCurrentMode != CLEAN_MODE_WALL) {
            return;
        }

        if (mResponse.getResult() != 0) {
            return;
        }

        mResponse.getInfo().get("map_head_id").getAsInt();
        // The plan id is read before the counts are checked, so even an empty list updates the
        // state setPlanSwitch uses.
        mPlanId = mResponse.getInfo().get("clean_plan_id").getAsInt();
        LogUtils.i(TAG, "doParseAreaInfo: " + mPlanId);
        int counts;
        if (isWall) {
            counts = mResponse.getInfo().get("virwallcount").getAsInt();
        } else {
            counts = mResponse.getInfo().get("areacount").getAsInt();
        }

        // An empty list still calls updateAreaData so that the map clears its shapes. The auto
        // start below is skipped in this case.
        if (counts == 0) {
            mRobotMapApi.updateAreaData(isWall, counts, null, null, null);
            return;
        }

        JsonArray areaArray;
        if (isWall) {
            areaArray = mResponse.getInfo().get("VirwallList").getAsJsonArray();
        } else {
            areaArray = mResponse.getInfo().get("AreaList").getAsJsonArray();
        }

        if (areaArray.size() == 0) {
            mRobotMapApi.updateAreaData(isWall, counts, null, null, null);
            return;
        }

        Vector<Integer> idVector = new Vector();
        Vector<Integer> typeVector = new Vector();
        Vector pointList = new Vector();

        for (JsonElement parentArea : areaArray) {
            JsonObject parentObject = parentArea.getAsJsonObject();
            int id = parentObject.get("ID").getAsInt();
            int type = parentObject.get("Type").getAsInt();
            int count = parentObject.get("Count").getAsInt();

            if (count == 0) {
                continue;
            }

            JsonArray pointArray = parentObject.get("PointList").getAsJsonArray();
            // Each point takes two floats, so Count 4 gives an array of 8 laid out as x0, y0
            // through x3, y3.
            float[] points = new float[2 * count];
            int index = 0;

            for (JsonElement childArea : pointArray) {
                JsonObject object = childArea.getAsJsonObject();
                points[index++] = object.get("PointX").getAsFloat();
                points[index++] = object.get("PointY").getAsFloat();
            }

            idVector.add(id);
            typeVector.add(type);
            pointList.add(points);
        }

        // counts is the total the reply reports, not the number of shapes kept after empty ones
        // are skipped.
        mRobotMapApi.updateAreaData(isWall, counts, idVector, typeVector, pointList);

        LogUtils.i(TAG, "doParseAreaInfo mIsAuto : " + mIsAuto);
        if (!mIsAuto) {
            return;
        }

        // Wall editing was entered from another mode. Restoring that mode makes startClean send
        // its command.
        if (mCurrentMode == CLEAN_MODE_WALL) {
            mCurrentMode = mPreviousMode;
        }

        startClean(mContext);
    }

    /**
     * Flattens the map's current shapes and sends them: areas with the plan switch value, walls
     * with plan 0. auto means cleaning starts once the save is confirmed. A missing view stops any
     * save; a drag in progress or area mode with no areas stops an auto save. With no shapes, an
     * auto wall save skips the round trip and starts the previous mode at once.
     */
    private void saveAreaMap(boolean auto) {
        LogUtils.i(TAG, "saveAreaMap isAuto : " + auto);

        if (mRobotMapApi.getGlobalView() == null) {
            return;
        }

        if (auto && mRobotMapApi.getEventMode() == GlobalView.EVENT_DRAG) {
            LogUtils.i(TAG, "getEventMode is EVENT_DRAG");
            return;
        }

        if (auto && mCurrentMode == CLEAN_MODE_AREA) {
            if (mRobotMapApi.getAreaNumber(false) == 0) {
                RobotToast.getInsance().show(mContext.getString(R.string.home_area_at_least));
                return;
            }
        }

        Vector<float[]> wallArray = mRobotMapApi.getAreaData();

        if (wallArray == null) {
            return;
        }

        LogUtils.w(TAG, "wallArray.size() : " + wallArray.size());
        if (wallArray.size() > 0) {
            int[] id = new int[wallArray.size()];
            int[] type = new int[wallArray.size()];
            int[] count = new int[wallArray.size()];
            int totalPointCount = 0;

            for (int i = 0; i < wallArray.size(); i++) {
                // Each shape from getAreaData is laid out as [id, type, count, x0, y0, x1, y1,
                // ...]. For two rectangles of 4 points each, totalPointCount is 8 and points holds
                // 16 coordinates.
                totalPointCount += (int) wallArray.get(i)[2];
            }

            float[] points = new float[totalPointCount * 2];
            int index = 0;

            for (int i = 0; i < wallArray.size(); i++) {
                id[i] = (int)wallArray.get(i)[0];
                type[i] = (int)wallArray.get(i)[1];
                count[i] = (int)wallArray.get(i)[2];

                for (int j = 0; j < count[i] * 2; j++) {
                    points[index] = wallArray.get(i)[j + 3];
                    index++;
                }
            }

            LogUtils.i(TAG, "saveAreaMap -> Area type  =" + Arrays.toString(type));
            LogUtils.i(TAG, "saveAreaMap -> Area data  =" + Arrays.toString(points));

            // The flag is set only when a save is sent. Its 3501/3502 reply handler reads it to
            // decide whether to leave edit mode and start cleaning, then clears it.
            mIsAuto = auto;
            showLoadingDialog();
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);

            if (mCurrentMode == CLEAN_MODE_AREA) {
                // A checked switch is sent as plan 1, the same value setPlanSwitch checks in
                // mPlanId.
                int planId = mPlanSwitch.isChecked() ? 1 : 0;

                NativeCaller.DeviceSetMapIDAreaCleanInfo(mRobotMapApi.getMapHeadId(), planId,
                        type, id, count, points, wallArray.size());
            } else {
                NativeCaller.DeviceSetMapIDVirwallListInfo(mRobotMapApi.getMapHeadId(), 0,
                        type, id, count, points, wallArray.size());
            }
        } else {
            if (auto && mCurrentMode == CLEAN_MODE_AREA) {
                RobotToast.getInsance().show(mContext.getString(R.string.home_area_at_least));
            } else if (mCurrentMode == CLEAN_MODE_WALL &&
                    mRobotMapApi.getAreaNumber(false) == 0 && auto) {

                mCurrentMode = mPreviousMode;
                startClean(mActivity);
            }
        }
    }

    /**
     * Copies mIsAuto and the result before posting, because NetMessage clears mIsAuto right after
     * this call returns. On success an auto save leaves the editor. A failure shows a toast and
     * keeps editing.
     */
    private void setAreaInfoResult() {
        final boolean auto = mIsAuto;
        final int result = mResponse.getResult();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == 0) {
                    LogUtils.i(TAG, "setAreaInfoResult mIsAuto : " + auto);

                    if (!auto) {
                        return;
                    }

                    exitAreaEditView();
                } else {
                    RobotToast.getInsance().show(mContext.getString(R.string.home_area_save_failed));
                }
            }
        });
    }

    /**
     * Called only from initMap's io thread. An interrupt ends the wait early and is only printed.
     */
    private void sleepCurrentThread(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private boolean addNavigationPose(List<String> params) {
        if (params == null) {
            return false;
        }

        if (mRobotMapApi.getGlobalView() == null) {
            params.add("0");
            params.add("0");
        } else {
            float[] coordsPose = mRobotMapApi.userGetSettingNavigationPose();

            if (coordsPose == null) {
                RobotToast.getInsance().show(mContext.getString(R.string.home_toast_set_point));
                return false;
            }

            LogUtils.i(TAG, "addNavigationPose -> x : " + coordsPose[0] + ", y : " + coordsPose[1]);
            params.add("" + coordsPose[0]);
            params.add("" + coordsPose[1]);
        }

        return true;
    }

    /**
     * Builds tip1, a space, tip2 and tip3, with one reserved space for each of the two icons.
     * Example: tip1 "Tap" gives text1 a length of 4, so icon 1 replaces index 4. tip2 "then" makes
     * middleText " then " (6 characters), so icon 2 replaces index 4 + 6 + 1 = 11.
     */
    private SpannableString getSpannableString(int resId1, int resId2) {
        String middleText, text1, text2;
        text1 = mContext.getString(R.string.home_clean_tip1) + " ";
        middleText = " " + mContext.getString(R.string.home_clean_tip2) + " ";
        text2 = mContext.getString(R.string.home_clean_tip3);
        SpannableString spannableString = new SpannableString(text1 + " " + middleText + " " + text2);
        Drawable drawable1 = mContext.getResources().getDrawable(resId1);
        Drawable drawable2 = mContext.getResources().getDrawable(resId2);
        int size = mContext.getResources().getDimensionPixelSize(R.dimen.home_clean_tip_image_size);
        // Vertical bounds run from -size/2 to size/2, so each icon is size pixels square and
        // centred on y 0.
        drawable1.setBounds(0, -size / 2, size, size / 2);
        drawable2.setBounds(0, -size / 2, size, size / 2);
        ImageSpan imageSpan1 = new ImageSpan(drawable1);
        ImageSpan imageSpan2 = new ImageSpan(drawable2);
        spannableString.setSpan(imageSpan1, text1.length(), text1.length() + 1,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(imageSpan2, text1.length() + middleText.length() + 1,
                text1.length() + middleText.length() + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Shown when area, spot or wall editing is requested before a history map is saved.
     */
    private void showMapSaveTipDialog() {
        CleanTipRobotDialog robotDialog = new CleanTipRobotDialog(mActivity).builder();
        robotDialog.setTitle(mContext.getString(R.string.home_clean_map_saving))
                .setMessage(getSpannableString(R.drawable.ic_auto_black, R.drawable.ic_eco_black))
                .setPositiveButton(mContext.getString(R.string.ok), null)
                .show();
    }

    /**
     * Full-screen first-use tip. Both buttons only store firstClean = 1 and close it. Back closes
     * it without saving, so it appears again on the next creation.
     */
    private void showStartCleanPopupWindow() {
        View popupView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_first_clean_tip, null, false);
        TextView messageText = popupView.findViewById(R.id.dialog_first_clean_text_message);
        TextView skipText = popupView.findViewById(R.id.dialog_first_clean_skip);
        TextView cleanText = popupView.findViewById(R.id.dialog_first_clean_text);
        messageText.setText(getSpannableString(R.drawable.ic_auto_blue, R.drawable.ic_eco_blue));
        final Dialog dialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        dialog.setContentView(popupView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        dialog.show();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps once the activity is finishing or the dialog is already closed.
                if (mActivity.isFinishing() || !dialog.isShowing()) {
                    return;
                }

                SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "firstClean", 1);
                dialog.dismiss();
            }
        };
        skipText.setOnClickListener(listener);
        cleanText.setOnClickListener(listener);
    }

    /**
     * Listens for connectivity changes and routes them to onNetChange.
     */
    private void registerNetworkReceiver() {
        if (mNetChangeBroadcast == null) {
            mNetChangeBroadcast = new NetChangeBroadcast();
        }

        mNetChangeBroadcast.setNetEventListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mActivity.registerReceiver(mNetChangeBroadcast, intentFilter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that exception is caught and logged here.
     */
    private void unregisterNetworkReceiver() {
        if (mNetChangeBroadcast != null) {
            mNetChangeBroadcast.setNetEventListener(null);
            try {
                mActivity.unregisterReceiver(mNetChangeBroadcast);
            } catch (IllegalArgumentException e) {
                LogUtils.e(TAG, "unregisterReceiver Exception", e);
            }
        }
    }

    private void dismissCleanModeDialog() {
        if (mCleanModeDialog != null && !mActivity.isFinishing()) {
            mCleanModeDialog.dismiss();
        }
    }

    /**
     * Built once and reused, and the grid is refreshed from mCleanModeList on each show. Grid
     * positions equal the CLEAN_MODE_* values.
     */
    private void showCleanModeDialog() {
        if (mCleanModeDialog == null) {
            View cleanModeView = LayoutInflater.from(mContext).inflate(R.layout.dialog_clean_mode, null);
            GridView gridView = cleanModeView.findViewById(R.id.dialog_clean_mode_grid_view);
            gridView.setAdapter(mCleanModeAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // When idle-mode support is reported, the app switches modes through
                    // DeviceGetIntoModeIdle; otherwise it starts or stops the chosen mode
                    // directly.
                    if (VersionUtil.isSupportIdleMode(AppCache.version)) {
                        Log.i(TAG, "showCleanModeDialog onItemClick: ---->>SupportIdleMode true");
                        clickCleanModeToIdle(position);
                    } else {
                        Log.i(TAG, "showCleanModeDialog onItemClick: ---->>SupportIdleMode false");
                        clickCleanMode(position);
                    }
                }
            });

            // Any touch the content views do not consume closes the dialog.
            mCleanModeDialog = new Dialog(mActivity, R.style.AlertDialogStyle) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    LogUtils.i(TAG, "onTouchEvent");
                    dismiss();
                    return false;
                }
            };
            mCleanModeDialog.setContentView(cleanModeView);
            mCleanModeDialog.setCanceledOnTouchOutside(true);
            mCleanModeDialog.setCancelable(true);
            Window dialogWindow = mCleanModeDialog.getWindow();
            dialogWindow.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }

        mCleanModeAdapter.notifyDataSetChanged();
        mCleanModeDialog.show();
    }

    private void showPowerModeDialog() {
        if (mPowerModeDialog == null) {
            View powerModeView = LayoutInflater.from(mContext).inflate(R.layout.dialog_power_mode, null);
            GridView gridView = powerModeView.findViewById(R.id.dialog_power_mode_grid_view);
            gridView.setAdapter(mPowerModeAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mPowerModeDialog != null && !mActivity.isFinishing()) {
                        mPowerModeDialog.dismiss();
                    }

                    // Grid positions 0 to 2 become preferences 1 to 3.
                    setCleanPreference(position + 1);
                }
            });

            mPowerModeDialog = new Dialog(mActivity, R.style.AlertDialogStyle) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    dismiss();
                    return false;
                }
            };
            mPowerModeDialog.setContentView(powerModeView);
            mPowerModeDialog.setCanceledOnTouchOutside(true);
            mPowerModeDialog.setCancelable(true);
            Window dialogWindow = mPowerModeDialog.getWindow();
            dialogWindow.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        }

        mPowerModeAdapter.notifyDataSetChanged();
        mPowerModeDialog.show();
    }

    /**
     * Leaves the repeat-clean entry alone, because it is a separate toggle rather than a mode.
     */
    private void clearCleanModeFlag() {
        for (ModeInfo info : mCleanModeList) {
            if (info.getTextResId() != R.string.home_mode_twice) {
                info.setEnable(false);
            }
        }
    }

    /**
     * Selects one mode besides repeat cleaning and shows its blue icon. mode must be a valid index
     * into mCleanModeList.
     */
    private void setCleanModeFlag(int mode) {
        clearCleanModeFlag();
        mCleanModeList.get(mode).setEnable(true);
        mCleanModeImage.setImageResource(mCleanModeList.get(mode).getEnableImageResId());
    }

    /**
     * Chooses the blue or grey image of mCurrentMode's icon.
     */
    private void setCleanModeEnable(boolean enable) {
        if (enable) {
            mCleanModeList.get(mCurrentMode).setEnable(true);
            mCleanModeImage.setImageResource(mCleanModeList.get(mCurrentMode).getEnableImageResId());
        } else {
            mCleanModeList.get(mCurrentMode).setEnable(true);
            mCleanModeImage.setImageResource(mCleanModeList.get(mCurrentMode).getDisableImageResId());
        }
    }

    /**
     * Mode dialog handler used without idle-mode support. Repeat cleaning keeps the dialog open
     * for its own prompts. Manual stops the current job, resets to auto and requests manual
     * control; a later WORK_MODE_MANUAL report opens the manual screen. Picking the current mode
     * does nothing, and leaving wall mode saves the walls first.
     */
    private void clickCleanMode(int position) {
        if (!NativeCaller.NetConnctStatus()) {
            dismissCleanModeDialog();
            RobotToast.getInsance().show(mContext.getString(R.string.fault_check_net_available));
            return;
        }

        if (position == CLEAN_MODE_TWICE) {
            clickTwiceButton();
            return;
        } else {
            dismissCleanModeDialog();
        }

        // 切换到手动
        if (position == CLEAN_MODE_MANUAL) {
            stopClean(mContext);
            resetCleanMode();
            setCleanModeFlag(CLEAN_MODE_AUTO);
            showLoadingDialog();
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
            NativeCaller.DeviceManualCtrl(AppCache.did, 10);
            return;
        }

        if (mCurrentMode == position) {
            return;
        } else if (mCurrentMode == CLEAN_MODE_WALL) {
            saveAreaMap(false);
        }

        // Auto is chosen by stopping. Edge, spiral and scrubbing borrow mCurrentMode only for the
        // start command and then restore it, leaving the next status report to set the real mode.
        switch (position) {
            case CLEAN_MODE_AUTO:
                mCurrentMode = CLEAN_MODE_AUTO;
                stopClean(mActivity);
                break;
            case CLEAN_MODE_EDGE: {
                // 临时切换模式下发指令,随后恢复当前模式
                int previousMode = mCurrentMode;
                mCurrentMode = CLEAN_MODE_EDGE;
                startClean(mActivity);
                mCurrentMode = previousMode;
                break;
            }
            case CLEAN_MODE_SPIRAL: {
                int previousMode = mCurrentMode;
                mCurrentMode = CLEAN_MODE_SPIRAL;
                startClean(mActivity);
                mCurrentMode = previousMode;
                break;
            }
            case CLEAN_MODE_SCRUBBING: {
                int previousMode = mCurrentMode;
                mCurrentMode = CLEAN_MODE_SCRUBBING;
                startClean(mActivity);
                mCurrentMode = previousMode;
                break;
            }
            case CLEAN_MODE_AREA:
                clickAreaCleanButton();
                break;
            case CLEAN_MODE_WALL:
                clickWallCleanButton();
                break;
            case CLEAN_MODE_SPOT:
                clickSpotCleanButton();
                break;
        }
    }

    /**
     * Same flow as clickCleanMode, except that auto, edge, spiral and scrubbing ask the device to
     * enter that mode's idle state under showTimeOutLoadingDialog instead of starting or stopping.
     */
    private void clickCleanModeToIdle(int position) {
        if (!NativeCaller.NetConnctStatus()) {
            dismissCleanModeDialog();
            RobotToast.getInsance().show(mContext.getString(R.string.fault_check_net_available));
            return;
        }

        if (position == CLEAN_MODE_TWICE) {
            clickTwiceButton();
            return;
        } else {
            dismissCleanModeDialog();
        }

        // 切换到手动
        if (position == CLEAN_MODE_MANUAL) {
            stopClean(mContext);
            resetCleanMode();
            setCleanModeFlag(CLEAN_MODE_AUTO);
            showLoadingDialog();
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
            NativeCaller.DeviceManualCtrl(AppCache.did, 10);
            return;
        }

        if (mCurrentMode == position) {
            return;
        } else if (mCurrentMode == CLEAN_MODE_WALL) {
            saveAreaMap(false);
        }

        // The status report that follows the idle request sets mCurrentMode through
        // refreshWorkMode.
        switch (position) {
            case CLEAN_MODE_AUTO:
                showTimeOutLoadingDialog();
                NativeCaller.DeviceGetIntoModeIdle(INTO_MODE_IDLE_AUTO);
                break;
            case CLEAN_MODE_EDGE:
                showTimeOutLoadingDialog();
                NativeCaller.DeviceGetIntoModeIdle(INTO_MODE_IDLE_EDGE);
                break;
            case CLEAN_MODE_SPIRAL:
                showTimeOutLoadingDialog();
                NativeCaller.DeviceGetIntoModeIdle(INTO_MODE_IDLE_SPIRAL);
                break;
            case CLEAN_MODE_SCRUBBING:
                showTimeOutLoadingDialog();
                NativeCaller.DeviceGetIntoModeIdle(INTO_MODE_IDLE_SCRUBBING);
                break;
            case CLEAN_MODE_AREA:
                clickAreaCleanButton();
                break;
            case CLEAN_MODE_WALL:
                clickWallCleanButton();
                break;
            case CLEAN_MODE_SPOT:
                clickSpotCleanButton();
                break;
        }
    }

    /**
     * Sends command 3044 with preference 1 and the power value. The icon changes only when a
     * status report carries the new preference.
     */
    private void setCleanPreference(int power) {
        LogUtils.i(TAG, "setCleanPreference -> type : " + power);
        // power 为吸力档位 + 1,3 即强力模式
        if (power == 3 && mCleanModeList.get(CLEAN_MODE_TWICE).isEnable()) {
            showNotCompatibleDialog();
            return;
        }

        mCleanPreference = CLEAN_PREFERENCE_POWER;
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + mCleanPreference);
        params.add("" + power);
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3044, params);
    }

    private void seekLocation() {
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + AppCache.did);
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3040, params);
    }

    /**
     * Saves the map bytes on an io thread when the screen stops. updateCacheMapView loads them on
     * the next start if the device is the same.
     */
    @Override
    public void onStop() {
        super.onStop();
        Observable.create(new ObservableOnSubscribe<ArrayList>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList> emitter) throws Exception {
                // 获取地图缓存
                byte[] cacheGlobal = mRobotMapApi.getCacheGlobal();
                if (cacheGlobal != null && cacheGlobal.length > 0) {
                    // 保存全局地图缓存
                    SerializUtil.serializ(cacheGlobal, mContext, "globalMap");
                }
            }
        }).subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * Tears down in this order: receiver, map polling, loading dialog, then every pending handler
     * message, so the info poll and timeouts stop. Work and fault state are reset before the map
     * view and its plan listener are released.
     */
    @Override
    public void onDestroy() {
        unregisterNetworkReceiver();
        cancelGetMapTimer();
        dismissLoadingDialog();
        mHandler.removeCallbacksAndMessages(null);
        mCurrentWorkStatus = WORK_MODE_DEFAULT;
        mPreFaultCode = -1;

        if (mHomeMapLayout != null) {
            mHomeMapLayout.removeAllViews();
        }

        if (mRobotMapApi != null) {
            mRobotMapApi.setPlanIdListener(null);
            mRobotMapApi.onDestroy();
        }

        super.onDestroy();
    }
}
