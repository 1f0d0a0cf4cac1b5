/*
 * Abstract base activity that receives replies from BridgeService through NetMessage and reacts to
 * them for whichever subclass is on screen. JSON replies are parsed into mResponse and dispatched
 * by command number, while binary replies only clear the pending request timeout. Firmware upgrade
 * is a sequence held together by mIsUpdating and mHandler: a 3022 reply can show the upgrade
 * prompt, confirming sends 3023 and arms a two-minute timeout, and replies 3023, 3015 and 3001
 * then end it with success or failure. Session loss (kick-out, expired results, 3990) clears user
 * state and routes to ActivityLogin. Parsed device lists pick a current device into AppCache and
 * route to ActivityMain or ActivityDeviceNone.
 */
package com.quadanex.cleanrobot.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrorix.v2.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.application.RobotApplication;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.bean.DeviceUpdateInfo;
import com.quadanex.cleanrobot.bean.Response;
import com.quadanex.cleanrobot.bean.UpgradeInfoRsp;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.dialog.UpdateLoadingDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceNone;
import com.quadanex.cleanrobot.ui.device.ActivityUpgrade;
import com.quadanex.cleanrobot.ui.device.ActivityYouTobe;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.ui.splash.ActivitySplash;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class BaseActivity extends AppCompatActivity implements
    BridgeService.MessageCallback, View.OnClickListener {

  /**
   * Built from the runtime class, so log lines name the concrete subclass rather than
   * BaseActivity.
   */
  private final String TAG = getClass().getSimpleName();

  /* 删除消息 */
  public static final int CMD_NOT_TIMEOUT = 13;
  /**
   * Sent to mHandler, delayed, when an upgrade starts. Success and failure paths remove it; if it
   * fires first, the upgrade is treated as failed.
   */
  private static final int MSG_TIME_OUT = 1;
  /**
   * mHandler expects msg.obj to hold an UpgradeInfoRsp.Package for this message.
   */
  public static final int MSG_APP_UPGRADE = 3;

  /**
   * 2 * 60 * 1000 = 120000 ms, so an upgrade that gets no final reply fails after two minutes.
   */
  private static final int UPGRADE_TIME_OUT = 2 * 60 * 1000;

  protected Context mContext;
  /**
   * Holds the last parsed JSON reply and is overwritten by each NetJsonMessage. It keeps its
   * previous value when parsing throws.
   */
  public Response mResponse;
  /**
   * This dialog and the upgrade dialog below are built on first use and then reused for the life
   * of the activity.
   */
  private RobotDialog mDeviceCtrlDialog;
  private RobotDialog mDeviceUpgradeDialog;
  private Thread mThread;
  /**
   * Set when the user confirms an upgrade or showUpgradeLoading runs. Cleared on success, failure
   * or timeout. Replies 3023, 3015 and 3001 are ignored while it is false.
   */
  private boolean mIsUpdating;
  private UpdateLoadingDialog mUpdateLoadingDialog;
  /**
   * Static, so one cancel of a non-forced upgrade prompt suppresses later non-forced prompts in
   * every activity of the process.
   */
  public static boolean sCancelUpgrade;
  private Dialog mLoadingDialog;
  /**
   * Starts false, so the first 3022 reply goes to checkOTAPackageVersion, which sets it true.
   * Later 3022 replies go to checkDeviceUpgrade until resetForceCheck clears it.
   */
  public boolean mForceCheckFlag;
  /**
   * Serialises ctrlDevice so the connected check and the action chosen from it are not interleaved
   * between threads.
   */
  public Lock mLockIsConnected;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtils.i(TAG, "onCreate getTaskId : " + getTaskId());
    if (mLockIsConnected == null) {
      mLockIsConnected = new ReentrantLock();
    }
    // The application context outlives this activity; it is used for preferences, native calls and
    // intents.
    mContext = getApplicationContext();
    // The hooks run in this order so subclasses can inflate and look up views before listeners and
    // the back button are attached.
    initViews();
    setListeners();
    initBackButton();
    // When the application flag is false, the app restarts from the splash screen; the hooks above
    // have still run by then.
    if (!((RobotApplication) getApplication()).getFlag()) {
      restartApp();
    }
  }

  protected void initBackButton() {
    // Layouts without a title_back view simply get no back handler.
    View back = findView(R.id.title_back);
    if (back == null) {
      return;
    }
    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  protected void setTitleName(String name) {
    TextView titleName = findView(R.id.title_name);
    if (titleName == null) {
      return;
    }
    titleName.setText(name);
  }

  protected void restartApp() {
    Intent intent = new Intent(this, ActivitySplash.class);
    // CLEAR_TOP removes activities stacked above an existing splash in the task, and finish()
    // removes this one as well.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  protected void initViews() {

  }

  protected void setListeners() {

  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
    // Type 0 carries JSON, type 1 carries binary data; any other type is dropped.
    switch (type) {
      case 0:
        NetJsonMessage(rs_cmd, json);
        break;
      case 1:
        NetBinayMessage(rs_cmd, data, length);
        break;
    }
  }

  // json格式指令回调处理
  public void NetJsonMessage(int rs_cmd, String json) {
    Gson gson = new Gson();
    try {
      mResponse = gson.fromJson(json, Response.class);
    } catch (Exception e) {
      LogUtils.e(TAG, "NetJsonMessage: ", e);
    }
    LogUtils.e(TAG, "NetMessage -> rs_cmd : " + rs_cmd + ", mResponse : " + mResponse);
    if (mResponse == null) {
      return;
    }
    // For rs_cmd 1 with result 11001, the cached uid, session and selected device are pushed to
    // the native layer again, and handling continues.
    if (rs_cmd == 1 && mResponse.getResult() == 11001) {
      NativeCaller.SetUserInfo(AppCache.uid, AppCache.sessionId);
      NativeCaller.SelectedDeviceId(AppCache.did);
    }

    // Result 12006 on rs_cmd 1 for request_cmd 4401 or 4217 ends handling here, before the timeout
    // clear, session checks and the command switch.
    if (rs_cmd == 1 && mResponse.getResult() == 12006
        && mResponse.getInfo().get("request_cmd").getAsInt() == 4401) {
      return;
    }

    if (rs_cmd == 1 && mResponse.getResult() == 12006
        && mResponse.getInfo().get("request_cmd").getAsInt() == 4217) {
      return;
    }

    // Result 10015 clears the cached user and native user state. Outside ActivityLogin it also
    // runs userKickout, and processing then continues below instead of returning.
    if (rs_cmd == 1 && mResponse.getResult() == 10015) {

      SharedPreferenceUtil.saveToCache(this, "user_info", "user", "");
      NativeCaller.ClearupDeviceInfo();
      NativeCaller.SetUserInfo(0, "");

      LogUtils.i(TAG, "user Kick Out");
      if (this instanceof ActivityLogin) {
        return;
      }

      userKickout();
    }

    // Result 1 is logged as a request timeout and stops processing for every command.
    if (mResponse.getResult() == 1) {
      LogUtils.i(TAG, "request timeout");
      return;
    }

    // Replies to these five commands are excluded, so they leave the native side's request timeout
    // pending.
    if (rs_cmd != 3002
        && rs_cmd != 6
        && rs_cmd != 109
        && rs_cmd != 1
        && rs_cmd != 159) {

      // 收到消息时通知清除请求超时
      NativeCallerImpl.getInstance().getHandler().sendEmptyMessage(CMD_NOT_TIMEOUT);
    }

    if (isSessionEnded(mResponse.getResult())) {
      accountExpired();
    }

    switch (rs_cmd) {

      case 3023:
        // Copied into a final local so the UI runnable sees this reply's result even if mResponse
        // changes before it runs.
        final int upgradeResult = mResponse.getResult();
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (!mIsUpdating) {
              return;
            }
            // A non-zero result ends the upgrade at once: the timeout is removed, the loading
            // dialog closes and a failure toast shows.
            if (upgradeResult != 0) {
              mHandler.removeMessages(MSG_TIME_OUT);
              dismissUpdateLoadingDialog();
              mIsUpdating = false;
              RobotToast.getInsance().show(getString(R.string.setting_firmware_upgrade_failed));
              return;
            }
            // On success the timeout stays armed. After 45 s the device is selected again, and a
            // 3001 reply must then arrive to finish the upgrade.
            NativeCallerImpl.getInstance().getHandler().postDelayed(new Runnable() {
              @Override
              public void run() {
                NativeCaller.SelectedDeviceId(AppCache.did);
              }
            }, 45 * 1000);
            SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "newVersion", 0);
          }
        });
        break;
      case 3022:
        if (mResponse.getResult() == 0) {
          getGlobalInfo(mResponse);
        }
        break;
      case 3001:
        // Outside an upgrade, 3001 replies are ignored by this class.
        if (!mIsUpdating) {
          return;
        }

        if (mResponse.getResult() == 0) {
          // The new versions go into AppCache and into every sDevices entry whose devid matches
          // AppCache.did, and the list is then saved. A parse error is only logged, and the
          // success path still runs.
          try {
            AppCache.version = mResponse.getInfo().get("softversion").getAsString();
            AppCache.ctrlVersion = mResponse.getInfo().get("ctrlversion").getAsString();
            for (Device device : BridgeService.sDevices) {
              if (device.getDevid() == AppCache.did) {
                device.setVersion(AppCache.version);
                device.setCtrlVersion(AppCache.ctrlVersion);
              }
            }
            SerializUtil.serializ(BridgeService.sDevices, mContext, "deviceList");
          } catch (Exception e) {
            LogUtils.e(TAG, "DeviceSyncInfo Exception", e);
          }
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mHandler.removeMessages(MSG_TIME_OUT);
              dismissUpdateLoadingDialog();
              mIsUpdating = false;
              RobotToast.getInsance().show(getString(R.string.setting_firmware_upgrade_success));
              restartMainActivity();
            }
          });

        } else {
          // A failed result asks for the control version again. Repeated failures end only when
          // MSG_TIME_OUT fires.
          NativeCaller.DeviceCtrlVersion(AppCache.did);
        }
        break;
      case 3015:
        LogUtils.i(TAG, "DeviceCtrlLock mIsUpdating : " + mIsUpdating);

        if (!mIsUpdating) {
          return;
        }

        // Success requests DeviceCtrlVersion from the UI thread; failure selects the device again.
        if (mResponse.getResult() == 0) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              NativeCaller.DeviceCtrlVersion(AppCache.did);
            }
          });
        } else {
          NativeCaller.SelectedDeviceId(AppCache.did);
        }
        break;
      case 2018:
        userKickout();
        break;
      case 2027:
        appUpdateInfo();
        break;
      case 3990:
        // 3990 clears native device info. Outside ActivityLogin it shows the non-cancelable dialog
        // whose OK button goes to login, unless the activity is finishing.
        NativeCaller.ClearupDeviceInfo();
        if (this instanceof ActivityLogin) {
          return;
        }
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (!isFinishing()) {
              showDeviceCtrlDialog();
            }
          }
        });
        break;
      case 3994:
        // 3994 opens ActivityUpgrade with the reply's progress, as long as the result is 0.
        startActivityUpgrade();
        break;
      default:
        break;
    }
  }

  public void NetBinayMessage(int rs_cmd, byte[] data, int length) {
    //数据部分大小，单位：字节
    LogUtils.i(getClass().getSimpleName(),
        "BinaryMessage  ParseCMDMsg rs_cmd = " + rs_cmd + " length = " + length);
    // Every binary reply clears the request timeout, unlike JSON replies, where some commands are
    // excluded.
    NativeCallerImpl.getInstance().getHandler().sendEmptyMessage(CMD_NOT_TIMEOUT);
  }

  /**
   * The no-argument Handler binds to the looper of the thread that constructs the activity, the
   * main thread, so handleMessage can touch dialogs directly.
   */
  public Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_TIME_OUT:
          dismissUpdateLoadingDialog();
          mIsUpdating = false;
          RobotToast.getInsance().show(getString(R.string.setting_firmware_upgrade_failed));
          // The upgrade-progress screen has nothing left to show after a timeout, so it closes
          // itself.
          if (BaseActivity.this instanceof ActivityUpgrade) {
            BaseActivity.this.finish();
          }
          break;
        case MSG_APP_UPGRADE:
          UpgradeInfoRsp.Package pkg = (UpgradeInfoRsp.Package) msg.obj;
          // isForce() true maps to 1 (no cancel button) and false maps to 0.
          if (pkg.isForce()) {
            showUpdateAppDialog(1);
          } else {
            showUpdateAppDialog(0);
          }
          break;
      }
    }
  };

  /**
   * The login screen is exempt because the user is already signed out there. The dialog is posted
   * to NativeCallerImpl's handler and skipped if this activity is finishing by the time it runs.
   */
  protected void userKickout() {
    if (this instanceof ActivityLogin) {
      return;
    }

    NativeCaller.ClearupDeviceInfo();
    NativeCaller.SetUserInfo(0, "");
    SharedPreferenceUtil.clearShareCache(this, "user_info");

    NativeCallerImpl.getInstance().getHandler().post(new Runnable() {
      @Override
      public void run() {
        LogUtils.i(TAG, "you were kickout!!!");
        if (isFinishing()) {
          return;
        }
        showUserKickoutDialog();
      }
    });
  }

  /** The results that end the session: the reply handler then calls accountExpired(). */
  protected static boolean isSessionEnded(int result) {
    return result == 10007 || result == 10019 || result == 10006;
  }

  /**
   * Works like userKickout but also resets AppCache, and it goes straight to login with a toast
   * instead of waiting for a dialog.
   */
  public void accountExpired() {
    if (this instanceof ActivityLogin) {
      return;
    }

    NativeCaller.ClearupDeviceInfo();
    NativeCaller.SetUserInfo(0, "");
    SharedPreferenceUtil.clearShareCache(this, "user_info");
    AppCache.init();

    NativeCallerImpl.getInstance().getHandler().post(new Runnable() {
      @Override
      public void run() {
        RobotToast.getInsance().show(getResources().getString(R.string.login_expired_login_again));
        startLoginActivity();
      }
    });
    LogUtils.i(TAG, "accountExpired:   versionCode" + VersionUtil.getVersionCode(this));
  }

  private void showUserKickoutDialog() {
    // Not cancelable, so OK, which goes to login, is the only way out.
    new RobotDialog(BaseActivity.this).builder()
        .setTitle(getString(R.string.prompt))
        .setMessage(getString(R.string.login_toast_login))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            startLoginActivity();
          }
        }).show();
  }

  /**
   * Runs for a successful 3022 reply. Each devinfo entry is cached in the cleanRobot preferences
   * and then drives one upgrade check. A missing or empty devinfo does nothing.
   */
  private void getGlobalInfo(Response resp) {
    if (resp.getInfo().get("devinfo") == null) {
      LogUtils.i(TAG, "getGlobalInfo devinfo is null!");
      return;
    }

    JsonArray devlist = resp.getInfo().get("devinfo").getAsJsonArray();
    if (devlist.size() == 0) {
      return;
    }

    try {
      for (JsonElement element : devlist) {
        LogUtils.i(TAG, "element = " + element);
        JsonObject devInfoObj = element.getAsJsonObject();

        // voiceMode, volume, ecoMode, repeatClean, newVersion, forceupgrade and the four string
        // fields are required: a missing key makes get() return null, the call on it throws, and
        // the outer catch ends the loop for this and any later entries.
        int voiceMode = devInfoObj.get("voiceMode").getAsInt();
        // These three keys are optional and default to 0 when absent.
        int brokenStatus = devInfoObj.get("brokenEnable") == null ? 0
            : devInfoObj.get("brokenEnable").getAsInt();
        int carpetstatus = devInfoObj.get("CarpetTurbo") == null ? 0
            : devInfoObj.get("CarpetTurbo").getAsInt();
        int quietstatus = devInfoObj.get("is_open") == null ? 0
            : devInfoObj.get("is_open").getAsInt();
        int volume = devInfoObj.get("volume").getAsInt();
        int ecoMode = devInfoObj.get("ecoMode").getAsInt();
        int repeatClean = devInfoObj.get("repeatClean").getAsInt();
        int newVersion = devInfoObj.get("newVersion").getAsInt();
        int forceupgrade = devInfoObj.get("forceupgrade").getAsInt();
        String packageSize = devInfoObj.get("packageSize").getAsString();
        String otaPackageVersion = devInfoObj.get("otaPackageVersion").getAsString();
        String systemVersion = devInfoObj.get("systemVersion").getAsString();
        String remoteUrl = devInfoObj.get("remoteUrl").getAsString();

        SharedPreferenceUtil
            .saveToCache(mContext, "cleanRobot", "newVersion", newVersion);
        SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "voiceMode", voiceMode);
        SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "brokenEnable", brokenStatus);
        SharedPreferenceUtil
            .saveToCache(mContext, "cleanRobot", "carpetTurboEnable", carpetstatus);
        SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "quietEnable", quietstatus);
        SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "volume", volume);
        SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "ecoMode", ecoMode);
        SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "repeatClean", repeatClean);
        SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "packageSize", packageSize);
        SharedPreferenceUtil
            .saveToCache(mContext, "cleanRobot", "otaPackageVersion", otaPackageVersion);
        SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "systemVersion", systemVersion);
        SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "remoteUrl", remoteUrl);

        // 历史地图开关，字段缺失时只记录异常
        try {
          int historyMapEnable = devInfoObj.get("historymap_enable").getAsInt();
          SharedPreferenceUtil
                  .saveToCache(mContext, "cleanRobot", "historyMapEnable", historyMapEnable);
        } catch (Exception e) {
          LogUtils.e(TAG, "getGlobalInfo Exception", e);
        }

        LogUtils.i(TAG, "getGlobalInfo -> mForceCheckFlag: " + mForceCheckFlag);
        // The flag is read on each loop pass, but checkOTAPackageVersion sets it true, so with
        // several entries only the first can take the HTTP path.
        if (mForceCheckFlag) {
          checkDeviceUpgrade(newVersion, forceupgrade, systemVersion);
        } else {
          checkOTAPackageVersion(otaPackageVersion);
        }
      }
    } catch (Exception e) {
      LogUtils.e(TAG, "getGlobalInfo Exception", e);
    }

  }

  private void checkDeviceUpgrade(int newVersion, int force, String systemVersion) {
    // A newVersion of 0 means the device reported nothing to install, so no prompt is shown.
    if (newVersion == 0) {
      return;
    }
    int comparison = VersionUtil.compare(systemVersion, "1.0.12");
    // Forced when force is 1, or when force is 0 and compare ranks systemVersion below 1.0.12. For
    // example, force 0 with a negative comparison gives true, while force 2 gives false whatever
    // the version.
    boolean isForce = force == 1 || (force == 0 && comparison < 0);
    LogUtils.i(TAG, "highVersion : " + comparison + ", isForce : " + isForce
        + ", sCancelUpgrade : " + sCancelUpgrade);
    // The prompt needs no upgrade in progress, and either a forced upgrade or no earlier cancel in
    // this process.
    if (!mIsUpdating && (isForce || !sCancelUpgrade)) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showDeviceUpgradeDialog(isForce);
        }
      });
    }
  }

  public void resetForceCheck() {
    mForceCheckFlag = false;
  }

  private void checkOTAPackageVersion(String otaPackageVersion) {
    LogUtils.i(TAG, "checkOTAPackageVersion : " + otaPackageVersion);
    // Set before the version gate, so the next 3022 reply goes to checkDeviceUpgrade even when the
    // HTTP check below is skipped.
    mForceCheckFlag = true;
    int comparison = VersionUtil.compare(AppCache.version, "1.2.26");
    // A device version that compare ranks below 1.2.26 skips the HTTP check.
    if (comparison < 0) {
      return;
    }
    // A new thread runs checkDeviceUpdate, which itself only enqueues an async OkHttp call.
    new Thread(new Runnable() {
      @Override
      public void run() {
        checkDeviceUpdate(otaPackageVersion, false);
      }
    }).start();
  }

  /**
   * isLoading is true for a user-started check: it shows a loading dialog and reports "latest
   * version" on failure. Background checks stay silent. The callbacks run on OkHttp threads, so
   * the UI helpers they call post to the UI thread themselves.
   */
  public void checkDeviceUpdate(final String otaPackageVersion, final boolean isLoading) {
    if (isLoading) {
      showLoadingDialog();
    }
    LogUtils.i(TAG, "checkDeviceUpdate -> isLoading : " + isLoading);

    OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build();

    // The query carries the simplified AppCache.version and AppCache.devsn, so setCurrentDevice
    // must have run for the right device first.
    String requestUrl = UrlInfo.HTTP_URL_DEVICE_UPDATE + "product=CECOTECCRL20A-Release" +
        "&version=" + VersionUtil.getSimpleVersion(AppCache.version) + "&sn="
        + AppCache.devsn + "&pkg_name=ramdisk_sys";

    Request request = new Request.Builder().url(requestUrl).get().build();
    okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        LogUtils.i(TAG, "onFailure -> IOException : " + e);
        if (isLoading) {
          showLatestVersionToast();
          dismissLoadingDialog();
        }
      }

      @Override
      public void onResponse(Call call, okhttp3.Response response)
          throws IOException {
        int code = response.code();
        // The whole body is read into memory before the status is checked.
        String body = response.body().string();
        LogUtils.i(TAG, "onResponse -> code : " + code + ", " + body);
        // Only HTTP 200 is parsed; any other status is handled like a network failure.
        if (code == HttpURLConnection.HTTP_OK) {
          doDeviceUpdateInfo(body, otaPackageVersion, isLoading);
          if (isLoading) {
            dismissLoadingDialog();
          }
        } else {
          if (isLoading) {
            showLatestVersionToast();
            dismissLoadingDialog();
          }
        }
      }
    });
  }

  private void showLatestVersionToast() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        RobotToast.getInsance().show(
            getString(R.string.setting_firmware_is_latest_version, AppCache.version));
      }
    });
  }

  /**
   * An empty packageVersion means the server has nothing newer. A version equal to the device's
   * otaPackageVersion needs no action. Otherwise the device is asked to check for an upgrade, with
   * 1 for a user-started check and 0 for a background one. Unparsable bodies are logged and
   * ignored.
   */
  private void doDeviceUpdateInfo(String body, String otaPackageVersion, boolean isLoading) {
    try {
      Gson gson = new Gson();
      DeviceUpdateInfo updateInfo = gson
          .fromJson(body, DeviceUpdateInfo.class);
      if (TextUtils.isEmpty(updateInfo.getPackageVersion())) {
        if (isLoading) {
          showLatestVersionToast();
        }
        return;
      }
      if (TextUtils.equals(updateInfo.getPackageVersion(), otaPackageVersion)) {
        return;
      }
      LogUtils.i(TAG, "UserForceCheckupgrade : " + AppCache.did);
      if (isLoading) {
        NativeCaller.UserForceCheckupgrade(AppCache.did, 1);
      } else {
        NativeCaller.UserForceCheckupgrade(AppCache.did, 0);
      }

    } catch (Exception e) {
      LogUtils.e(TAG, "doDeviceUpdateInfo Exception", e);
    }
  }

  private void showDeviceUpgradeDialog(final boolean isForce) {
    // isForce only shapes the dialog when it is first built. A later call with a different value
    // reuses the same buttons.
    if (mDeviceUpgradeDialog == null) {
      mDeviceUpgradeDialog = new RobotDialog(this).builder();
      mDeviceUpgradeDialog
          .setTitle(getString(R.string.prompt))
          .setMessage(getString(R.string.setting_firmware_upgrade_notice))
          .setCancelable(false)
          .setPositiveButton(getString(R.string.ok),
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Confirming marks the upgrade as running and arms the two-minute timeout before
                  // sending native command 3023, whose reply is handled in NetJsonMessage.
                  showUpdateLoadingDialog();
                  mIsUpdating = true;
                  mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, UPGRADE_TIME_OUT);
                  NativeCallerImpl.getInstance().invokeNative(BaseActivity.this.mContext,
                      3023, null);
                }
              });
      if (!isForce) {
        mDeviceUpgradeDialog.setNegativeButton(getString(R.string.cancel),
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                sCancelUpgrade = true;
              }
            });
      }
    }
    if (!mDeviceUpgradeDialog.isShowing()) {
      mDeviceUpgradeDialog.show();
    }
  }

  /**
   * Enters the same upgrade state and timeout as confirming the prompt, without sending 3023, and
   * selects the device again after 45 s.
   */
  public void showUpgradeLoading() {
    mIsUpdating = true;
    showUpdateLoadingDialog();
    mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, UPGRADE_TIME_OUT);
    NativeCallerImpl.getInstance().getHandler().postDelayed(new Runnable() {
      @Override
      public void run() {
        NativeCaller.SelectedDeviceId(AppCache.did);
      }
    }, 45 * 1000);
  }

  private void showUpdateLoadingDialog() {
    if (mUpdateLoadingDialog == null) {
      mUpdateLoadingDialog = new UpdateLoadingDialog(BaseActivity.this).builder();
    }
    mUpdateLoadingDialog.show();
  }

  private void dismissUpdateLoadingDialog() {
    if (mUpdateLoadingDialog != null) {
      mUpdateLoadingDialog.dismiss();
    }
  }

  /**
   * The device control prompt is not cancelable; its OK button leads to login.
   */
  protected void showDeviceCtrlDialog() {
    if (mDeviceCtrlDialog == null) {
      mDeviceCtrlDialog = new RobotDialog(BaseActivity.this).builder();
      mDeviceCtrlDialog.setCancelable(false);
      mDeviceCtrlDialog.setTitle(getString(R.string.prompt))
          .setMessage(getString(R.string.setting_device_ctrl))
          .setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              LogUtils.i(TAG, "showDeviceCtrlDialog");
              startLoginActivity();
            }
          });
    }
    if (!mDeviceCtrlDialog.isShowing()) {
      mDeviceCtrlDialog.show();
    }
  }


  public void ctrlDevice() {
    mLockIsConnected.lock();
    LogUtils.i(TAG,
        "ctrlDevice " + "  " + getLocalClassName() + "  isConnected = " + AppCache.isConnected);
    // Not connected: selecting the device starts a connection. Connected: subclasses react through
    // warnGone.
    if (!AppCache.isConnected) {
      LogUtils.i(TAG, "ctrlDevice AppCache.isConnected == false ");
      NativeCaller.SelectedDeviceId(AppCache.did);
    } else {
      LogUtils.i(TAG, "ctrlDevice AppCache.isConnected == true ");
      warnGone();
    }
    mLockIsConnected.unlock();
  }

  /**
   * Hook for subclasses, called by ctrlDevice when the device is already connected.
   */
  protected void warnGone() {

  }

  protected void syncDeviceList() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        LogUtils.i(TAG, "syncDeviceList");
        // The device type is appended as a string to NativeCallerImpl's parameter list before
        // command 2012 is invoked.
        ArrayList params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + UrlInfo.deviceType);
        NativeCallerImpl.getInstance().invokeNative(mContext, 2012, params);
      }
    });

  }

  /**
   * Parses devlist from the current mResponse, taken now, on an io thread, then saves the list. An
   * empty or unparsable list is also saved and leads to ActivityDeviceNone.
   */
  protected void getDeviceList() {
    final Response response = mResponse;
    Observable.create(new ObservableOnSubscribe<ArrayList>() {

      @Override
      public void subscribe(ObservableEmitter<ArrayList> emitter) throws Exception {
        LogUtils.i(TAG, "getDeviceList");
        ArrayList deviceList = new ArrayList<>();
        try {
          JsonArray deviceArray = response.getInfo().getAsJsonArray("devlist");
          if (deviceArray != null) {
            for (JsonElement element : deviceArray) {
              JsonObject deviceObject = element.getAsJsonObject();
              deviceList.add(new Gson().fromJson(deviceObject, Device.class));
            }
          }
        } catch (Exception e) {
          LogUtils.e(TAG, "getDeviceList Exception", e);
        }
        // The list is emitted before it is saved, and the stream is never completed.
        emitter.onNext(deviceList);
        SerializUtil.serializ(deviceList, mContext, "deviceList");
      }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<ArrayList>() {
          @Override
          public void accept(ArrayList deviceList) throws Exception {
            //判断是否有扫地机
            if (deviceList == null || deviceList.size() == 0) {
              startDeviceNoneActivity();
            } else {
              BridgeService.sDevices.clear();
              BridgeService.sDevices.addAll(deviceList);

              setDefaultDevice();
              startMainActivity();

              LogUtils.i(TAG, "update sDevices : " + BridgeService.sDevices.size());
            }
          }
        });
  }

  /**
   * Requires a non-empty sDevices, because get(0) would throw on an empty list.
   */
  public void setDefaultDevice() {
    // -1 marks "none chosen yet". The first device with defaultID 1 becomes current: with
    // defaultIDs 0, 1, 1 the second device wins.
    AppCache.did = -1;
    for (Device device : BridgeService.sDevices) {
      if (device.getDefaultID() == 1) {
        setCurrentDevice(device);
        break;
      }
    }

    // When no device is flagged, the first device is flagged and made current.
    if (AppCache.did == -1) {
      Device device = BridgeService.sDevices.get(0);
      device.setDefaultID(1);
      setCurrentDevice(device);
    }
  }

  /**
   * Runs for a 2027 reply. Both app_version and is_force must be present, and a missing key is
   * only logged. The dialog shows only when compare ranks the server version above the installed
   * one.
   */
  private void appUpdateInfo() {
    try {
      if (mResponse.getResult() == 0) {
        String version = mResponse.getInfo().get("app_version").getAsString();
        int isForce = mResponse.getInfo().get("is_force").getAsInt();

        if (version.isEmpty()) {
          return;
        }

        String currentVersion = VersionUtil.getVersion(mContext);
        Log.e(TAG,
            "appUpdateInfo -> currentVersion" + currentVersion + ", app_version : " + version);
        if (VersionUtil.compare(version, currentVersion) > 0) {
          showUpdateAppDialog(isForce);
        }
      }
    } catch (Exception e) {
      LogUtils.e(TAG, "appUpdateInfo Exception", e);
    }
  }

  protected void showUpdateAppDialog(final int isForce) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        RobotDialog robotDialog = new RobotDialog(BaseActivity.this).builder();
        // 0 gives a cancelable dialog with a cancel button; any other value makes it
        // non-cancelable.
        if (isForce == 0) {
          robotDialog.setNegativeButton(getString(R.string.cancel), null);
          robotDialog.setCancelable(true);
        } else {
          robotDialog.setCancelable(false);
        }
        robotDialog.setTitle(getString(R.string.prompt))
            .setMessage(getString(R.string.setting_new_app_version))
            .setPositiveButton(getString(R.string.ok),
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    startAppStoreActivity();
                  }
                }, false).show();
      }
    });
  }

  private void startAppStoreActivity() {
    try {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      // The URL is the update base followed by this app's package name. Without a matching
      // handler, the failure is only logged.
      intent.setData(Uri.parse(UrlInfo.HTTP_URL_APP_UPDATE + getPackageName()));
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      LogUtils.e(TAG, "startAppStoreActivity ActivityNotFoundException" + e);
    }
  }

  protected void startTutorialActivity(String link) {
    // An empty or null link is ignored; otherwise the link is passed as the VIDEO_ID extra.
    if (TextUtils.isEmpty(link)) {
      return;
    }
    try {
      Intent intent = new Intent(mContext, ActivityYouTobe.class);
      intent.putExtra(ActivityYouTobe.VIDEO_ID, link);
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      LogUtils.e(TAG, "startAppStoreActivity ActivityNotFoundException" + e);
    }
  }

  private void startDeviceNoneActivity() {
    // Each of the navigation helpers below is a no-op on its own target screen. A splash screen
    // finishes itself so back does not return to it.
    if (this instanceof ActivityDeviceNone) {
      return;
    }
    LogUtils.i(TAG, "start ActivityDeviceNone");
    Intent intent = new Intent(mContext, ActivityDeviceNone.class);
    startActivity(intent);
    if (this instanceof ActivitySplash) {
      finish();
    }
  }

  private void startMainActivity() {
    if (this instanceof ActivityMain) {
      return;
    }
    LogUtils.i(TAG, "start ActivityMain");
    Intent intent = new Intent(mContext, ActivityMain.class);
    // SINGLE_TOP reuses an ActivityMain already at the top of the task instead of stacking
    // another.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    if (this instanceof ActivitySplash) {
      finish();
    }
  }

  private void restartMainActivity() {
    if (this instanceof ActivityMain) {
      ActivityMain activityMain = (ActivityMain) this;
      // Only the control tab is reset and reselected so it reloads device state. Other tabs are
      // left as they are.
      if (activityMain.getTabIndex() == ActivityMain.CONTROL_ID) {
        activityMain.resetTabIndex();
        activityMain.setTabSelection(ActivityMain.CONTROL_ID);
      }
    } else {
      startMainActivity();
    }
  }

  /**
   * Clears native and cached user state even when the caller already did, so every route into
   * login starts signed out.
   */
  private void startLoginActivity() {
    NativeCaller.ClearupDeviceInfo();
    NativeCaller.SetUserInfo(0, "");
    SharedPreferenceUtil.clearShareCache(this, "user_info");
    Intent intent = new Intent(this, ActivityLogin.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  private void startActivityUpgrade() {
    if (mResponse.getResult() != 0) {
      return;
    }
    try {
      // All three fields are read before the screen check, so a reply missing any of them is only
      // logged.
      int percent = mResponse.getInfo().get("percent").getAsInt();
      int processType = mResponse.getInfo().get("process_type").getAsInt();
      String otaPackageVersion = mResponse.getInfo().get("otaPackageVersion").getAsString();

      if (this instanceof ActivityUpgrade) {
        return;
      }
      LogUtils.i(TAG, "UpgradeDownloadInfo -> percent : " + percent
          + ", processType : " + processType);
      Intent intent = new Intent(mContext, ActivityUpgrade.class);
      intent.putExtra("percent", percent);
      intent.putExtra("processType", processType);
      intent.putExtra("otaPackageVersion", otaPackageVersion);
      startActivity(intent);
    } catch (Exception e) {
      LogUtils.e(TAG, "DeviceSyncInfo Exception", e);
    }

  }

  private void showLoadingDialog() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (isFinishing()) {
          return;
        }
        // A previous loading dialog is dismissed and replaced, so only one shows at a time.
        if (mLoadingDialog != null) {
          mLoadingDialog.dismiss();
          mLoadingDialog = null;
        }
        mLoadingDialog = new Dialog(BaseActivity.this, R.style.CustomProgressDialog);
        View view = LayoutInflater.from(BaseActivity.this).inflate(R.layout.loading, null);
        ImageView loadingImage = view.findViewById(R.id.loading_image);
        Animation animation = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.loading_anim);
        loadingImage.startAnimation(animation);
        mLoadingDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.show();
      }
    });
  }

  private void dismissLoadingDialog() {
    LogUtils.i(TAG, "dismissLoadingDialog");
    // This also removes any pending MSG_TIME_OUT, so closing the check dialog cancels an armed
    // upgrade timeout.
    mHandler.removeMessages(MSG_TIME_OUT);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Dismissing a dialog on a destroyed activity can throw, so that case is skipped.
        if (isDestroyed()) {
          return;
        }
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
          mLoadingDialog.dismiss();
          mLoadingDialog = null;
        }
      }
    });
  }

  /**
   * AppCache fields are process-wide: native calls, the update URL and upgrade checks read the
   * device chosen here.
   */
  public void setCurrentDevice(Device device) {
    LogUtils.i(TAG, "setCurrentDevice device = " + device.toString());
    AppCache.did = device.getDevid();
    AppCache.alia = device.getAlias();
    AppCache.version = device.getVersion();
    AppCache.devsn = device.getDevsn();
    AppCache.device_admin = device.getDevice_admin();
    AppCache.deviceType = device.getDeviceType();
    AppCache.ctrlVersion=device.getCtrlVersion();
  }

  /**
   * 查找控件，省去强制类型转换
   */
  public <E extends View> E findView(int id) {
    // The type is unchecked. A view of another type fails with ClassCastException where the result
    // is assigned, and a missing id gives null.
    return findViewById(this, id);
  }

  public <E extends View> E findViewById(Activity activity, int id) {
    return activity.findViewById(id);
  }

  public <E extends View> E findViewById(View view, int id) {
    return view.findViewById(id);
  }

  @Override
  protected void onResume() {
    super.onResume();
    LogUtils.i(TAG, "onResume");
    // Each resumed activity registers itself as the reply callback, so replies go to the most
    // recently resumed screen; onPause does not unregister it.
    BridgeService.setMessageCallbackInterface(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    LogUtils.i(TAG, "onPause");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LogUtils.i(TAG, "onDestroy");

  }
}
