/*
 * Drives the robot home screen: it shows a live map, battery, cleaning time and area, a status dot
 * and a warning banner, and turns taps on its buttons and mode dialogs into numbered native
 * commands. Replies arrive through NetMessage as JSON keyed by rs_cmd and through NetBinayMessage
 * as map bytes. Status replies pass through syncDeviceStatus and refreshStatus into
 * refreshWorkMode, which keeps mCurrentMode, the button states and the map edit mode in line with
 * the work mode the device reports. A Handler runs a 30 s info poll, a 6 s map fallback and a 10 s
 * loading timeout, while a Timer pulls map data every 5 s. Map bytes are kept in fields, written
 * to files in onStop and replayed at start when the selected device id is unchanged.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrorix.v1.common.RobotMapApi;
import com.dorrorix.v1.glview.GlobalView;
import com.dorrorix.v1.glview.MapDataParseListener;
import com.dorrorix.v1.main.AreaMap;
import com.dorrorix.v1.utils.LogUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.ModeAdapter;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.bean.ModeInfo;
import com.quadanex.cleanrobot.broadcast.NetChangeBroadcast;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Also serves as the NetChangeBroadcast listener: registerNetworkReceiver hands the fragment to
 * the receiver, and onNetChange drives the network banner and selects the device again when a
 * connection returns.
 */
public class HomeFragment extends BaseFragment implements NetChangeBroadcast.NetEvent{

    private static final String TAG = "HomeFragment";

    /**
     * Mode values double as indices into mCleanModeList and as grid positions in the clean mode
     * dialog, so their order must match the three arrays in initCleanMode; mCurrentMode always
     * holds one of them.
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
     * Indices into mPowerModeList. The device reports and accepts the power preference one higher,
     * so refreshPowerMode subtracts 1 and the power dialog adds 1 before sending.
     */
    private static final int POWER_MODE_ECO = 0;
    private static final int POWER_MODE_NORMAL = 1;
    private static final int POWER_MODE_TURBO = 2;

    /**
     * Sent as the second list element, after the device id, in the start, pause and stop command
     * lists; the wall pause value is only used by pauseWallClean.
     */
    private static final int MODE_CLEAN_STOP = 0;
    private static final int MODE_CLEAN_START = 1;
    private static final int MODE_CLEAN_PAUSE = 2;
    private static final int MODE_CLEAN_WALL_PAUSE = 3;

    /**
     * Delay for MSG_TIME_OUT, which closes a loading dialog that no reply has closed in time.
     */
    private static final int TIME_OUT = 10*1000;//设置10s后收不到回应则代表超时
    /**
     * Used by getMapDelay as a fallback map request while the device is busy; any binary message
     * removes it before it fires.
     */
    private static final int GET_MAP_TIME_OUT = 1000*6;//地图6秒取一次
    /**
     * Period of the MSG_GET_INFO chain that onCreateView starts and handleMessage keeps
     * re-posting.
     */
    private static final int GET_INFO_TIME_OUT = 1000*30;//30秒获取一次设备信息

    /**
     * The what values handled by mHandler.handleMessage.
     */
    private static final int MSG_TIME_OUT = 0;//消息超时
    private static final int MSG_GET_MAP = 1;
    private static final int MSG_GET_INFO = 2;

    private static final int CLEAN_PREFERENCE_POWER = 1;
    private static final int CLEAN_PREFERENCE_TWICE = 2;

    /**
     * Work mode codes as read from the workMode field of a status reply; refreshWorkMode,
     * clickCleanButton and showBackChargeDialog switch on them.
     */
    private final int DEVICE_WORKMODE_IDLE = 0;
    private final int DEVICE_WORKMODE_AUTO = 1;
    private final int DEVICE_WORKMODE_MANUAL = 2; //手动模式
    private final int DEVICE_WORKMODE_AREA = 3; //区域清扫
    private final int DEVICE_WORKMODE_AUTO_PAUSE = 4;
    private final int DEVICE_WORKMODE_GO_HOME = 5;
    private final int DEVICE_WORKMODE_FIX_POINT = 6;
    private final int DEVICE_WORKMODE_NAVIGATION = 7;
    private final int DEVICE_WORKMODE_AREA_PAUSE = 8;
    private final int DEVICE_WORKMODE_NAVIGATION_PAUSE = 9;
    private final int DEVICE_WORKMODE_GLOABLE_GO_HOME = 10;//回充
    private final int DEVICE_WORKMODE_GLOABLE_BROKEN = 11;
    private final int DEVICE_WORKMODE_NAGIVATE_GO_HOME = 12; //导航回充
    private final int DEVICE_WORKMODE_FIX_POINT_GO_HOME = 13; //定点回充

    private final int DEVICE_WORKMODE_SCREW_CLEAN = 20;
    private final int DEVICE_WORKMODE_SCREW_CLEAN_GO_HOME = 21;
    private final int DEVICE_WORKMODE_CORNERS_CLEAN = 25;
    private final int DEVICE_WORKMODE_CORNERS_CLEAN_GO_HOME = 26;
    private final int DEVICE_WORKMODE_AREA_CLEAN = 30;
    private final int DEVICE_WORKMODE_AREA_CLEAN_PAUSE = 31;
    private final int DEVICE_WORKMODE_AREA_CLEAN_GO_HOME = 32;
    private final int DEVICE_WORKMODE_AREA_CLEAN_BROKEN = 34;
    private final int DEVICE_WORKMODE_MOPPING_CLEAN = 36;
    private final int DEVICE_WORKMODE_MOPPING_PAUSE = 37;
    private final int DEVICE_WORKMODE_MOPPING_GO_HOME = 38;
    private final int DEVICE_WORKMODE_MOPPING_BROKEN = 39;

    /**
     * Arguments for setStatusView only; they pick the dot, text and home button state and are
     * never sent to the device.
     */
    private final int STATUS_CONNECT = 0;
    private final int STATUS_ONLINE = 1;
    private final int STATUS_WORKING = 2;
    private final int STATUS_CHARGING = 3;
    private final int STATUS_CHARGED = 4;
    private final int STATUS_RECHARGE = 5;
    private final int STATUS_OFFLINE = 6;

    /**
     * Last work mode applied by refreshStatus; -1 means none yet. Setting it back to -1 makes the
     * next status reply run refreshWorkMode even when the mode is unchanged, which the click
     * handlers and lifecycle methods rely on.
     */
    private int mCurrentWorkStatus = -1;
    /**
     * chargeStatus from the last status reply; the value 1 selects the charging dot in the idle
     * branch of refreshWorkMode and blocks virtual wall editing.
     */
    private int mChargeStatus = -1;
    /**
     * Mode the screen is showing. It picks which command startClean, pauseClean and stopClean
     * send, so a handler that switches modes must call stopClean before changing it.
     */
    private int mCurrentMode = CLEAN_MODE_AUTO;
    private RobotMapApi mRobotMapApi = null;
    /**
     * Latest global map payload (binary code 4001), with mCacheCharge below holding the charge
     * position payload (4012); both are loaded in updateCacheMapView and written to files in
     * onStop.
     */
    private byte[] mCacheGlobal = null;
    private byte[] mCacheCharge = null;

    /**
     * areaCleanFlag from the status reply; area and spot cleaning are allowed only when it is 1,
     * so both stay blocked until the first status reply.
     */
    private int mAreaCleanFlag = -1;
    /**
     * Last fault code shown; handleWarnInfo ignores a reply with the same code, and resetting this
     * to -1 lets the next one through.
     */
    private int mPreFaultCode = -1;

    /**
     * Counts type 6 map pulls so the timer task can stop after five; cancelGetMapTimer resets it.
     */
    private int mTimeCount = 0;
    /**
     * Zero-based power index last applied from the device; starts at normal to match the entry
     * initPowerMode enables.
     */
    private int mPowerPreference = POWER_MODE_NORMAL;
    private NetChangeBroadcast mNetChangeBroadcast;
    private FrameLayout mHomeMapLayout;
    private RelativeLayout mHomeWarnLayout;
    private TextView mHomeWarnText;
    private ImageView mFindImage;
    private RelativeLayout mAddAreaLayout;
    private ImageView mAddAreaImage;
    private ImageView mLogoImage;
    private RelativeLayout mBatteryLayout;
    private TextView mDeviceBatteryText;
    private ImageView mBatteryImage;
    private TextView mCleanTimeText;
    private TextView mCleanAreaText;
    private ImageView mRechargeImage;
    private ImageView mStartImage;
    private ImageView mPauseImage;
    private ImageView mPowerModeImage;
    private ImageView mCleanModeImage;
    private ImageView mStatusImage;
    private TextView mStatusText;
    private TextView mTitleText;
    private List<ModeInfo> mCleanModeList;
    private List<ModeInfo> mPowerModeList;
    private Dialog mCleanModeDialog;
    private Dialog mPowerModeDialog;
    private ModeAdapter mCleanModeAdapter;
    private ModeAdapter mPowerModeAdapter;
    private Timer mGetMapTimer;
    private TimerTask mGetMapTask;

    private int mCurrentCleanPreference;
    /**
     * Retry count for failed wall or area replies, shared by doParseWallData and doParseAreaInfo;
     * a successful parse in either resets it to 0.
     */
    private int mRetryCount = 0;
    private Timer mStopCleanTimer;
    private TimerTask mStopCleanTask;


    /**
     * Device id this screen last showed; onHiddenChanged compares it with AppCache.did to detect a
     * switch to another device.
     */
    private int mDeviceDid = -1;

    /**
     * Order matters: the mode lists must exist before setListeners, whose setButtonDisable reads
     * them, and initMap needs mHomeMapLayout from initView. The info poll started here keeps
     * itself going through handleMessage.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        initView(view);
        initCleanMode();
        initPowerMode();
        initMap();
        setListeners();
        mDeviceDid = AppCache.did;
        mHandler.sendEmptyMessageDelayed(MSG_GET_INFO, GET_INFO_TIME_OUT);
        return view;
    }

    private void initView(View view) {
        mLogoImage = view.findViewById(R.id.home_logo_image);
        mTitleText = view.findViewById(R.id.home_tv_title);
        mHomeMapLayout = view.findViewById(R.id.home_map);
        mFindImage = view.findViewById(R.id.home_find_image);
        mBatteryLayout = view.findViewById(R.id.home_battery_layout);
        mDeviceBatteryText = view.findViewById(R.id.home_battery_text);
        mBatteryImage = view.findViewById(R.id.home_battery_image_view);
        mCleanTimeText = view.findViewById(R.id.home_tv_time);
        mCleanAreaText = view.findViewById(R.id.home_tv_area);
        mRechargeImage = view.findViewById(R.id.home_charge_image);
        mStartImage = view.findViewById(R.id.home_play_image);
        mPauseImage = view.findViewById(R.id.home_pause_image);
        mPowerModeImage = view.findViewById(R.id.home_power_mode_image);
        mCleanModeImage = view.findViewById(R.id.home_clean_mode_image);
        mStatusImage = view.findViewById(R.id.home_status_image);
        mStatusText = view.findViewById(R.id.home_status_text);
        mHomeWarnLayout = view.findViewById(R.id.home_rl_warn);
        mHomeWarnText = view.findViewById(R.id.home_tv_warn_tip);
        //设置文字跑马灯
        mHomeWarnText.setSingleLine(true);
        // A marquee only scrolls while the text is single line, focusable and selected; the repeat
        // limit of -1 keeps it scrolling without end.
        mHomeWarnText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mHomeWarnText.setFocusable(true);
        mHomeWarnText.setMarqueeRepeatLimit(-1);
        mHomeWarnText.setFocusableInTouchMode(true);
        mHomeWarnText.setSelected(true);
        mAddAreaLayout = view.findViewById(R.id.home_add_area_layout);
        mAddAreaImage = view.findViewById(R.id.home_add_area_image);
        // The status reads connecting until the first status reply is applied.
        mStatusText.setText(mContext.getString(R.string.home_status_connecting));
    }

    /**
     * Every control starts disabled until a status reply arrives and setButtonEnable turns them
     * on. mFindImage is made unclickable after its listener is set, because setOnClickListener
     * makes a view clickable.
     */
    protected void setListeners() {
        mFindImage.setOnClickListener(this);
        mPowerModeImage.setOnClickListener(this);
        mCleanModeImage.setOnClickListener(this);
        mRechargeImage.setOnClickListener(this);
        mStartImage.setOnClickListener(this);
        mPauseImage.setOnClickListener(this);
        mAddAreaLayout.setOnClickListener(this);
        mFindImage.setClickable(false);

        setButtonDisable();
        registerNetworkReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_add_area_layout: {
                clickAddAreaButton();
                break;
            }
            case R.id.home_charge_image: {
                showBackChargeDialog();
                break;
            }
            case R.id.home_clean_mode_image: {
                showCleanModeDialog();
                break;
            }
            case R.id.home_find_image: {
                seekLocation();
                break;
            }
            // Start and pause share clickCleanButton, which decides from the mode and the work
            // status what to send.
            case R.id.home_pause_image: {
                clickCleanButton();
                break;
            }
            case R.id.home_play_image: {
                clickCleanButton();
                break;
            }
            case R.id.home_power_mode_image: {
                showPowerModeDialog();
                break;
            }
            default:
                break;
        }
    }

    private void initMap() {

        mRobotMapApi = new RobotMapApi();
        mRobotMapApi.initMapView(mContext, mHomeMapLayout);
        mRobotMapApi.setMapDataParseListener(new MapDataParseListener() {
            @Override
            public void callGetLidarMap() {
                //更新地图不需要定时了
                cancelGetMapTimer();
                // Here the map view asks for data itself, so the timed pull is stopped first and a
                // single type 4 pull is made instead.
                NativeCaller.PullCleanRealMapData(4);
            }

            @Override
            public void callRefreshMap() {

            }

            @Override
            public void isGetGlobalData(boolean isGetGlobalData) {

            }
        });

        // Loads the cached map off the main thread, waits 2 s, then clears the map view background
        // back on the main thread.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                updateCacheMapView();
                sleepCurrentThread(2000);
                e.onNext("");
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
     * Builds one ModeInfo per clean mode, all disabled, then enables auto as the selected mode.
     * Twice is enabled on its own from the cached repeatClean setting, because it is a flag on top
     * of the selected mode rather than a mode.
     */
    private void initCleanMode() {
        mCleanModeList = new ArrayList<>();

        int[] disableImageList = new int[]{
                R.drawable.ic_auto_grey,
                R.drawable.ic_edges_grey,
                R.drawable.ic_spiral_grey,
                R.drawable.ic_twice_grey,
                R.drawable.ic_scrubbing_grey,
                R.drawable.ic_manual_grey,
                R.drawable.ic_areaclean_grey,
                R.drawable.ic_wall_grey,
                R.drawable.ic_spot_grey
        };

        int[] enableImageList = new int[]{
                R.drawable.ic_auto_blue,
                R.drawable.ic_edges_blue,
                R.drawable.ic_spiral_blue,
                R.drawable.ic_twice_blue,
                R.drawable.ic_scrubbing_blue,
                R.drawable.ic_manual_blue,
                R.drawable.ic_areaclean_blue,
                R.drawable.ic_wall_blue,
                R.drawable.ic_spot_blue
        };

        int[] textList = new int[]{
                R.string.home_mode_auto,
                R.string.home_mode_edge,
                R.string.home_mode_spiral,
                R.string.home_mode_twice,
                R.string.home_mode_scrubbing,
                R.string.home_mode_manual,
                R.string.home_mode_area,
                R.string.home_mode_virtual_wall,
                R.string.home_mode_spot
        };

        // The loop bounds rely on the clean mode values running 0 to 8, the same indices as the
        // three arrays above.
        for (int i = CLEAN_MODE_AUTO; i <= CLEAN_MODE_SPOT; i++) {
            ModeInfo modeInfo = new ModeInfo();
            modeInfo.setDisableImageResId(disableImageList[i]);
            modeInfo.setEnableImageResId(enableImageList[i]);
            modeInfo.setTextResId(textList[i]);
            modeInfo.setEnable(false);
            mCleanModeList.add(modeInfo);
        }

        // Read from the cleanRobot preferences, which updateCacheMapView clears when the device
        // changes; 0 when the key is absent, leaving twice off.
        int repeatClean = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "repeatClean", 0);
        if (repeatClean > 0) mCleanModeList.get(CLEAN_MODE_TWICE).setEnable(true);
        mCleanModeList.get(CLEAN_MODE_AUTO).setEnable(true);

        mCleanModeAdapter = new ModeAdapter(mActivity, mCleanModeList);
    }

    /**
     * Same layout for the three power modes; normal starts selected, matching the initial
     * mPowerPreference.
     */
    private void initPowerMode() {
        mPowerModeList = new ArrayList<>();

        int[] disableImageList = new int[]{
                R.drawable.ic_eco_grey,
                R.drawable.ic_normal_grey,
                R.drawable.ic_turbo_grey
        };

        int[] enableImageList = new int[]{
                R.drawable.ic_eco_blue,
                R.drawable.ic_normal_blue,
                R.drawable.ic_turbo_blue
        };

        int[] textList = new int[]{
                R.string.home_mode_eco,
                R.string.home_mode_normal,
                R.string.home_mode_turbo
        };

        for (int i = POWER_MODE_ECO; i <= POWER_MODE_TURBO; i++) {
            ModeInfo modeInfo = new ModeInfo();
            modeInfo.setDisableImageResId(disableImageList[i]);
            modeInfo.setEnableImageResId(enableImageList[i]);
            modeInfo.setTextResId(textList[i]);
            modeInfo.setEnable(false);
            mPowerModeList.add(modeInfo);
        }

        mPowerModeList.get(POWER_MODE_NORMAL).setEnable(true);
        mPowerModeAdapter = new ModeAdapter(mActivity, mPowerModeList);
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);

        // Every branch below reads mResponse, so a null value ends handling after the base class
        // has seen the message.
        if (mResponse == null) {
            return;
        }

        switch (rs_cmd) {
            case 3002:
                syncDeviceStatus();
                break;
            case 3004:
                handleWarnInfo();
                break;
            case 3009:
                dismissLoadingDialog();
                break;
            // For 3010, 3011 and 3013 a result of 0 cancels the repeating stop timer; any other
            // result leaves it as it is.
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
            // Success resets the screen for the selected device: fresh info and work status, map
            // polling of type 1 restarted, the 30 s info poll re-armed from now, and both dedup
            // fields cleared so the next status and warning replies are applied in full. Failure
            // sends the selection again.
            case 3015:
                if (mResponse.getResult() == 0) {
                    NativeCaller.GetdeviceGlobalInfo(AppCache.did);
                    NativeCaller.GetDeviceWorkStatus();
                    startGetMap(1);
                    mHandler.removeMessages(MSG_GET_INFO);
                    mHandler.sendEmptyMessageDelayed(MSG_GET_INFO, GET_INFO_TIME_OUT);
                    mCurrentWorkStatus = -1;
                    mPreFaultCode = -1;
                } else {
                    LogUtils.i(TAG, "SelectedDeviceId AppCache.did : " + AppCache.did);
                    NativeCaller.SelectedDeviceId(AppCache.did);
                }
                break;
            case 3016: {
                // Only clears the shared connected flag; the screen itself is left unchanged.
                LogUtils.i(TAG, "DEVICE_CONTROL_UNLOCK");
                AppCache.isConnected = false;
                break;
            }
            case 3031: {
                // Area and wall replies also close the loading dialog shown by the area, spot and
                // wall handlers; a missing JSON key throws inside the parser and the reply is only
                // logged.
                dismissLoadingDialog();
                try {
                    doParseAreaInfo();
                } catch (Exception e) {
                    LogUtils.e(TAG, "doParseAreaInfo", e);
                }
                break;
            }
            case 3032:
                // 3032 and 3039 both go to setAreaInfoResult, which starts cleaning after a
                // successful shape save; 3039 closes the loading dialog first.
                setAreaInfoResult();
                break;
            case 3038: {
                dismissLoadingDialog();
                try {
                    doParseWallData();
                } catch (Exception e) {
                    LogUtils.e(TAG, "doParseWallData", e);
                }
                break;
            }
            case 3039:
                dismissLoadingDialog();
                setAreaInfoResult();
                break;
            case 3041:
                // 3041 is also the edge mode code used by startClean and stopClean; success
                // cancels the stop timer, failure shows the set-failed toast through
                // runOnUiThread.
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
            default:
                break;
        }
    }

    @Override
    public void NetBinayMessage(int rs_cmd, byte[] data, int length) {
        super.NetBinayMessage(rs_cmd, data, length);
        // Any binary message cancels a pending fallback map request; getMapDelay queues a new one
        // on the next status reply while the device is busy.
        mHandler.removeMessages(MSG_GET_MAP);
        switch (rs_cmd) {
            case 4001:

                // A global map arrived: auto mode fetches virtual walls, area mode fetches area
                // info, spot mode just closes its loading dialog. The map polling timer is then
                // stopped and the bytes are kept for onStop to save.
                if (mCurrentMode == CLEAN_MODE_AUTO) {
                    LogUtils.i(TAG, "DeviceGetVirwallData");
                    NativeCaller.DeviceGetVirwallData();
                } else if (mCurrentMode == CLEAN_MODE_AREA) {
                    LogUtils.i(TAG, "DeviceGetAreaCleanInfo");
                    NativeCaller.DeviceGetAreaCleanInfo();
                } else if (mCurrentMode == CLEAN_MODE_SPOT) {
                    dismissLoadingDialog();
                }
                cancelGetMapTimer();
                mCacheGlobal = data;
                break;
            case 4012:
                // Charge position bytes, kept for onStop to save.
                mCacheCharge = data;
                break;
            default:
                break;
        }


        // Every binary message, including codes not cached above, is passed to the map view to
        // parse.
        if (mRobotMapApi != null) {
            mRobotMapApi.parseMapData(rs_cmd, data);
        }

    }

    /**
     * Runs on an io thread from initMap. The stored device id decides whether the cache files
     * belong to this device: on a mismatch, such as a first run where the stored default -1
     * differs from the current id, every per-device cache is deleted, the current id recorded and
     * nothing drawn.
     */
    private void updateCacheMapView() {
        int cacheDid = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "cacheDevId", -1);

        LogUtils.i(TAG, "AppCache.did : " + AppCache.did +  ", cacheDid : " + cacheDid);

        if (AppCache.did != cacheDid) {
            SharedPreferenceUtil.clearShareCache(mContext, "cleanRobot");
            SerializUtil.deleteCacheFile(mContext, "planTimeFile");
            SerializUtil.deleteCacheFile(mContext, "historyMap");
            SerializUtil.deleteCacheFile(mContext, "globalMap");
            SerializUtil.deleteCacheFile(mContext, "chargePositionMap");
            SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "newVersion", 0);
            SharedPreferenceUtil.saveToCache(mContext, "appConfigue", "cacheDevId", AppCache.did);
            return;
        }

        // Same device: the saved payloads are replayed through parseMapData under the codes they
        // arrived with, so the last map is drawn without waiting for new data.
        mCacheGlobal = (byte[]) SerializUtil.derializObject(mContext, "globalMap");
        mCacheCharge = (byte[]) SerializUtil.derializObject(mContext, "chargePositionMap");

        if (mCacheGlobal != null && mCacheGlobal.length > 0) {
            LogUtils.i(TAG, "updateGlobalMap mCacheGlobal : " + mCacheGlobal.length);
            mRobotMapApi.parseMapData(4001, mCacheGlobal);
        }

        if (mCacheCharge != null && mCacheCharge.length > 0) {
            mRobotMapApi.parseMapData(4012, mCacheCharge);
        }
    }

    /**
     * Only result 0 is applied. mAreaCleanFlag is stored before the other keys are read, so it
     * still updates if a later key is missing; the rest of that reply is then dropped with a log
     * line.
     */
    private void syncDeviceStatus() {
        if (mResponse.getResult() != 0) {
            return;
        }

        try {
            mAreaCleanFlag = mResponse.getInfo().get("areaCleanFlag").getAsInt();
            refreshStatus(mResponse.getInfo().get("cleanTime").getAsInt(), mResponse.getInfo().get("battary").getAsInt(), mResponse.getInfo().get("cleanSize").getAsInt(),
                    mResponse.getInfo().get("chargeStatus").getAsInt(), mResponse.getInfo().get("workMode").getAsInt(), mResponse.getInfo().get("cleanPerference").getAsInt(),
                    mResponse.getInfo().get("repeatClean").getAsInt());
        } catch (Exception e) {
            LogUtils.e(TAG, "syncDeviceStatus", e);
        }
    }

    /**
     * All field and view updates run on the UI thread. mChargeStatus is set first because the idle
     * branch of refreshWorkMode reads it, and refreshPowerMode runs before setButtonEnable so the
     * power icon shows the new preference.
     */
    private void refreshStatus(int cleanTime, int battery, double cleanSize, int chargeStatus, int workMode, int cleanPreference, int repeatClean) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChargeStatus = chargeStatus;
                LogUtils.i(TAG, "mCurrentWorkStatus: " + mCurrentWorkStatus + ", workMode : " + workMode + ", mCurrentMode : " + mCurrentMode);

                refreshPowerMode(cleanPreference);

                // Buttons and mode are rebuilt only when the work mode changes. mCurrentWorkStatus
                // is written afterwards, so a -1 reset elsewhere forces this block on the next
                // reply.
                if (mCurrentWorkStatus != workMode) {
                    setButtonEnable();
                    refreshWorkMode(workMode);
                    mCurrentWorkStatus = workMode;
                }

                getMapDelay(workMode);

                // The twice flag follows the device on every reply, independent of the selected
                // mode.
                mCleanModeList.get(CLEAN_MODE_TWICE).setEnable(repeatClean > 0);
                mBatteryLayout.setVisibility(View.VISIBLE);
                setBatteryImage(Utils.getBatteryLevel(battery));
                // cleanTime is shown with at least two digits, for example 5 becomes 05 and 123
                // stays 123.
                mCleanTimeText.setText(String.format("%02d", cleanTime));

                // cleanSize is scaled by 0.01 and formatted with one decimal. With the #.0 pattern
                // a value under 1 gets no leading digit, for example 50 gives .5, so a 0 is put in
                // front to show 0.5; 1234 gives 12.3 and is shown as is.
                String showCleanSize = new DecimalFormat("#.0").format(cleanSize * 0.01);
                if (cleanSize < 95) {
                    mCleanAreaText.setText("0" + showCleanSize);
                } else {
                    mCleanAreaText.setText(showCleanSize);
                }

            }
        });
    }

    /**
     * Levels 0 and 1 share the lowest icon; any value other than 0 to 3 shows the full icon.
     */
    private void setBatteryImage(int batteryLevel) {
        switch (batteryLevel) {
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

    /**
     * No fallback map request while idle, paused or under manual control; every other work mode,
     * including go-home and broken states, queues one 6 s later.
     */
    private void getMapDelay(int workMode) {
        //定时获取地图
        if (workMode == DEVICE_WORKMODE_IDLE || workMode == DEVICE_WORKMODE_NAVIGATION_PAUSE
                || workMode == DEVICE_WORKMODE_AUTO_PAUSE
                || workMode == DEVICE_WORKMODE_AREA_CLEAN_PAUSE
                || workMode == DEVICE_WORKMODE_MANUAL
                || workMode == DEVICE_WORKMODE_MOPPING_PAUSE) {

        } else {
            mHandler.sendEmptyMessageDelayed(MSG_GET_MAP, GET_MAP_TIME_OUT);
        }
    }

    private void refreshPowerMode(int cleanPreference) {
        // cleanPreference is one-based: 3 becomes index 2, turbo, which is then the only enabled
        // entry and supplies the icon. An out-of-range value is still stored, so the same value is
        // not checked again, but the list and icon stay as they were.
        if (mPowerPreference != cleanPreference - 1) {
            mPowerPreference = cleanPreference - 1;
            if (mPowerPreference >= POWER_MODE_ECO && mPowerPreference <= POWER_MODE_TURBO) {
                for (ModeInfo modeInfo : mPowerModeList) {
                    modeInfo.setEnable(false);
                }

                ModeInfo info = mPowerModeList.get(mPowerPreference);
                info.setEnable(true);
                mPowerModeImage.setImageResource(info.getEnableImageResId());
            }
        }
    }

    /**
     * Maps a device work mode onto the screen: mCurrentMode, the selected entry in mCleanModeList,
     * the title, the status dot, the start, pause or disabled buttons, and whether the map is in
     * edit mode. A code with no case changes nothing.
     */
    private void refreshWorkMode(int workMode) {
        switch (workMode) {
            case DEVICE_WORKMODE_IDLE:
                // Idle keeps area, spot and wall modes so the user can draw shapes or pick a point
                // before starting; any other mode falls back to auto with the logo shown.
                if (mChargeStatus == 1) {
                    setStatusView(STATUS_CHARGING);
                } else {
                    setStatusView(STATUS_ONLINE);
                }
                setPlayButton(false);
                setCleanModeFlag(mCurrentMode);
                mRobotMapApi.clearMd5();

                switch (mCurrentMode) {
                    case CLEAN_MODE_AREA: {
                        intoAreaEditView();
                        setTitleText(mContext.getString(R.string.home_mode_area));
                        mRobotMapApi.clearNavigationPose();
                        break;
                    }
                    case CLEAN_MODE_SPOT: {
                        intoSpotEditView();
                        setTitleText(mContext.getString(R.string.home_mode_spot));
                        mRobotMapApi.clearAllAreaMap();
                        break;
                    }
                    case CLEAN_MODE_WALL: {
                        intoAreaEditView();
                        setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
                        mRobotMapApi.clearNavigationPose();
                        break;
                    }
                    default:
                        resetCleanMode();
                        setCleanModeFlag(CLEAN_MODE_AUTO);
                        break;
                }
                break;
            case DEVICE_WORKMODE_AUTO: //自动
                // Entering auto drops area shapes and the spot point left over from those modes,
                // and fetches virtual walls for doParseWallData to draw.
                if (mCurrentMode == CLEAN_MODE_AREA || mCurrentMode == CLEAN_MODE_SPOT) {
                    mRobotMapApi.clearAllAreaMap();
                    mRobotMapApi.clearNavigationPose();
                }
                NativeCaller.DeviceGetVirwallData();
                mCurrentMode = CLEAN_MODE_AUTO;
                setCleanModeFlag(mCurrentMode);
                setTitleText(mContext.getString(R.string.home_mode_auto));
                setStatusView(STATUS_WORKING);
                setPlayButton(true);
                exitAreaEditView();
                break;
            case DEVICE_WORKMODE_MANUAL:
                startManualControl();
                break;
            case DEVICE_WORKMODE_AUTO_PAUSE:
                setPlayButton(false);
                setStatusView(STATUS_ONLINE);
                // A paused auto run stays in wall mode when the user chose it, so wall editing
                // opens after pauseWallClean; otherwise the screen shows auto.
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
                break;
            case DEVICE_WORKMODE_GO_HOME:
            case DEVICE_WORKMODE_GLOABLE_GO_HOME: //回充
                // Area shapes are cleared only if any exist. setButtonDisable greys the home
                // button, but setStatusView for recharge enables it again so the trip can be
                // cancelled through showBackChargeDialog.
                if (mCurrentMode == CLEAN_MODE_AREA) {
                    clearAllAreaMap();
                }
                mCurrentMode = CLEAN_MODE_AUTO;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
                break;
            case DEVICE_WORKMODE_FIX_POINT:
            case DEVICE_WORKMODE_NAVIGATION:
                // The check runs before mCurrentMode is set to spot, so the five-pull type 6 map
                // fetch starts only when navigation begins from another mode.
                if (mCurrentMode != CLEAN_MODE_SPOT && workMode == DEVICE_WORKMODE_NAVIGATION) {
                    startGetMap(6);
                }
                mCurrentMode = CLEAN_MODE_SPOT;
                setCleanModeFlag(CLEAN_MODE_SPOT);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_spot));
                exitAreaEditView();
                mRobotMapApi.clearAllAreaMap();
                break;
            case DEVICE_WORKMODE_NAVIGATION_PAUSE:
                // Paused navigation opens the spot editor so a new point can be picked before
                // resuming.
                if (mCurrentMode != CLEAN_MODE_SPOT) {
                    startGetMap(6);
                }
                mCurrentMode = CLEAN_MODE_SPOT;
                setCleanModeFlag(CLEAN_MODE_SPOT);
                setPlayButton(false);
                setStatusView(STATUS_ONLINE);
                setTitleText(mContext.getString(R.string.home_mode_spot));
                intoSpotEditView();
                mRobotMapApi.clearAllAreaMap();
                break;
            case DEVICE_WORKMODE_GLOABLE_BROKEN:
                // Broken states disable the controls but keep the working dot.
                mCurrentMode = CLEAN_MODE_AUTO;
                setCleanModeFlag(CLEAN_MODE_AUTO);
                setButtonDisable();
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_auto));
                mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
                break;
            case DEVICE_WORKMODE_FIX_POINT_GO_HOME:
            // These go-home states keep whatever mode was shown and only clear area shapes.
            case DEVICE_WORKMODE_NAGIVATE_GO_HOME:
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
                mRobotMapApi.clearAllAreaMap();
                break;
            // Spiral, edge and mopping states follow one pattern: running shows pause, go-home and
            // broken disable the controls, and area shapes and the spot point are cleared.
            case DEVICE_WORKMODE_SCREW_CLEAN: //螺旋清扫
                mCurrentMode = CLEAN_MODE_SPIRAL;
                setCleanModeFlag(CLEAN_MODE_SPIRAL);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_spiral));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case DEVICE_WORKMODE_SCREW_CLEAN_GO_HOME:
                mCurrentMode = CLEAN_MODE_SPIRAL;
                setCleanModeFlag(CLEAN_MODE_SPIRAL);
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                setTitleText(mContext.getString(R.string.home_mode_spiral));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case DEVICE_WORKMODE_CORNERS_CLEAN: //边角清扫
                mCurrentMode = CLEAN_MODE_EDGE;
                setCleanModeFlag(CLEAN_MODE_EDGE);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_edge));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case DEVICE_WORKMODE_CORNERS_CLEAN_GO_HOME:
                mCurrentMode = CLEAN_MODE_EDGE;
                setCleanModeFlag(CLEAN_MODE_EDGE);
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                setTitleText(mContext.getString(R.string.home_mode_edge));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case DEVICE_WORKMODE_AREA_CLEAN: //区域清扫
                // Area states keep the drawn areas and clear only the spot point; only the paused
                // state reopens area editing.
                mCurrentMode = CLEAN_MODE_AREA;
                setCleanModeFlag(CLEAN_MODE_AREA);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_area));
                exitAreaEditView();
                mRobotMapApi.clearNavigationPose();
                break;
            case DEVICE_WORKMODE_AREA_CLEAN_PAUSE:
                mCurrentMode = CLEAN_MODE_AREA;
                setCleanModeFlag(CLEAN_MODE_AREA);
                setPlayButton(false);
                setStatusView(STATUS_ONLINE);
                setTitleText(mContext.getString(R.string.home_mode_area));
                intoAreaEditView();
                mRobotMapApi.clearNavigationPose();
                break;
            case DEVICE_WORKMODE_AREA_CLEAN_GO_HOME: // 区域回充
                mCurrentMode = CLEAN_MODE_AREA;
                setCleanModeFlag(CLEAN_MODE_AREA);
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                setTitleText(mContext.getString(R.string.home_mode_area));
                exitAreaEditView();
                mRobotMapApi.clearNavigationPose();
                break;
            case DEVICE_WORKMODE_AREA_CLEAN_BROKEN:
                mCurrentMode = CLEAN_MODE_AREA;
                setCleanModeFlag(mCurrentMode);
                setButtonDisable();
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_area));
                exitAreaEditView();
                mRobotMapApi.clearNavigationPose();
                break;
            case DEVICE_WORKMODE_MOPPING_CLEAN: //拖扫
                mCurrentMode = CLEAN_MODE_SCRUBBING;
                setCleanModeFlag(CLEAN_MODE_SCRUBBING);
                setPlayButton(true);
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case DEVICE_WORKMODE_MOPPING_PAUSE:
                mCurrentMode = CLEAN_MODE_SCRUBBING;
                setCleanModeFlag(CLEAN_MODE_SCRUBBING);
                setPlayButton(false);
                setStatusView(STATUS_ONLINE);
                setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case DEVICE_WORKMODE_MOPPING_GO_HOME:
                mCurrentMode = CLEAN_MODE_SCRUBBING;
                setCleanModeFlag(CLEAN_MODE_SCRUBBING);
                setButtonDisable();
                setStatusView(STATUS_RECHARGE);
                setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            case DEVICE_WORKMODE_MOPPING_BROKEN:
                mCurrentMode = CLEAN_MODE_SCRUBBING;
                setCleanModeFlag(CLEAN_MODE_SCRUBBING);
                setButtonDisable();
                setStatusView(STATUS_WORKING);
                setTitleText(mContext.getString(R.string.home_mode_scrubbing));
                exitAreaEditView();
                clearAreaAndSpot();
                break;
            default:
                break;
        }
    }

    /**
     * Only a fault code different from the last one is passed on, so repeated replies do not
     * redraw the banner; a missing key drops the reply with a log line.
     */
    private void handleWarnInfo() {

        if (mResponse.getResult() != 0) {
            return;
        }

        try {
            int type = mResponse.getInfo().get("type").getAsInt();
            int faultCode = mResponse.getInfo().get("faultCode").getAsInt();
            LogUtils.i(TAG, "type = " + type + ", faultCode = " + faultCode + " , mPreFaultCode = " + mPreFaultCode);
            if (mPreFaultCode != faultCode) {
                handleWarn(type, faultCode);
                mPreFaultCode = faultCode;
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "handleWarnInfo", e);
        }
    }

    private void handleWarn(int type, int faultCode) {

        // Posted to the handler of NativeCallerImpl. Code 0 hides the banner and any other code
        // shows it; type then picks colour and text: type 0 only for codes 100 to 200, types 1 and
        // 2 the error colour, type 3 the tip colour plus a status dot. A code with no case keeps
        // the previous text.
        NativeCallerImpl.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {

                if (faultCode == 0) {
                    if (mHomeWarnLayout.getVisibility() == View.VISIBLE) {
                        mHomeWarnLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (mHomeWarnLayout.getVisibility() == View.GONE) {
                        mHomeWarnLayout.setVisibility(View.VISIBLE);
                    }
                    LogUtils.i(TAG, "handleWarn");
                }

                switch (type) {
                    case 0: {
                        if (faultCode >= 100 && faultCode <= 200) {
                            mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_error));
                            mHomeWarnText.setText(mContext.getString(R.string.fault_give_back));
                        }
                        break;
                    }
                    case 1: {
                        mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_error));
                        switch (faultCode) {
                            case 500: {//激光雷达故障
                                mHomeWarnText.setText(mContext.getString(R.string.fault_lidar_time_out));
                                break;
                            }
                            case 501: { //轮悬空
                                mHomeWarnText.setText(mContext.getString(R.string.fault_wheel_up));
                                break;
                            }
                            case 502: { // 开机电量太低
                                mHomeWarnText.setText(mContext.getString(R.string.fault_low_start_battery));
                                break;
                            }
                            case 503: { //尘盒未安装
                                mHomeWarnText.setText(mContext.getString(R.string.fault_dustbox_not_exist));
                                break;
                            }
                            case 504: { // 地磁结构异常
                                mHomeWarnText.setText(mContext.getString(R.string.fault_geomagetism_struct));
                                break;
                            }
                            case 505: {
                                mHomeWarnText.setText(mContext.getString(R.string.fault_start_dock_failed));
                                break;
                            }
                            case 506: { // 跟随IR 激光异常
                                mHomeWarnText.setText(mContext.getString(R.string.fault_followe_ir_exception));
                                break;
                            }
                            case 507: { //重定位失败
                                mHomeWarnText.setText(mContext.getString(R.string.fault_relocalization_failed));
                                break;
                            }
                            case 508: { // 倾斜无法启动
                                mHomeWarnText.setText(mContext.getString(R.string.fault_slope_start_failed));
                                break;
                            }
                            case 509: { // 跌落IR结构异常
                                mHomeWarnText.setText(mContext.getString(R.string.fault_cliff_ir_struct));
                                break;
                            }
                            case 510: { // 前撞结构异常
                                mHomeWarnText.setText(mContext.getString(R.string.fault_bumper_struct));
                                break;
                            }
                            case 511: { // 回冲失败
                                mHomeWarnText.setText(mContext.getString(R.string.fault_go_dock_failed));
                                break;
                            }
                            case 512: {
                                mHomeWarnText.setText(mContext.getString(R.string.fault_put_machine_dock));
                                break;
                            }
                            case 513: {
                                mHomeWarnText.setText(mContext.getString(R.string.fault_escape_failed));
                                break;
                            }
                            case 514: { // 机器被夹住无法脱离
                                mHomeWarnText.setText(mContext.getString(R.string.fault_escape_failed));
                                break;
                            }
                            case 515: {//回充座有夹子
                                mHomeWarnText.setText(mContext.getString(R.string.fault_dock_clip_exception));
                                break;
                            }
                            case 516: { //电池温度过高
                                mHomeWarnText.setText(mContext.getString(R.string.fault_battery_tempature));
                                break;
                            }
                            case 517: { //系统升级中
                                mHomeWarnText.setText(mContext.getString(R.string.fault_system_upgrade));
                                break;
                            }
                            case 518: {
                                mHomeWarnText.setText(mContext.getString(R.string.fault_wait_charge_finish));
                                break;
                            }
                            case 519:
                                mHomeWarnText.setText(mContext.getString(R.string.fault_roll_brush_stall));
                                break;
                            case 520:
                                mHomeWarnText.setText(mContext.getString(R.string.fault_side_brush_stall));
                                break;
                            case 2003:
                                mHomeWarnText.setText(mContext.getString(R.string.fault_low_power_plan_dis));
                                break;
                        }
                        break;
                    }
                    case 2: {
                        mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_error));
                        if (faultCode == 2003) {
                            mHomeWarnText.setText(mContext.getString(R.string.fault_low_power_plan_dis));
                        }
                        break;
                    }
                    case 3: {
                        mHomeWarnLayout.setBackgroundColor(mContext.getResources().getColor(R.color.robot_tip));
                        switch (faultCode) {
                            // Type 3 codes also update the status dot; 2101 additionally makes the
                            // pause button live.
                            case 2100: {
                                mHomeWarnText.setText(mContext.getString(R.string.fault_broken_go_home));
                                setStatusView(STATUS_RECHARGE);
                                break;
                            }
                            case 2101: {
                                mHomeWarnText.setText(mContext.getString(R.string.fault_broken_charging));
                                setStatusView(STATUS_CHARGING);
                                setPlayButton(true);
                                break;
                            }
                            case 2102: {
                                mHomeWarnText.setText(mContext.getString(R.string.home_clean_ok_go_home));
                                setStatusView(STATUS_RECHARGE);
                                break;
                            }
                            case 2103: {
                                mHomeWarnText.setText(mContext.getString(R.string.home_status_charging));
                                setStatusView(STATUS_CHARGING);
                                break;
                            }
                            case 2104: {
                                mHomeWarnText.setText(mContext.getString(R.string.home_status_recharge));
                                setStatusView(STATUS_RECHARGE);
                                break;
                            }
                            case 2105: {
                                mHomeWarnText.setText(mContext.getString(R.string.home_status_charge_finish));
                                setStatusView(STATUS_CHARGED);
                                break;
                            }
                            case 2106:{
                                mHomeWarnText.setText(mContext.getString(R.string.fault_broken_charging_wait));
                                setStatusView(STATUS_CHARGING);
                                break;
                            }
                            case 2107: {
                                mHomeWarnText.setText(mContext.getString(R.string.fault_global_appoint_clean));
                                break;
                            }
                            case 2108: { // 正在重定位
                                mHomeWarnText.setText(mContext.getString(R.string.fault_robot_relocalition_ing));
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        });

    }

    // This mHandler hides BaseFragment's, where dismissLoadingDialog removes the timeout.
    @Override
    protected void dismissLoadingDialog() {
        mHandler.removeMessages(MSG_TIME_OUT);
        super.dismissLoadingDialog();
    }

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that constructs
     * the fragment. Each path that shows a loading dialog posts MSG_TIME_OUT, and the
     * dismissLoadingDialog override removes it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtils.i(TAG, "handleMessage : " + msg);
            switch (msg.what) {
                case MSG_TIME_OUT: {
                    LogUtils.i(TAG, "handleMessage : MSG_TIME_OUT");
                    dismissLoadingDialog();
                    break;
                }
                // Fallback from getMapDelay: restarts the 5 s type 1 map pull.
                case MSG_GET_MAP: {
                    startGetMap(1);
                    break;
                }
                case MSG_GET_INFO: {
                    // Asks for device info only once an id above 0 is set, then re-posts itself;
                    // removing first leaves a single pending poll even if another path has queued
                    // one.
                    if (AppCache.did > 0) {
                        NativeCaller.GetdeviceGlobalInfo(AppCache.did);
                    }
                    mHandler.removeMessages(MSG_GET_INFO);
                    mHandler.sendEmptyMessageDelayed(MSG_GET_INFO, GET_INFO_TIME_OUT);
                }

            }
        }
    };

    /**
     * netType 0 shows the network banner in the tip colour. Any other value hides the banner only
     * while it still shows that network text, so a device fault shown since then stays, and then
     * selects the device again.
     */
    @Override
    public void onNetChange(int netType) {

        LogUtils.i(TAG, "onNetChange netType : " + netType);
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
     * cancelGetMapTimer nulls both fields, so a new Timer and task are always built and polling
     * restarts from zero with the new type. The task runs on the Timer's own thread, first at once
     * and then every 5 s.
     */
    public void startGetMap(final int mapType) {
        cancelGetMapTimer();
        LogUtils.i(TAG, "startGetMap : " + mapType);
        if (mGetMapTimer == null) {
            mGetMapTimer = new Timer();
        }

        if (mGetMapTask == null) {
            mGetMapTask = new TimerTask() {
                @Override
                public void run() {
                    LogUtils.i(TAG, "PullCleanRealMapData -> mapType : " + mapType);
                    NativeCaller.PullCleanRealMapData(mapType);
                    // Type 6 stops itself after five pulls, at 0, 5, 10, 15 and 20 s; calling
                    // Timer.cancel inside its own task lets this run finish and prevents later
                    // runs. Type 1 keeps going until something else cancels it.
                    if (mapType == 6) {
                        mTimeCount++;
                        if (mTimeCount == 5) { //执行5次后主动停止
                            cancelGetMapTimer();
                            mTimeCount = 0;
                        }
                    }
                }
            };

            mGetMapTimer.schedule(mGetMapTask, 0, 5000);
        }
    }

    /**
     * Called from the UI thread and from the timer thread. mTimeCount is reset with the timer so
     * the next type 6 run counts from zero.
     */
    public void cancelGetMapTimer() {
        if (mGetMapTimer != null) {
            mGetMapTimer.cancel();
            mGetMapTimer = null;
            mTimeCount = 0;
        }

        if (mGetMapTask != null) {
            mGetMapTask = null;
        }
    }

    private void stopCleanTimer() {
        switch (mCurrentWorkStatus) {
            case DEVICE_WORKMODE_AUTO:
            case DEVICE_WORKMODE_AUTO_PAUSE:
            case DEVICE_WORKMODE_FIX_POINT:
            case DEVICE_WORKMODE_AREA_CLEAN:
            case DEVICE_WORKMODE_AREA_CLEAN_PAUSE:
            case DEVICE_WORKMODE_NAVIGATION:
            case DEVICE_WORKMODE_NAVIGATION_PAUSE:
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
                break;
            default:
                cancelStopCleanTimer();
                break;
        }
    }

    /**
     * Stops the repeating stop timer if one exists and clears both fields so a later one starts
     * fresh.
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
     * Enables home, power, mode and find. Start live and pause grey is only a baseline that
     * refreshWorkMode then adjusts. Each icon comes from the first enabled entry, skipping twice
     * because it is not a selectable mode.
     */
    private void setButtonEnable() {
        setPlayButton(false);

        mRechargeImage.setClickable(true);
        mRechargeImage.setImageResource(R.drawable.ic_home_blue);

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
                if (info.getTextResId() == R.string.home_mode_twice) {
                    continue;
                }
                mCleanModeImage.setImageResource(info.getEnableImageResId());
                break;
            }
        }

        mFindImage.setClickable(true);
    }

    /**
     * Greys home, start, pause, power and mode, using the grey version of the current power and
     * mode selection; the find button is left as it is.
     */
    private void setButtonDisable() {
        mRechargeImage.setClickable(false);
        mRechargeImage.setImageResource(R.drawable.ic_home_grey);

        mStartImage.setClickable(false);
        mStartImage.setImageResource(R.drawable.ic_play_grey);
        mPauseImage.setClickable(false);
        mPauseImage.setImageResource(R.drawable.ic_pause_gray);

        mPowerModeImage.setClickable(false);
        for (ModeInfo info : mPowerModeList) {
            if (info.isEnable()) {
                mPowerModeImage.setImageResource(info.getDisableImageResId());
                break;
            }
        }

        mCleanModeImage.setClickable(false);
        for (ModeInfo info : mCleanModeList) {
            if (info.isEnable()) {
                if (info.getTextResId() == R.string.home_mode_twice) {
                    continue;
                }
                mCleanModeImage.setImageResource(info.getDisableImageResId());
                break;
            }
        }
    }

    /**
     * true means a task is running, so start is grey and pause is live; false is the reverse.
     */
    private void setPlayButton(boolean isPlay) {
        if (isPlay) {
            mStartImage.setClickable(false);
            mStartImage.setImageResource(R.drawable.ic_play_grey);
            mPauseImage.setClickable(true);
            mPauseImage.setImageResource(R.drawable.ic_pause_blue);

        } else {
            mStartImage.setClickable(true);
            mStartImage.setImageResource(R.drawable.ic_play_blue);
            mPauseImage.setClickable(false);
            mPauseImage.setImageResource(R.drawable.ic_pause_gray);
        }
    }

    private void setChargeButton(boolean isCharge) {
        // true greys the home button; setStatusView passes it for the charging and charged states.
        if (isCharge) {
            mRechargeImage.setClickable(false);
            mRechargeImage.setImageResource(R.drawable.ic_home_grey);
        } else {
            mRechargeImage.setClickable(true);
            mRechargeImage.setImageResource(R.drawable.ic_home_blue);
        }
    }

    /**
     * Charging and charged show the online text with the home button disabled; recharge shows the
     * working text with it enabled. Offline also hides the battery and resets mCurrentWorkStatus
     * so the next status reply rebuilds buttons and mode.
     */
    private void setStatusView(int status) {
        switch (status) {
            case STATUS_CONNECT: {
                setChargeButton(false);
                mStatusImage.setImageResource(R.drawable.ic_dot_grey);
                mStatusText.setText(mContext.getString(R.string.home_status_connecting));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.text_gray));
                break;
            }
            case STATUS_ONLINE: { // 待命
                setChargeButton(false);
                mStatusImage.setImageResource(R.drawable.ic_dot_black);
                mStatusText.setText(mContext.getString(R.string.home_status_online));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.text_black));
                break;
            }
            case STATUS_WORKING: { //工作ing
                setChargeButton(false);
                mStatusImage.setImageResource(R.drawable.ic_dot_blue);
                mStatusText.setText(mContext.getString(R.string.home_status_working));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.text_blue));
                break;
            }
            case STATUS_CHARGING: {
                setChargeButton(true);
                mStatusImage.setImageResource(R.drawable.ic_dot_black);
                mStatusText.setText(mContext.getString(R.string.home_status_online));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.text_black));
                break;
            }
            case STATUS_CHARGED: {
                setChargeButton(true);
                mStatusImage.setImageResource(R.drawable.ic_dot_black);
                mStatusText.setText(mContext.getString(R.string.home_status_online));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.text_black));
                break;
            }
            case STATUS_RECHARGE: {
                setChargeButton(false);
                mStatusImage.setImageResource(R.drawable.ic_dot_blue);
                mStatusText.setText(mContext.getString(R.string.home_status_working));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.text_blue));
                break;
            }
            case STATUS_OFFLINE: { // 离线
                setButtonDisable();
                mCurrentWorkStatus = -1;
                mBatteryLayout.setVisibility(View.INVISIBLE);
                mStatusImage.setImageResource(R.drawable.ic_dot_grey);
                mStatusText.setText(mContext.getString(R.string.home_status_connecting));
                mStatusText.setTextColor(mContext.getResources().getColor(R.color.text_gray));
                break;
            }
        }
    }

    private void setCleanPreference(int preference) {

        // preference is one-based, as sent by the power dialog. Turbo, 3, is refused while twice
        // cleaning is on, and the not-compatible dialog is shown instead of sending anything.
        LogUtils.i(TAG, "setCleanPreference -> type : " + preference);
        if (preference == 3) { // 强力模式与二次清扫不兼容
            int twiceStatus = 0;
            // Finds the twice entry by its text resource; with the list from initCleanMode this is
            // the entry at CLEAN_MODE_TWICE.
            for (int i = 0; i < mCleanModeList.size(); i++) {
                ModeInfo info = mCleanModeList.get(i);
                if (info.getTextResId() == R.string.home_mode_twice && info.isEnable()) {
                    twiceStatus = 1;
                    break;
                }
            }

            if (twiceStatus == 1) {
                showNotCompatibleDialog();
                return;
            }
        }

        // 3044 carries a selector first: CLEAN_PREFERENCE_POWER here for the power preference,
        // CLEAN_PREFERENCE_TWICE in setTwiceEnable for twice cleaning.
        mCurrentCleanPreference = CLEAN_PREFERENCE_POWER;
        ArrayList list = NativeCallerImpl.getInstance().getListParams();
        list.add(mCurrentCleanPreference + "");
        list.add(preference + "");
        // No local state changes here; the new preference appears once refreshPowerMode sees it in
        // a later status reply.
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3044, list);

    }

    /**
     * Sends 3040 with only the device id; no loading dialog is shown and no reply is handled here.
     */
    private void seekLocation() {
        //寻找机器人
        ArrayList list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3040, list);
    }

    private void showPowerModeDialog() {
        // Built once and reused. notifyDataSetChanged before each show makes the grid reflect
        // flags that status replies changed since it was last open.
        if (mPowerModeDialog == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_power_mode, null);
            GridView gridView = view.findViewById(R.id.dialog_power_mode_grid_view);
            gridView.setAdapter(mPowerModeAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mPowerModeDialog != null && !mActivity.isFinishing()) {
                        mPowerModeDialog.dismiss();
                    }
                    // Grid positions are zero-based and the device preference one-based: tapping
                    // turbo at position 2 sends 3.
                    setCleanPreference(position + 1);
                }
            });

            // A touch that reaches the dialog itself, rather than a grid item, closes it.
            mPowerModeDialog = new Dialog(mActivity, R.style.AlertDialogStyle) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    this.dismiss();
                    return false;
                }
            };

            mPowerModeDialog.setContentView(view);
            mPowerModeDialog.setCanceledOnTouchOutside(true);
            mPowerModeDialog.setCancelable(true);

            setMatchParent(mPowerModeDialog);
        }

        mPowerModeAdapter.notifyDataSetChanged();
        mPowerModeDialog.show();
    }

    private void dismissCleanModeDialog() {
        if (mCleanModeDialog != null && !mActivity.isFinishing()) {
            mCleanModeDialog.dismiss();
        }
    }

    private void showCleanModeDialog() {
        // Same reuse pattern as the power dialog. The item handler leaves closing to
        // clickCleanMode, which keeps the dialog open while the twice prompt is pending.
        if (mCleanModeDialog == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_clean_mode, null);
            GridView gridView = view.findViewById(R.id.dialog_clean_mode_grid_view);
            gridView.setAdapter(mCleanModeAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    clickCleanMode(position);
                }
            });

            mCleanModeDialog = new Dialog(mActivity, R.style.AlertDialogStyle) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    LogUtils.i(TAG, "onTouchEvent");
                    this.dismiss();
                    return false;
                }
            };

            mCleanModeDialog.setContentView(view);
            mCleanModeDialog.setCanceledOnTouchOutside(true);
            mCleanModeDialog.setCancelable(true);

            setMatchParent(mCleanModeDialog);
        }

        mCleanModeAdapter.notifyDataSetChanged();
        mCleanModeDialog.show();
    }

    private void setMatchParent(Dialog dialog) {
        // Sizes the dialog window to the whole display and anchors it to the bottom edge.
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        lp.width = display.getWidth();
        lp.height = display.getHeight();
        window.setAttributes(lp);
    }

    private void clearCleanModeFlag() {
        // Clears every selection except twice, which is a separate on or off flag and survives
        // mode changes.
        for (ModeInfo info : mCleanModeList) {
            if (info.getTextResId() == R.string.home_mode_twice) {
                continue;
            }
            info.setEnable(false);
        }
    }

    private void setCleanModeFlag(int position) {
        // Leaves one mode selected, plus twice if it was on, and shows that mode's blue icon.
        clearCleanModeFlag();
        mCleanModeList.get(position).setEnable(true);
        mCleanModeImage.setImageResource(mCleanModeList.get(position).getEnableImageResId());
    }

    private void clickCleanMode(int position) {

        // position is a clean mode value because the grid follows mCleanModeList. Without a
        // connection the dialog closes and nothing is sent.
        if (!NativeCaller.NetConnctStatus()) {
            dismissCleanModeDialog();
            RobotToast.getInsance().show(mContext.getString(R.string.fault_check_net_available));
            return;
        }

        // Twice is handled before the dialog closes, because its own prompts decide when to close
        // it.
        if (position == CLEAN_MODE_TWICE) {
            clickTwiceButton();
            return;
        }

        dismissCleanModeDialog();

        // Manual runs even when already selected: it stops the current task under the current
        // mode, shows auto, and asks for manual control; a later MANUAL work mode in a status
        // reply opens the control screen.
        if (position == CLEAN_MODE_MANUAL) {
            stopClean(mContext);
            resetCleanMode();
            setCleanModeFlag(CLEAN_MODE_AUTO);

            showLoadingDialog();
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
            NativeCaller.DeviceManualCtrl(AppCache.did, 10);
            return;
        }

        // Picking the mode already shown does nothing.
        if (mCurrentMode == position) {
            return;
        }

        switch (position) {
            // Only auto clears shapes here; edge, spiral and mopping start at once, while spot,
            // area and wall go through their own checks.
            case CLEAN_MODE_AUTO:
                mRobotMapApi.clearAllAreaMap();
                mRobotMapApi.clearNavigationPose();
                mCurrentMode = CLEAN_MODE_AUTO;
                startClean(mActivity);
                break;
            case CLEAN_MODE_EDGE:
                mCurrentMode = CLEAN_MODE_EDGE;
                startClean(mActivity);
                break;
            case CLEAN_MODE_SPIRAL:
                mCurrentMode = CLEAN_MODE_SPIRAL;
                startClean(mActivity);
                break;
            case CLEAN_MODE_SCRUBBING:
                mCurrentMode = CLEAN_MODE_SCRUBBING;
                startClean(mActivity);
                break;
            case CLEAN_MODE_SPOT: {
                clickSpotCleanButton();
                break;
            }
            case CLEAN_MODE_AREA:
                clickAreaCleanButton();
                break;
            case CLEAN_MODE_WALL: {
                clickWallCleanButton();
                break;
            }
        }
    }

    /**
     * Title and logo share the header: a mode title hides the logo, and resetCleanMode shows it
     * again.
     */
    private void setTitleText(String text) {
        mLogoImage.setVisibility(View.GONE);
        mTitleText.setVisibility(View.VISIBLE);
        mTitleText.setText(text);
    }

    /**
     * Closes the loading dialog from the manual branch of clickCleanMode before switching screens;
     * mActivity must be an ActivityMain or the cast throws.
     */
    private void startManualControl() {
        dismissLoadingDialog();
        ((ActivityMain) mActivity).startFragment(this, new ManualControlFragment());
    }

    private void showBackChargeDialog() {

        // Does nothing while the last fault code is 2101, 2103, 2105 or 2106, the codes handleWarn
        // maps to the charging and charged dots.
        if (mPreFaultCode == 2103 || mPreFaultCode == 2105 || mPreFaultCode == 2101 || mPreFaultCode == 2106) {
            return;
        }

        boolean isCharge = true;
        String message;
        // Go-home and global broken states offer to cancel and pass false; every other state
        // offers to go home and passes true, so for example work mode 5 sends false.
        switch (mCurrentWorkStatus) {
            case DEVICE_WORKMODE_GO_HOME:
            case DEVICE_WORKMODE_AREA_CLEAN_GO_HOME:
            case DEVICE_WORKMODE_GLOABLE_GO_HOME:
            case DEVICE_WORKMODE_GLOABLE_BROKEN:
            case DEVICE_WORKMODE_FIX_POINT_GO_HOME:
            case DEVICE_WORKMODE_NAGIVATE_GO_HOME:
            case DEVICE_WORKMODE_MOPPING_GO_HOME:
            case DEVICE_WORKMODE_SCREW_CLEAN_GO_HOME:
            case DEVICE_WORKMODE_CORNERS_CLEAN_GO_HOME:
                message = mContext.getString(R.string.home_dialog_charge_cancel);
                isCharge = false;
                break;
            default:
                message = mContext.getString(R.string.home_dialog_charge_ok);
                break;
        }

        final boolean charge = isCharge;
        RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.prompt));
        dialog.setMessage(message)
                .setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickBackCharge(charge);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.cancel), null)
                .show();
    }

    /**
     * The flag is sent as the text true or false after the device id.
     */
    private void clickBackCharge(boolean isForce) {
        List list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add(isForce + "");
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3008, list);
    }

    /**
     * Returns the screen to plain auto: logo shown, title and add button hidden, shapes and spot
     * point cleared and map editing off. Mode flags are not touched; callers other than
     * onHiddenChanged follow it with setCleanModeFlag.
     */
    private void resetCleanMode() {
        LogUtils.i(TAG, "resetCleanMode");
        mLogoImage.setVisibility(View.VISIBLE);
        mTitleText.setVisibility(View.GONE);
        mTitleText.setText(mContext.getString(R.string.home_mode_auto));
        mAddAreaLayout.setVisibility(View.GONE);

        mCurrentMode = CLEAN_MODE_AUTO;
        mRobotMapApi.clearAllAreaMap();
        mRobotMapApi.clearNavigationPose();
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
    }

    private void clearAreaAndSpot() {
        mRobotMapApi.clearAllAreaMap();
        mRobotMapApi.clearNavigationPose();
    }

    private void clickTwiceButton() {
        // The twice entry works as a toggle: if it is already on, a tap turns it off without
        // asking.
        if (mCleanModeList.get(CLEAN_MODE_TWICE).isEnable()) {
            dismissCleanModeDialog();
            setTwiceEnable(false);
            return;
        }

        // Twice cleaning cannot be switched on while turbo is selected.
        if (mPowerModeList.get(POWER_MODE_TURBO).isEnable()) {
            dismissCleanModeDialog();
            showNotCompatibleDialog();
            return;
        }

        // Turning twice on asks first; setTwiceEnable(true) runs only after the user confirms.
        showTwiceTipDialog();
    }

    /**
     * Sends the twice selector followed by 1 or 0. mCleanModeList is not changed here; the flag
     * follows the repeatClean field of the next status reply.
     */
    private void setTwiceEnable(boolean enable) {

        mCurrentCleanPreference = CLEAN_PREFERENCE_TWICE;
        ArrayList list = NativeCallerImpl.getInstance().getListParams();
        list.add(mCurrentCleanPreference + "");
        if (enable) {
            list.add("1");
        } else {
            list.add("0");
        }

        NativeCallerImpl.getInstance().invokeNative(mActivity, 3044, list);
    }

    private void showTwiceTipDialog() {
        RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.prompt));
        dialog.setMessage(mContext.getString(R.string.home_dialog_clean_twice))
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
        RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.prompt));
        dialog.setMessage(mContext.getString(R.string.home_mode_not_compatible))
                .setPositiveButton(mContext.getString(R.string.ok), null)
                .show();
    }

    /**
     * For auto, wall, spot and mopping the work mode decides: idle or paused starts, fixed point
     * stops, running navigation, auto or mopping pauses, broken states ask to end the task. Every
     * other case falls back to the buttons: start if start is live, else stop if pause is live.
     */
    private void clickCleanButton() {
        if (mCurrentMode == CLEAN_MODE_AUTO || mCurrentMode == CLEAN_MODE_WALL
                || mCurrentMode == CLEAN_MODE_SPOT || mCurrentMode == CLEAN_MODE_SCRUBBING) {
            switch (mCurrentWorkStatus) {
                case DEVICE_WORKMODE_IDLE:
                case DEVICE_WORKMODE_NAVIGATION_PAUSE:
                case DEVICE_WORKMODE_AUTO_PAUSE:
                    startClean(mActivity);
                    break;
                case DEVICE_WORKMODE_FIX_POINT:
                    stopClean(mActivity);
                    break;
                case DEVICE_WORKMODE_NAVIGATION:
                case DEVICE_WORKMODE_AUTO:
                case DEVICE_WORKMODE_MOPPING_CLEAN:
                    pauseClean(mActivity);
                    break;
                case DEVICE_WORKMODE_GLOABLE_BROKEN:
                case DEVICE_WORKMODE_AREA_CLEAN_BROKEN:
                case DEVICE_WORKMODE_MOPPING_BROKEN:
                    showEndTaskDialog();
                    break;
                default:
                    if (mStartImage.isClickable()) {
                        startClean(mActivity);
                    } else if (mPauseImage.isClickable()) {
                        stopClean(mActivity);
                    }
                    break;
            }
        } else {
            if (mStartImage.isClickable()) {
                startClean(mActivity);
            } else if (mPauseImage.isClickable()) {
                stopClean(mActivity);
            }
        }
    }

    /**
     * Needs areaCleanFlag 1 from the device. Idle opens area editing at once and pulls map type 6
     * behind a loading dialog. Otherwise the task is stopped while mCurrentMode still holds the
     * old mode, so stopClean sends the matching command; the next idle status then opens area
     * editing through refreshWorkMode.
     */
    private void clickAreaCleanButton() {

        if (mAreaCleanFlag != 1) {
            Toast.makeText(mContext, mContext.getString(R.string.home_complete_clean_area), Toast.LENGTH_LONG).show();
            return;
        }

        if (mCurrentWorkStatus == DEVICE_WORKMODE_IDLE) {
            mCurrentMode = CLEAN_MODE_AREA;
            setCleanModeFlag(CLEAN_MODE_AREA);
            mRobotMapApi.clearAllAreaMap();
            mRobotMapApi.clearNavigationPose();
            intoAreaEditView();
            setTitleText(mContext.getString(R.string.home_mode_area));
            showLoadingDialog();
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
            startGetMap(6);
        } else {
            stopClean(mContext);
            mCurrentMode = CLEAN_MODE_AREA;
            mRobotMapApi.clearAllAreaMap();
            mRobotMapApi.clearNavigationPose();
            mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
            mCurrentWorkStatus = -1;
            showLoadingDialog();
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
            startGetMap(6);
        }
    }

    /**
     * Wall editing needs a loaded map and no charging. From idle the screen falls back to auto
     * with a tip; from auto the run is paused and the device is waited for; from paused auto
     * editing opens at once. Both edit paths fetch current walls behind a loading dialog.
     */
    private void clickWallCleanButton() {

        if (mChargeStatus == 1) {
            Toast.makeText(mContext, mContext.getString(R.string.home_wall_not_other_mode), Toast.LENGTH_LONG).show();
            return;
        }

        if (mRobotMapApi != null && !mRobotMapApi.isMapInitialized()) {
            Toast.makeText(mContext, mContext.getString(R.string.home_no_map), Toast.LENGTH_LONG).show();
            return;
        }

        if (mCurrentWorkStatus == DEVICE_WORKMODE_IDLE) {
            resetCleanMode();
            setCleanModeFlag(CLEAN_MODE_AUTO);
            Toast.makeText(mContext, mContext.getString(R.string.home_wall_auto_clean_tip), Toast.LENGTH_LONG).show();

        } else if (mCurrentWorkStatus == DEVICE_WORKMODE_AUTO) { //自动清扫中切换到虚拟墙要先暂停
            // After this pause the device reports AUTO_PAUSE; with mCurrentMode already set to
            // wall and mCurrentWorkStatus cleared, refreshWorkMode then opens wall editing.
            pauseWallClean(mContext);
            mCurrentMode = CLEAN_MODE_WALL;
            mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
            mCurrentWorkStatus = -1;
            showLoadingDialog();
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
            NativeCaller.DeviceGetVirwallData();
            setRobotPoseDetectListener();
        } else if (mCurrentWorkStatus == DEVICE_WORKMODE_AUTO_PAUSE) {
            mCurrentMode = CLEAN_MODE_WALL;
            setCleanModeFlag(CLEAN_MODE_WALL);
            intoAreaEditView();
            setTitleText(mContext.getString(R.string.home_mode_virtual_wall));
            mRobotMapApi.clearNavigationPose();
            showLoadingDialog();
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
            NativeCaller.DeviceGetVirwallData();
            setRobotPoseDetectListener();

        } else {
            Toast.makeText(mContext, mContext.getString(R.string.home_wall_not_other_mode), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the wall-cover-point toast through runOnUiThread whenever the map view calls
     * robotPoseDetect; set each time wall editing starts.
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

    /**
     * Same gate and flow as area cleaning, for a single target point: idle opens the spot editor,
     * otherwise the old task is stopped under the old mode and the next idle status opens the
     * editor.
     */
    private void clickSpotCleanButton() {
        if (mAreaCleanFlag != 1) {
            Toast.makeText(mContext, mContext.getString(R.string.home_complete_clean_spot), Toast.LENGTH_LONG).show();
            return;
        }

        if (mCurrentWorkStatus == DEVICE_WORKMODE_IDLE) {
            mCurrentMode = CLEAN_MODE_SPOT;
            setCleanModeFlag(CLEAN_MODE_SPOT);
            mRobotMapApi.clearAllAreaMap();
            mRobotMapApi.clearNavigationPose();
            intoSpotEditView();
            setTitleText(mContext.getString(R.string.home_mode_spot));
            showLoadingDialog();
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
            startGetMap(6);
        } else {
            stopClean(mContext);
            mCurrentMode = CLEAN_MODE_SPOT;
            mCurrentWorkStatus = -1;
            showLoadingDialog();
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
            startGetMap(6);
        }
    }

    /**
     * Puts the map in edit mode and adds one shape: a clean area in area mode, a rectangular wall
     * otherwise. At or above RobotMapApi.MAX_AREA_NUM a limit toast names the right kind of shape.
     */
    private void clickAddAreaButton() {
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, true);
        int areaCount = 0;
        if (mCurrentMode == CLEAN_MODE_AREA) {
            areaCount = mRobotMapApi.addCleanArea();
        } else {
            areaCount = mRobotMapApi.addWallArea(AreaMap.TYPE_RECT);
        }

        if (areaCount >= RobotMapApi.MAX_AREA_NUM) {
            if (mCurrentMode == CLEAN_MODE_AREA) {
                RobotToast.getInsance().show(mContext.getString(R.string.home_area_num_limited));
            } else {
                RobotToast.getInsance().show(mContext.getString(R.string.home_wall_num_limited));
            }
            return;
        }
    }

    /**
     * Shows the add button with the area or wall icon and turns map editing on; any other mode
     * keeps the previous icon.
     */
    private void intoAreaEditView() {
        mAddAreaLayout.setVisibility(View.VISIBLE);
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, true);
        if (mCurrentMode == CLEAN_MODE_AREA) {
            mAddAreaImage.setImageResource(R.drawable.ic_areaclean_add);
        } else if (mCurrentMode == CLEAN_MODE_WALL) {
            mAddAreaImage.setImageResource(R.drawable.ic_wall_add);
        }
    }

    /**
     * Spot editing works on the map directly, so the add button is hidden.
     */
    private void intoSpotEditView() {
        mAddAreaLayout.setVisibility(View.GONE);
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, true);
    }

    private void exitAreaEditView() {
        mAddAreaLayout.setVisibility(View.GONE);
        mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
    }

    /**
     * Every command starts with the device id and the start value. Auto resets the map only when
     * starting from idle, not when resuming. Area and wall send no start here: saveAreaMap uploads
     * the shapes and setAreaInfoResult starts cleaning once the save succeeds.
     */
    private void startClean(Context context) {

        LogUtils.i(TAG, "startClean -> mCurrentMode = " + mCurrentMode + ", mCurrentWorkStatus = " + mCurrentWorkStatus);

        List list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add(MODE_CLEAN_START + "");

        switch (mCurrentMode) {
            case CLEAN_MODE_AUTO: {
                if (mCurrentWorkStatus == DEVICE_WORKMODE_IDLE) {
                    mRobotMapApi.resetMap();
                }
                NativeCallerImpl.getInstance().invokeNative(context, 3010, list);
            }
            break;
            case CLEAN_MODE_EDGE: {
                NativeCallerImpl.getInstance().invokeNative(context, 3041, list);
            }
            break;
            case CLEAN_MODE_SPIRAL: {
                NativeCallerImpl.getInstance().invokeNative(context, 3043, list);
            }
            break;
            case CLEAN_MODE_SCRUBBING:
                NativeCallerImpl.getInstance().invokeNative(context, 3042, list);
                break;
            case CLEAN_MODE_SPOT: {
                // Without a chosen point, addNavigationPose has shown its toast and nothing is
                // sent; otherwise a type 4 map pull follows the command.
                if (!addNavigationPose(list)) {
                    return;
                }

                NativeCallerImpl.getInstance().invokeNative(context, 3011, list);
                NativeCaller.PullCleanRealMapData(4);
            }
            break;
            case CLEAN_MODE_AREA: {
                saveAreaMap();
            }
            break;
            case CLEAN_MODE_WALL: {
                saveAreaMap();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Uses 3009, the same code pauseClean and stopClean send for area mode; the 3009 reply closes
     * the loading dialog.
     */
    private void startAreaClean() {
        List list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add(MODE_CLEAN_START + "");
        NativeCallerImpl.getInstance().invokeNative(mContext, 3009, list);
    }

    /**
     * Called after a successful wall save and when wall mode has no shapes left to send.
     */
    private void startAutoClean() {
        List list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add(MODE_CLEAN_START + "");
        NativeCallerImpl.getInstance().invokeNative(mContext, 3010, list);
    }

    /**
     * Sends the wall pause value on the auto command, the step clickWallCleanButton takes before
     * editing walls during an auto run.
     */
    private void pauseWallClean(Context context) {
        LogUtils.i(TAG, "pauseWallClean -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkStatus : " + mCurrentWorkStatus);

        List list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add(MODE_CLEAN_WALL_PAUSE + "");
        NativeCallerImpl.getInstance().invokeNative(context, 3010, list);
    }

    /**
     * Spot always sends a point pair: the chosen point, or 0,0 when none is set, after the toast
     * from addNavigationPose. Edge, spiral and wall have no case and use the auto command.
     */
    private void pauseClean(Context context) {

        LogUtils.i(TAG, "pauseClean -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkStatus : " + mCurrentWorkStatus);
        List list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add(MODE_CLEAN_PAUSE + "");

        switch (mCurrentMode) {
            case CLEAN_MODE_AUTO: {
                NativeCallerImpl.getInstance().invokeNative(context, 3010, list);
                break;
            }
            case CLEAN_MODE_AREA: {
                NativeCallerImpl.getInstance().invokeNative(context, 3009, list);
                break;
            }
            case CLEAN_MODE_SPOT: {
                if (!addNavigationPose(list)) {
                    list.add("0");
                    list.add("0");
                }

                NativeCallerImpl.getInstance().invokeNative(context, 3011, list);
                break;
            }
            case CLEAN_MODE_SCRUBBING:
                NativeCallerImpl.getInstance().invokeNative(context, 3042, list);
                break;
            default:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, list);
        }
    }

    /**
     * The command follows mCurrentMode, so callers change the mode only after calling this. Spot
     * appends 0,0 to keep its parameter count the same as start and pause.
     */
    public void stopClean(Context context) {
        LogUtils.i(TAG, "stopManualClean -> mCurrentMode : " + mCurrentMode + ", mCurrentWorkStatus : " + mCurrentWorkStatus);
        List list = NativeCallerImpl.getInstance().getListParams();
        list.add(AppCache.did + "");
        list.add(MODE_CLEAN_STOP + "");

        switch (mCurrentMode) {
            case CLEAN_MODE_AUTO:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, list);
                break;
            case CLEAN_MODE_EDGE:
                NativeCallerImpl.getInstance().invokeNative(context, 3041, list);
                break;
            case CLEAN_MODE_SPIRAL:
                NativeCallerImpl.getInstance().invokeNative(context, 3043, list);
                break;
            case CLEAN_MODE_SCRUBBING:
                NativeCallerImpl.getInstance().invokeNative(context, 3042, list);
                break;
            case CLEAN_MODE_SPOT:
                list.add("0");
                list.add("0");
                NativeCallerImpl.getInstance().invokeNative(context, 3011, list);
                break;
            case CLEAN_MODE_AREA:
                NativeCallerImpl.getInstance().invokeNative(context, 3009, list);
                break;
            default:
                NativeCallerImpl.getInstance().invokeNative(context, 3010, list);
                break;
        }
    }

    private void doParseWallData() {
        LogUtils.i(TAG, "doParseWallData -> mCurrentMode : " + mCurrentMode);
        // Skipped in area mode so wall data cannot overwrite area shapes, which live in the same
        // AppCache vectors. On success wallId and wallInfo are rebuilt from VirwallList and passed
        // to the map view; a count of 0 leaves the vectors unchanged and passes 0.
        if (mCurrentMode == CLEAN_MODE_AREA) {
            return;
        }

        if (mResponse != null && mResponse.getResult() == 0) { //解析接口数据
            int virwallCount = mResponse.getInfo().get("VirwallCount").getAsInt();
            if (virwallCount > 0) {
                JsonArray array = mResponse.getInfo().get("VirwallList").getAsJsonArray();
                AppCache.wallInfo.removeAllElements();
                AppCache.wallId.removeAllElements();
                if (array.size() > 0) {

                    for (JsonElement element : array) {
                        JsonObject jsonObject = element.getAsJsonObject();
                        AppCache.wallId.add(jsonObject.get("Virwallid").getAsInt());
                        JsonArray virWallInfo = jsonObject.get("Virwallinfo").getAsJsonArray();

                        // Point n fills indices 2n and 2n+1, so a wall's four corners fill all
                        // eight slots and any unused slot stays 0.
                        float[] points = new float[8];
                        int i = 0;
                        for (JsonElement info : virWallInfo) {
                            JsonObject object = info.getAsJsonObject();
                            points[i] = object.get("VirwallPosX").getAsFloat();
                            i++;
                            points[i] = object.get("VirwallPosY").getAsFloat();
                            i++;
                        }
                        AppCache.wallInfo.add(points);
                    }
                }
            }
            mRetryCount = 0;
            mRobotMapApi.updateVWallData(virwallCount, AppCache.wallId, AppCache.wallInfo);
        } else if (mRetryCount < 6) { //请求不成功继续请求
            NativeCaller.DeviceGetVirwallData();
            mRetryCount++;
        }
    }

    /**
     * Confirmation before stopClean for a task in a broken state.
     */
    private void showEndTaskDialog() {
        RobotDialog dialog = new RobotDialog(mActivity).builder();
        dialog.setTitle(mContext.getString(R.string.prompt));
        dialog.setMessage(mContext.getString(R.string.home_stop_task))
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
     * Mirror of doParseWallData for area mode, writing into the same AppCache vectors: wallId
     * receives each area's RepeatCount and wallInfo its PosX and PosY corners. Retries share
     * mRetryCount with the wall parser.
     */
    private void doParseAreaInfo() {
        LogUtils.i(TAG, "doParseAreaInfo -> mCurrentMode : " + mCurrentMode);
        if (mCurrentMode != CLEAN_MODE_AREA) {
            return;
        }

        if (mResponse != null && mResponse.getResult() == 0) {
            int areaCount = mResponse.getInfo().get("AreaCount").getAsInt();
            if (areaCount > 0) {
                JsonArray array = mResponse.getInfo().get("AreaListInfo").getAsJsonArray();
                AppCache.wallInfo.removeAllElements();
                AppCache.wallId.removeAllElements();
                if (array.size() > 0) {

                    for (JsonElement element : array) {
                        JsonObject jsonObject = element.getAsJsonObject();
                        AppCache.wallId.add(jsonObject.get("RepeatCount").getAsInt());
                        JsonArray areaInfo = jsonObject.get("AreaInfo").getAsJsonArray();

                        float[] points = new float[8];
                        int i = 0;
                        for (JsonElement info : areaInfo) {
                            JsonObject object = info.getAsJsonObject();
                            points[i] = object.get("PosX").getAsFloat();
                            i++;
                            points[i] = object.get("PosY").getAsFloat();
                            i++;
                        }
                        AppCache.wallInfo.add(points);
                    }
                }
            }
            mRobotMapApi.updateVWallData(areaCount, AppCache.wallId, AppCache.wallInfo);
            mRetryCount = 0;
        } else if (mRetryCount < 6) {
            NativeCaller.DeviceGetAreaCleanInfo();
            mRetryCount++;
        }
    }

    /**
     * Uploads the drawn shapes for area or wall mode; the reply reaches setAreaInfoResult. Area
     * mode needs at least one shape, checked both by count and by the returned data. Wall mode
     * with no shapes skips the upload and starts auto cleaning directly.
     */
    private void saveAreaMap() {
        if (mRobotMapApi.getGlobalView() == null) {
            return;
        }

        if (mRobotMapApi.getVirtualWallNum() == 0 && mCurrentMode == CLEAN_MODE_AREA) {
            RobotToast.getInsance().show(mContext.getString(R.string.home_area_at_least));
            return;
        }

        Vector<float[]> virtualWall = mRobotMapApi.getAreaData();
        if (virtualWall == null) {
            return;
        }
        if (virtualWall.size() > 0) {
            // Each element of getAreaData() is laid out as [id, type, pointCount, x0, y0, ...].
            // Element 0 goes to areaIds, element 1 to areaTypes and element 2 to pointCounts.
            // That many x/y pairs follow from index 3 on.
            int[] areaIds = new int[virtualWall.size()];
            int[] areaTypes = new int[virtualWall.size()];
            int[] pointCounts = new int[virtualWall.size()];
            // totalPointCount is the point count over all entries, and points needs two floats
            // per point. Example: counts of 4 and 3 give 7 and a 14-float array, filled with 8
            // and then 6 values in entry order.
            int totalPointCount = 0;
            for (int k = 0; k < virtualWall.size(); k++) {
                totalPointCount += (int) virtualWall.get(k)[2];
            }
            float[] points = new float[totalPointCount * 2];
            LogUtils.i(TAG, "saveAreaMap -> Area  pointCount  =" + totalPointCount);
            int i = 0;
            for (int k = 0; k < virtualWall.size(); k++) {
                areaIds[k] = (int) virtualWall.get(k)[0];
                areaTypes[k] = (int) virtualWall.get(k)[1];
                pointCounts[k] = (int) virtualWall.get(k)[2]; //区域点数
                for (int j = 0; j < pointCounts[k] * 2; j++) {
                    points[i] = virtualWall.get(k)[j + 3];
                    i++;
                }
            }
            // The loading dialog stays until a reply or the 10 s timeout closes it.
            showLoadingDialog();
            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
            // Area mode sends only the ids, the counts and the points. Wall mode also sends the
            // types.
            if (mCurrentMode == CLEAN_MODE_AREA) {
                NativeCaller.DeviceSetAreaCleanInfo(areaIds, pointCounts, points, virtualWall.size());
            } else if (mCurrentMode == CLEAN_MODE_WALL) {
                NativeCaller.DeviceSetVirwallDataExt(areaIds, areaTypes, pointCounts, points, virtualWall.size());
            }
        } else {
            if (mCurrentMode == CLEAN_MODE_AREA) {
                RobotToast.getInsance().show(mContext.getString(R.string.home_area_at_least));
                return;
            } else if (mCurrentMode == CLEAN_MODE_WALL) {
                startAutoClean();
            }
        }
    }

    private void setAreaInfoResult() {
        // The result is copied before posting so the Runnable uses this reply's value. Success
        // leaves edit mode, re-reads the stored areas or walls and starts area or auto cleaning;
        // failure closes the loading dialog and shows a toast.
        final int result = mResponse.getResult();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (result == 0) {
                    mRobotMapApi.setCurrentCleanMode(mCurrentMode, false);
                    if (mCurrentMode == CLEAN_MODE_AREA) {
                        NativeCaller.DeviceGetAreaCleanInfo();
                        startAreaClean();
                    } else if (mCurrentMode == CLEAN_MODE_WALL) {
                        NativeCaller.DeviceGetVirwallData();
                        startAutoClean();
                    }

                    exitAreaEditView();
                } else {
                    dismissLoadingDialog();
                    RobotToast.getInsance().show(mContext.getString(R.string.home_area_save_failed));
                }
            }
        });
    }

    /**
     * Clears shapes only when the map view holds any.
     */
    private void clearAllAreaMap() {
        if (mRobotMapApi != null) {
            if (mRobotMapApi.getVirtualWallNum() > 0) {
                mRobotMapApi.clearAllAreaMap();
            }
        }
    }

    /**
     * Used on the io thread in initMap; an interrupt ends the wait early and is only printed.
     */
    private void sleepCurrentThread(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends x and y of the user's chosen point. Without a global view it appends 0,0 and
     * succeeds; with a view but no point chosen it shows a toast and fails; a null list fails at
     * once.
     */
    private boolean addNavigationPose(List<String> list) {
        if (list == null) {
            return false;
        }

        if (mRobotMapApi.getGlobalView() == null) {
            list.add("0");
            list.add("0");
        } else {
            float[] pose = mRobotMapApi.userGetSettingNavigationPose();
            if (pose == null) {
                RobotToast.getInsance().show(mContext.getString(R.string.home_toast_set_point));
                return false;
            }
            LogUtils.i(TAG, "addNavigationPose -> x : " + pose[0] + ", y : " + pose[1]);
            list.add(pose[0] + "");
            list.add(pose[1] + "");
        }

        return true;
    }

    /**
     * The fragment is set as the listener before the receiver is registered for connectivity
     * changes.
     */
    private void registerNetworkReceiver() {
        if (mNetChangeBroadcast == null) {
            mNetChangeBroadcast = new NetChangeBroadcast();
        }
        mNetChangeBroadcast.setNetEventListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        mActivity.registerReceiver(mNetChangeBroadcast, filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is only logged.
     */
    private void unregisterNetworkReceiver() {
        if (mNetChangeBroadcast != null) {
            mNetChangeBroadcast.setNetEventListener(null);
            try {
                mActivity.unregisterReceiver(mNetChangeBroadcast);
            } catch (IllegalArgumentException ex) {
                LogUtils.e(TAG, "unregisterReceiver Exception", ex);
            }
        }
    }

    /**
     * Selects the device again and clears both dedup fields, so the replies after returning
     * rebuild buttons, mode and banner in full.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtils.i(TAG, "SelectedDeviceId AppCache.did : " + AppCache.did);
        NativeCaller.SelectedDeviceId(AppCache.did);
        mCurrentWorkStatus = -1;
        mPreFaultCode = -1;

        if (mRobotMapApi != null) {
            mRobotMapApi.onResume();
        }
    }

    /**
     * Stops map polling; the messages on mHandler, including the 30 s info poll, keep running.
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
     * When shown after another device was picked, the map and mode are reset before selecting the
     * new one. The device list is then searched for this id; status 0 switches the screen to
     * offline, and no match leaves the status view as it is.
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
                resetCleanMode();
            }
            NativeCaller.SelectedDeviceId(AppCache.did);
            for (Device device : BridgeService.sDevices) {
                if (device.getDevid() == mDeviceDid) {
                    LogUtils.i(TAG, "onShow -> device : " + device);
                    if (device.getStatus() == 0) {
                        setStatusView(STATUS_OFFLINE);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Clears the dedup fields and saves the non-empty map caches on an io thread without waiting;
     * updateCacheMapView reads them back on the next initMap.
     */
    @Override
    public void onStop() {
        super.onStop();

        mCurrentWorkStatus = -1;
        mPreFaultCode = -1;
        Observable.create(new ObservableOnSubscribe<ArrayList>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList> e) throws Exception {
                if (mCacheGlobal != null && mCacheGlobal.length > 0) {
                    SerializUtil.serializ(mCacheGlobal, mContext, "globalMap");
                }

                if (mCacheCharge != null && mCacheCharge.length > 0) {
                    SerializUtil.serializ(mCacheCharge, mContext, "chargePositionMap");
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe();

    }

    /**
     * Tears down in order: receiver, map timer, loading dialog with its timeout, then every
     * pending message, which ends the 30 s info chain, before the map view is removed and
     * destroyed.
     */
    @Override
    public void onDestroy() {
        unregisterNetworkReceiver();
        cancelGetMapTimer();
        dismissLoadingDialog();
        mHandler.removeCallbacksAndMessages(null);

        mCurrentWorkStatus = -1;
        mPreFaultCode = -1;
        mHomeMapLayout.removeAllViews();
        mRobotMapApi.onDestroy();
        super.onDestroy();
    }
}
