/*
 * Runs the settings screen for the current robot, `AppCache.did`. Creating the fragment shows a
 * loading dialog and selects the device. The 3015 reply then asks for device info, work status and
 * the robot time, and the 3030 time reply closes the dialog and shows the robot's zone. Most row
 * taps send a numbered command through `NativeCallerImpl` or `NativeCaller`, and `NetMessage`
 * applies the matching reply. On success it flips a switch, writes the "cleanRobot" preference
 * cache or navigates. The 3027 replies are told apart only by `mSettingType`, which the tap
 * handlers set before sending.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrorix.v1.utils.LogUtils;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceNone;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 机器人配置界面
 */
public class SettingsFragment extends BaseFragment {

	private final static String TAG = SettingsFragment.class.getSimpleName();

	/**
	 * Message code for the loading timeout, posted from `getData` and handled in `mHandler`.
	 */
	private static final int MSG_TIME_OUT = 1;

    private static final int TYPE_DEFAULT = 0; //默认
    private static final int TYPE_VOICE = 2; //语音
    private static final int TYPE_VOICE_VALUE = 3; //语音值
    private static final int TYPE_MEMORY_MAP = 4; //历史地图
    private static final int TYPE_CARPET_TURBO = 5; //地毯增强

	/**
	 * Delay in milliseconds, so the loading dialog is closed after 10 seconds if no time reply has
	 * arrived.
	 */
	private static final int TIME_OUT = 10000;

	private RelativeLayout mDeleteLayout;//删除设备布局
	private RelativeLayout mDeviceNameLayout;//设备昵称布局
	private RelativeLayout mSyncTimeLayout;//同步时间布局
	private RelativeLayout mQuietSwitchLayout;//安静时段布局
	private RelativeLayout mVoiceLayout;//语音选择布局
	private RelativeLayout mMemoryMapLayout;//历史地图布局
	private RelativeLayout mResetMapLayout;//重置地图布局
	private RelativeLayout mZeroLayout;//工作台归零布局
	private RelativeLayout mUpgradeLayout;//机器人版本布局
    private RelativeLayout mCarpetTurboLayout;//地毯增强

	private TextView mDeviceNameText;//设备昵称
	private TextView mDeviceIdText;//设备ID
	private TextView mResetText;//恢复出厂设置
	private TextView mSyncTimeText;//机器人同步时间
	private TextView mUpgradeText;//机器人版本信息
	private TextView mTitleText;//标题

	private Switch mQuietSwitch;//安静时段开关
	private Switch mMemoryMapSwitch;//历史地图开关
	private Switch mCarpetTurboSwitch;//地毯增强开关

	private ImageView mBackImage;

	private RobotDialog mRobotDialog;//自定义的dialog

	private int mTimezone;
	private SimpleDateFormat mSimpleDateFormat;
    private long mDeviceTime;
    /**
     * Tracks which 3027 request is pending, because history-map and carpet-turbo replies share one
     * command code. Only one request is tracked at a time, so a second tap before the reply
     * overwrites the first.
     */
    private int mSettingType = TYPE_DEFAULT;

	/**
	 * The only message it acts on is the timeout. Closing the dialog here also stops the 3015
	 * retry loop, because `NetMessage` retries the selection only while the dialog is showing.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_TIME_OUT) {
				LogUtils.i(TAG, "handleMessage : MSG_TIME_OUT");
				dismissLoadingDialog();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Finds the current device in the shared list. If its default ID is 0, it asks for it to
		// become the default, and a successful 2024 reply then requests the device list again.
		for (Device device : BridgeService.sDevices) {
			if (AppCache.did == device.getDevid()) {
				if(device.getDefaultID()==0){
					setDefaultDevice(AppCache.did);
				}
				break;
			}
		}

		// Loading starts in `onCreate`, before any view exists. Replies that touch views arrive
		// later through `NetMessage`.
		getData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		// Views must be bound before `initData` fills them and before `setListeners` attaches to
		// them.
		initView(view);
		initData();
		setListeners();

		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Re-reads the alias when the screen is shown again, so a name changed while it was
			// hidden appears.
			mDeviceNameText.setText(AppCache.alia);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back:
				getFragmentManager().popBackStack();
				break;
			case R.id.settings_device_reset://按键按下后会提醒是否重置
				showDeviceResetDialog();
				break;
			case R.id.setting_delete_layout://删除设备，弹出提醒框
				showDeleteDeviceDialog();
				break;
			case R.id.setting_device_name_layout://修改设备名称
				((ActivityMain) mActivity).startFragment(this, new RobotNameFragment());
				break;
			case R.id.setting_sync_time_layout://同步时间
				showSyncTimeDialog();
				break;
			case R.id.setting_quiet_switch_layout://修改安静时间
				setQuietHours();
				break;
            case R.id.setting_carpet_turbo_layout://地毯增强
                setCarpetTurbo();
                break;
			case R.id.setting_voice_layout://设置语音
				startVoiceFragment();
				break;
			case R.id.setting_reset_map_layout://重置地图
				showClearHistoryMap();
				break;
			case R.id.setting_zero_calibration_layout://工作台归零操作
				showZeroCalibrationDialog();
				break;
			case R.id.setting_memory_map_switch_layout://历史地图
				setMemoryMap();
				break;
			case R.id.setting_firmware_upgrade_layout://版本升级界面
				((ActivityMain) mActivity).startFragment(this, new FirmwareUpgradeFragment());
				break;
		}
	}

	/**
	 * 初始化绑定控件
	 *
	 * @param view
	 */
	private void initView(View view) {
		mBackImage = view.findViewById(R.id.title_back);
		mTitleText = view.findViewById(R.id.title_name);
		mDeleteLayout = view.findViewById(R.id.setting_delete_layout);
		mResetText = view.findViewById(R.id.settings_device_reset);
		mDeviceNameText = view.findViewById(R.id.settings_device_name_text);
		mDeviceNameLayout = view.findViewById(R.id.setting_device_name_layout);
		mSyncTimeLayout = view.findViewById(R.id.setting_sync_time_layout);
		mUpgradeLayout = view.findViewById(R.id.setting_firmware_upgrade_layout);
		mDeviceIdText = view.findViewById(R.id.settings_device_id_text);
		mSyncTimeText = view.findViewById(R.id.settings_sync_time_text);
		mQuietSwitchLayout = view.findViewById(R.id.setting_quiet_switch_layout);
        mCarpetTurboLayout = view.findViewById(R.id.setting_carpet_turbo_layout);
		mQuietSwitch = view.findViewById(R.id.setting_quiet_switch);
		mCarpetTurboSwitch = view.findViewById(R.id.setting_carpet_turbo_switch);
		mVoiceLayout = view.findViewById(R.id.setting_voice_layout);
		mMemoryMapLayout = view.findViewById(R.id.setting_memory_map_switch_layout);
		mMemoryMapSwitch = view.findViewById(R.id.setting_memory_map_switch);
		mResetMapLayout = view.findViewById(R.id.setting_reset_map_layout);
		mZeroLayout = view.findViewById(R.id.setting_zero_calibration_layout);
		mUpgradeText = view.findViewById(R.id.setting_firmware_upgrade_text);

		// These settings make the reset text scroll as a marquee forever (a repeat limit of -1).
		// It scrolls only while the view is selected or focused, hence `setSelected(true)`.
		mResetText.setSingleLine(true);
		mResetText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mResetText.setMarqueeRepeatLimit(-1);
		mResetText.setFocusable(true);
		mResetText.setFocusableInTouchMode(true);
		mResetText.setSelected(true);
	}

	/**
	 * 绑定按键时间
	 */
	private void setListeners() {
		mBackImage.setOnClickListener(this);
		mResetText.setOnClickListener(this);
		mDeleteLayout.setOnClickListener(this);
		mDeviceNameLayout.setOnClickListener(this);
		mSyncTimeLayout.setOnClickListener(this);
		mQuietSwitchLayout.setOnClickListener(this);
        mCarpetTurboLayout.setOnClickListener(this);
		mVoiceLayout.setOnClickListener(this);
		mResetMapLayout.setOnClickListener(this);
		mZeroLayout.setOnClickListener(this);
		mMemoryMapLayout.setOnClickListener(this);
		mUpgradeLayout.setOnClickListener(this);
		// No listener is attached to the switches. Their state changes only through `setChecked`
		// in the reply handlers, after the robot confirms.
		mQuietSwitch.setOnCheckedChangeListener(null);
		mCarpetTurboSwitch.setOnCheckedChangeListener(null);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {

		// Defaults when nothing is cached: quiet hours off (0), carpet turbo off (0), history map
		// on (1). A cached value of 1 means checked.
		int quiet = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "quietEnable", 0);
        int carpet = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "carpetTurboEnable", 0);
		int memoryMap = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "historyMapEnable", 1);

		mQuietSwitch.setChecked(quiet == 1);
		mCarpetTurboSwitch.setChecked(carpet == 1);
		mMemoryMapSwitch.setChecked(memoryMap == 1);

        mUpgradeText.setText(AppCache.version);

		mTitleText.setText(mContext.getString(R.string.setting_title));
		mDeviceNameText.setText(AppCache.alia);
		mDeviceIdText.setText(AppCache.devsn);

		// Formatter used for robot timestamps; its zone is set per call.
		mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		// The timeout is posted together with the dialog, so the dialog cannot stay up when no
		// reply comes.
		showLoadingDialog();
		mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);//向dismissLoadingDialog发送超时信息
		//选定设备
		NativeCaller.SelectedDeviceId(AppCache.did);
	}


	/**
	 * 处理消息
	 *
	 * @param rs_cmd
	 * @param type
	 * @param json
	 * @param data
	 * @param length
	 */
	@Override
    public void NetMessage(final int rs_cmd, int type, final String json, final byte[] data, int length)
    {
			super.NetMessage(rs_cmd, type, json, data, length);

			// Messages arriving with no parsed response are ignored. The runnables below read this
			// message's result, taken before they are posted.
			if(mResponse==null){
				return;
			}
			final int result = mResponse.getResult();

			// The Chinese labels name each reply code. Cases that touch views post their work with
			// `runOnUiThread`.
			switch (rs_cmd)
			{
				case 3027://更改历史地图、地毯增强
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// On success the switch picked by `mSettingType` is inverted and the
							// new state cached. For example, history map checked means
							// `setChecked(false)` and 0 is saved. On failure nothing changes
							// except the toast.
							if (result == 0) {
								int setValue = 0;
								if(mSettingType == TYPE_MEMORY_MAP){
									if (mMemoryMapSwitch.isChecked()) {
										mMemoryMapSwitch.setChecked(false);
										setValue = 0;
									} else {
										mMemoryMapSwitch.setChecked(true);
										setValue = 1;
									}

									SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "historyMapEnable", setValue);

								}else if(mSettingType == TYPE_CARPET_TURBO){
									if (mCarpetTurboSwitch.isChecked()) {
										mCarpetTurboSwitch.setChecked(false);
										setValue = 0;
									} else {
										mCarpetTurboSwitch.setChecked(true);
										setValue = 1;
									}

									SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "carpetTurboEnable", setValue);
								}

							}else{
								RobotToast.getInsance().show(mContext.getString(R.string.set_failed));
							}
							// Any 3027 reply resets the type, so a later reply with no pending
							// request changes no switch.
							mSettingType = TYPE_DEFAULT;
						}
					});
					break;
				case 2012://收到删除设备信息
					syncDeviceList();
					break;
				case 2014://删除设备
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (result == 0) {//删除id为当前id
								deleteDevice();//判断删除设备后应该跳转的界面，若还存在设备就跳到上一个界面，否则就是跳到ActivityDeviceNone
							} else {
								RobotToast.getInsance().show(mContext.getString(R.string.setting_delete_dev_failed));
							}
						}
					});
					break;
				case 2024://设置默认设备
					// Success re-requests the device list, so the new default flag is picked up.
					if (mResponse.getResult() == 0) {
						requestDeviceList();
					}
					break;
				case 3504://重置地图回包
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (result != 0) {
								RobotToast.getInsance().show(mContext.getString(R.string.set_failed));
							}else{
								RobotToast.getInsance().show(mContext.getString(R.string.set_success));
							}
						}
					});

					break;
				case 3014://恢复出厂设置回包
					reSettings();
					break;
				case 3015://成功后获取设备信息和时间，失败则重新选定设备
					// Success fans out into three requests, and the 3030 time reply is what
					// finally closes the loading dialog.
					if (mResponse.getResult() == 0) {
						NativeCaller.GetdeviceGlobalInfo(AppCache.did);
						NativeCaller.GetDeviceWorkStatus();
						//获取机器人时间
						NativeCallerImpl.getInstance().invokeNative(mContext, 3030, null);
					}else {
						// Failure re-selects the device only while the loading dialog is up. Once
						// the 10-second timeout closes it, retries stop.
						if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
							LogUtils.i(TAG, "SelectedDeviceId AppCache.did : " + AppCache.did);
							NativeCaller.SelectedDeviceId(AppCache.did);
						}
					}
					break;
				case 3022://设置名称回包
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A name change is shown by re-running `initData`, which reads
							// `AppCache.alia` again along with the cached switch states.
							initData();
						}
					});
					break;
				case 3029://设置时间回包
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After the robot accepts a new time, the device time is read again.
                            if (result == 0) {
                                NativeCaller.UserGetDeviceTime();
                            }
                        }
                    });
					break;
				case 3030://获取机器人时间
					// Called directly, not on the UI thread. `setTimeZone` posts its own view
					// update through `setSyncTimeText`.
					dismissLoadingDialog();
					setTimeZone();
					break;
				case 3034://清零
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mResponse.getResult() == 0) {
								showZeroCalibrationTipDialog();
								RobotToast.getInsance().show(mContext.getString(R.string.set_success));
							} else {
								RobotToast.getInsance().show(mContext.getString(R.string.set_failed));
							}
						}
					});
					break;
				case 3035://设置安静时间
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mResponse.getResult() == 0) {
								// The switch is inverted and the inverted state cached. For
								// example, unchecked gives value 0, the switch becomes checked,
								// and 1 is saved under `quietEnable`.
								int value = mQuietSwitch.isChecked() ? 1 : 0;
								mQuietSwitch.setChecked(!(value== 1));
								SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "quietEnable", value == 1 ? 0 : 1);
							} else {
								RobotToast.getInsance().show(mContext.getString(R.string.set_failed));
							}
						}
					});
					break;
				default:
					break;
			}

	}

	/**
	 * 恢复出厂设置结果
	 */

	private void reSettings() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On success the plan-time cache file is removed and each cached setting gets a
				// fixed default value, so the screen matches the robot's reset state.
				if (mResponse.getResult() == 0) {
					// 删除缓存文件 计划时间(planTimeFile)
					SerializUtil.deleteCacheFile(mContext, "planTimeFile");
					SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "ecoMode", 1);
					SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "voiceMode", 1);
					SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "volume", 10);
					SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "brokenEnable", 1);
					SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "quietEnable", 1);
					SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "carpetTurboEnable", 0);
					SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "historyMapEnable", 1);
					// `initData` redraws the switches from the new cache. `getData` then reloads
					// device info and time as on first entry.
					initData();
					getData();
					RobotToast.getInsance().show(mContext.getString(R.string.setting_reset_ok));

				} else {
					RobotToast.getInsance().show(mContext.getString(R.string.setting_reset_failed));
				}
			}
		});
	}

	/**
	 * 获取机器人时区信息
	 */
	private void setTimeZone() {
		// Runs for the 3030 reply. On failure the shown zone stays as it was.
		if (mResponse.getResult() != 0) {
			return;
		}
		try {
			// Both keys must be present in the reply info. A missing key or wrong type is caught
			// and logged, and neither `syncTimeZone` nor the text update runs.
			mDeviceTime = mResponse.getInfo().get("deviceTime").getAsLong();
			mTimezone = mResponse.getInfo().get("deviceTimezone").getAsInt();
			// The robot's clock zone is pushed from the phone when they differ. The text, however,
			// shows the zone the robot reported.
			syncTimeZone();

			setSyncTimeText(getTimeZone(mTimezone));
		} catch (Exception e) {
			LogUtils.e(TAG, "setTimeZone", e);
		}
	}

	/**
	 * DeviceID
	 *
	 * @param deviceID
	 */
	private void setDefaultDevice(int deviceID) {
		List list = NativeCallerImpl.getInstance().getListParams();
		list.add("" + deviceID);//当前选择项默认设备
		NativeCallerImpl.getInstance().invokeNative(mContext, 2024, list);
	}

	/**
	 * 将时区偏移(秒)转换为GMT字符串
	 *
	 * @param
	 * @return
	 */
	private String getTimeZone(int timezone) {
		// The seconds offset is turned into whole minutes, then split into hours and minutes.
		// Example: 19800 gives 330 minutes, hour "05", min "30", so "GMT+05:30". -12600 gives
		// "GMT-03:30", and 0 gives plain "GMT".
		int offsetMinutes = Math.abs(timezone / 60);//偏移的分钟数
		String hour = String.format("%02d", offsetMinutes / 60);
		String min = String.format("%02d", offsetMinutes % 60);
		String dis = "GMT";
		// The sign comes from the original value, since the digits were built from its absolute
		// value.
		if (timezone > 0) {
			dis = "GMT+" + hour + ":" + min;
		} else if (timezone < 0) {
			dis = "GMT-" + hour + ":" + min;
		}

		LogUtils.i(TAG, "getTimeZone GMT : " + dis);

		return dis;
	}

	/**
	 * 按机器人时区格式化机器人时间
	 *
	 * @param timezone
	 * @return
	 */
	private String getDeviceTime(long deviceTime, int timezone) {
		String dis = "GMT";

		if (timezone > 0) {
			dis = "GMT+" + timezone / 3600;
		} else if (timezone < 0) {
			dis = "GMT" + timezone / 3600;
		}

		LogUtils.i(TAG, "setTimeZone GMT : " + dis);
		mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone(dis));
		return mSimpleDateFormat.format(deviceTime * 1000);
	}

	/**
	 * 同步时区
	 */
	private void syncTimeZone() {
        // Phone offset from UTC at this instant, daylight saving included, in milliseconds. For
        // example, UTC+8 gives 28800000, which becomes 28800 seconds.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        int offsetSeconds = offset / 1000;
        Log.i(TAG, "syncTimeZone: --->>>> mobile timezone: " + offsetSeconds + " ,Device mTimezone: " + mTimezone);
        // The robot reports its zone in seconds, so equal offsets mean no update is sent.
        if (mTimezone == offsetSeconds) {
            return;
        }

        // Sends the current epoch seconds and the phone's offset in seconds.
        NativeCaller.UserSetDeviceTime((int) (System.currentTimeMillis() / 1000), offsetSeconds, true);
    }

    private void setSyncTimeText(final String text) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty string leaves the previous text in place.
                if (!TextUtils.isEmpty(text)) {
                    mSyncTimeText.setText(text);
                }
            }
        });

    }

	/**
	 * 设置静默时间段
	 */
	private void setQuietHours() {
		// Turning quiet hours on asks for confirmation first. Turning them off is sent at once.
		// Either way the switch flips only in the 3035 reply.
		if (!mQuietSwitch.isChecked()) {
			showSetQuietDialog();//response将在原来未选中的情况下发一个true
		} else {
			setQuietEnable(false);
		}
	}

    /**
     * 地毯增强
     */
    private void setCarpetTurbo() {
        // The type must be set before sending, because the 3027 handler reads it to pick the
        // switch.
        mSettingType = TYPE_CARPET_TURBO;
        if (!mCarpetTurboSwitch.isChecked()) {
            setCarpetTurboEnable(true);
        } else {
            setCarpetTurboEnable(false);
        }
    }

    /**
     * 设置安静时段开关，时段为22:00到次日7:00
     *
     * @param enable
     */
	private void setQuietEnable(boolean enable) {
		// Parameters: the enable flag, then the start and end of the period. 1320 and 420 match
		// the 22:00 and 07:00 of the doc comment when read as minutes after midnight (22×60 and
		// 7×60).
		final List list = NativeCallerImpl.getInstance().getListParams();
		if (enable) {
			list.add("1");
		} else {
			list.add("0");
		}
		list.add("1320");
		list.add("420");
		NativeCallerImpl.getInstance().invokeNative(mActivity, 3035, list);//设置安静时间

	}

    /**
     * 设置地毯增强开关
     *
     * @param enable
     */
    private void setCarpetTurboEnable(boolean enable) {
        final List list = NativeCallerImpl.getInstance().getListParams();
        // The first parameter selects the carpet-turbo setting within 3027, and the second is the
        // requested state, the opposite of the switch.
        list.add("6");
        if (enable) {
            list.add("1");
        } else {
            list.add("0");
        }
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3027, list);

    }

	/**
	 * 设置静默时间
	 */
	private void showSetQuietDialog() {
		new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.prompt))
				.setMessage(mContext.getString(R.string.setting_quiet_tip))
				.setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setQuietEnable(true);
					}
				})
				.setNegativeButton(mContext.getString(R.string.cancel), null).show();
	}

	/**
	 * 选择语音
	 */
	private void startVoiceFragment() {
		((ActivityMain) mActivity).startFragment(this, new VoiceFragment());
	}

	/**
	 * 在该界面设置历史地图状态
	 */
	private void setMemoryMap() {
        // Set before sending, because the 3027 reply handler reads it to choose which switch to
        // invert.
        mSettingType = TYPE_MEMORY_MAP;

        if(mMemoryMapSwitch.isChecked()){
            setHistoryMapEnable(false);
        }else {
            setHistoryMapEnable(true);
        }
	}

    /**
     * 设置历史地图
     */
	private void setHistoryMapEnable(boolean enable){
        LogUtils.i(TAG, "setHistoryMapEnable : " + enable);
        List list = NativeCallerImpl.getInstance().getListParams();
        // "7" selects the history-map setting within 3027, and "6" selects carpet turbo.
        list.add("7");
        if (enable) {
            list.add("1");
        } else {
            list.add("0");
        }
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3027, list);
    }

	/**
	 * 重置地图提示
	 */
	private void showClearHistoryMap() {
		new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.prompt))
				.setMessage(mContext.getString(R.string.home_reset_map))
				.setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NativeCallerImpl.getInstance().invokeNative(mActivity, 3504, null);
					}
				})
				.setNegativeButton(mContext.getString(R.string.cancel), null).show();
	}

	/**
	 * 显示预提示步骤和按键响应，而真正提醒在相应数据的响应处
	 */
	private void showSyncTimeDialog() {
		mRobotDialog = new RobotDialog(mActivity).builder();
		// The offset is captured when the dialog is built. Its seconds value is both shown in the
		// message and sent on confirm.
		final int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		final int offsetSeconds = offset / 1000;
		String dis = getTimeZone(offsetSeconds);
		mRobotDialog.setTitle(mContext.getString(R.string.prompt))
				.setMessage(mContext.getString(R.string.setting_sync_time_current, dis))
				.setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final List list = NativeCallerImpl.getInstance().getListParams();
						// Parameters are epoch seconds, the phone's zone offset in seconds, and
						// "true", all as strings.
						list.add(String.valueOf(System.currentTimeMillis() / 1000));
						list.add(String.valueOf(offsetSeconds));
						list.add("true");
						NativeCallerImpl.getInstance().invokeNative(mActivity, 3029, list);
					}
				})
				.setNegativeButton(mContext.getString(R.string.cancel), null).show();
	}

	/**
	 * 清零菜单提示设置，需要重启设备
	 */
	private void showZeroCalibrationDialog() {
		new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.prompt))
				.setMessage(mContext.getString(R.string.setting_zero_calibration_notice))
				.setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NativeCallerImpl.getInstance().invokeNative(mActivity, 3034, null);
					}
				})
				.setNegativeButton(mContext.getString(R.string.cancel), null).show();
	}

	/**
	 * 工作台归零提示
	 */
	private void showZeroCalibrationTipDialog() {
		new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.prompt))
				.setMessage(mContext.getString(R.string.setting_restart_device))
				.setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// After the zero-calibration succeeds, confirming this notice leaves the
						// settings screen.
						getFragmentManager().popBackStack();
					}
				}).show();
	}

	/**
	 * 确保删除已有的设备界面
	 */
	private void showDeleteDeviceDialog() {
		new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.setting_delete_dev_title))
				.setMessage(mContext.getString(R.string.setting_delete_dev_msg))
				.setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						List list = NativeCallerImpl.getInstance().getListParams();
						list.add("" + AppCache.did);
						NativeCallerImpl.getInstance().invokeNative(mActivity, 2014, list);
					}
				})
				.setNegativeButton(mContext.getString(R.string.cancel), null).show();
	}

	/**
	 * 恢复已有的设备的默认设置
	 */
	private void showDeviceResetDialog() {
		new RobotDialog(mActivity).builder().setTitle(mContext.getString(R.string.prompt))
				.setMessage(mContext.getString(R.string.setting_warn_device_reset))
				.setPositiveButton(mContext.getString(R.string.ok), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LogUtils.i(TAG, "onClick DeviceReset !");
						NativeCallerImpl.getInstance().invokeNative(mActivity, 3014, null);
					}
				})
				.setNegativeButton(mContext.getString(R.string.cancel), null).show();
	}

	/**
	 * 若还存在设备就跳到上一个界面，否则就是跳到ActivityDeviceNone
	 */
	private void deleteDevice() {
        // A list of size one is taken to mean the deleted device was the last. The app then clears
        // back to `ActivityDeviceNone` and finishes this activity. A null or larger list only pops
        // back.
        if (BridgeService.sDevices != null && BridgeService.sDevices.size() == 1) {
            Intent intent = new Intent(mContext, ActivityDeviceNone.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            mActivity.finish();
        } else {
            getFragmentManager().popBackStack();
        }
	}

	@Override
	public void onDestroy() {
		if (mHandler != null) {
			// Drops the pending timeout, so `dismissLoadingDialog` is not called after the
			// fragment is destroyed.
			mHandler.removeCallbacksAndMessages(null);
		}
		if (mRobotDialog != null) {
			mRobotDialog = null;
		}
		super.onDestroy();
	}
}
