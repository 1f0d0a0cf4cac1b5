/*
 * Device list screen: it shows the shared BridgeService.sDevices list, lets the user open a
 * device's settings or pick the default device, and keeps status and power current by polling.
 * Creating or unhiding the view requests the list with command 2012; the 2012 reply rebuilds
 * sDevices through syncDeviceList, refreshes the view and starts a 10 s poll on this class's
 * handler. Each poll sends the ids of all listed devices; the status reply (3045) is parsed on an
 * io thread and merged into the matching entries on the main thread. Choosing a new default sends
 * command 2024, whose success triggers a fresh 2012 request.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrorix.v1.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.adapter.DevicesListAdapter;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceAdd;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class DevicesFragment extends BaseFragment implements DevicesListAdapter.OnItemActionListener {

    private static final String TAG = DevicesFragment.class.getSimpleName();

    private static final int MSG_UPDATE_STATUS = 0;
    private ImageView mBackImage;
    private TextView mTitleText;
    private ImageView mAddImage;
    private TextView mSelectText;

    private ListView mListView;
    private DevicesListAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_devices, container, false);
        initView(rootView);
        setListeners();
        // The adapter must exist before requestDeviceList, because the 2012 reply calls
        // notifyDataSetChanged on it.
        initListAdapter();
        requestDeviceList();
        return rootView;
    }

    private void initView(View rootView) {
        mBackImage = rootView.findViewById(R.id.title_back);
        mTitleText = rootView.findViewById(R.id.title_name);
        mAddImage = rootView.findViewById(R.id.devices_add_image);
        mSelectText = rootView.findViewById(R.id.main_select_text);
        mListView = rootView.findViewById(R.id.devices_list_view);
        mTitleText.setText(mContext.getString(R.string.profile_robots));
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mAddImage.setOnClickListener(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // On becoming visible the list is redrawn at once from what sDevices holds now, then
            // re-requested; polling restarts only when that 2012 reply arrives.
            mListAdapter.notifyDataSetChanged();
            updateSelectText();
            requestDeviceList();
        } else {
            // Dropping every pending message on this handler ends the status poll.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                getFragmentManager().popBackStack();
                break;

            case R.id.devices_add_image:
                startActivity(new Intent(mContext, ActivityDeviceAdd.class));
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Adapter positions are indices into sDevices because the adapter wraps that same list;
        // the cast requires the host to be ActivityMain.
        setCurrentDevice(BridgeService.sDevices.get(position));
        ((ActivityMain) mActivity).startFragment(this, new SettingsFragment());
    }

    @Override
    public void onItemSelect(int position) {
        Device device = BridgeService.sDevices.get(position);
        // Tapping the device that is already default does nothing, so no 2024 request goes out.
        if (device == null || device.getDefaultID() == 1) {
            return;
        }
        setCurrentDevice(device);
        setDefaultDevice(device.getDevid());
        // Passes AppCache.did, as it stands after setCurrentDevice, rather than device.getDevid().
        NativeCaller.SelectedDeviceId(AppCache.did);
        mActivity.resetForceCheck();
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        // The check is repeated because a null reply returns from super without stopping this
        // method.
        super.NetMessage(rs_cmd, type, json, data, length);
        if (mResponse == null) {
            return;
        }

        switch (rs_cmd) {
            /*
             * 设置默认机器响应
             * */
            case 2024:
                if (mResponse.getResult() == 0) {
                    requestDeviceList();
                }
                break;
            /*
             * 获取设备列表响应
             * */
            case 2012:
                // syncDeviceList runs outside the posted block; only the view refresh and poll
                // start go through runOnUiThread.
                syncDeviceList();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListAdapter.notifyDataSetChanged();
                        updateSelectText();
                        if (mHandler != null) {
                            // One poll chain at a time: a pending one is replaced, not joined.
                            mHandler.removeMessages(MSG_UPDATE_STATUS);
                            mHandler.sendEmptyMessage(MSG_UPDATE_STATUS);
                        }
                    }
                });
                break;

            /*
             * 获取设备状态列表响应
             * */
            case 3045:
                if (mResponse.getResult() == 0) {
                    syncDeviceStatus();
                }
                break;

            case 1001:
                LogUtils.i(TAG, "user onLine !");
                break;
        }
    }

    private void initListAdapter() {
        mListAdapter = new DevicesListAdapter(mContext, BridgeService.sDevices);
        mListAdapter.setOnItemActionListener(this);
        mListView.setAdapter(mListAdapter);
        mListAdapter.notifyDataSetChanged();
        updateSelectText();
    }

    private void updateSelectText() {
        // The selection hint shows only when there is a choice: 0 or 1 devices hide it, 2 or more
        // show it.
        if (BridgeService.sDevices.size() <= 1) {
            mSelectText.setVisibility(View.GONE);
        } else {
            mSelectText.setVisibility(View.VISIBLE);
        }
    }

    private void setDefaultDevice(int defaultID) {
        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("" + defaultID);
        NativeCallerImpl.getInstance().invokeNative(mActivity,
                2024,
                params);
    }

    /**
     * This private field hides BaseFragment's mHandler inside this class, so the poll and the base
     * dialog timeout run on separate handlers and MSG_UPDATE_STATUS can share the value 0 with
     * MSG_TIME_OUT.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_STATUS:
                    LogUtils.i(TAG, "handleMessage MSG_UPDATE_STATUS");
                    requestDeviceStatus();
                    // Reschedules itself every 10 s. Only removeCallbacksAndMessages on hide or
                    // destroy ends the chain; a 2012 response restarts it.
                    sendEmptyMessageDelayed(MSG_UPDATE_STATUS, 10 * 1000);
                    break;
            }
        }
    };

    private void requestDeviceStatus() {
        // Ids are copied in list order, e.g. devids 7 and 9 give [7, 9] with count 2; an empty
        // list still sends a zero-length array with count 0.
        int count = BridgeService.sDevices.size();
        LogUtils.i(TAG, "requestDeviceStatus -> count: " + count);
        int[] arrayDeviceId = new int[count];
        for (int i = 0; i < count; i++) {
            arrayDeviceId[i] = BridgeService.sDevices.get(i).getDevid();
        }
        NativeCaller.DeviceListOnlineStatus(arrayDeviceId, count);
    }

    /**
     * Parses this reply's info on an io thread and merges into sDevices on the main thread, where
     * the adapter reads it.
     */
    private void syncDeviceStatus() {
        // Captured into a final local because the next NetMessage overwrites mResponse while the
        // io work may still be pending.
        final JsonObject info = mResponse.getInfo();
        Observable
                .create(new ObservableOnSubscribe<ArrayList<Device>>() {
                    @Override
                    public void subscribe(ObservableEmitter<ArrayList<Device>> e) throws Exception {
                        LogUtils.i(TAG, "syncDeviceStatus");
                        ArrayList<Device> listDevice = new ArrayList<>();
                        try {
                            JsonArray array = info.getAsJsonArray("devStatus");
                            if (null != array) {
                                for (JsonElement element : array) {
                                    Device device = new Gson().fromJson(element.getAsJsonObject(), Device.class);
                                    listDevice.add(device);
                                }
                            }
                        } catch (Exception exception) {
                            LogUtils.i(TAG, "syncDeviceStatus Exception : " + exception);
                        }
                        e.onNext(listDevice);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<Device>>() {
                    @Override
                    public void accept(ArrayList<Device> listDevice) throws Exception {
                        // An empty result leaves existing statuses untouched instead of clearing
                        // them.
                        if (null == listDevice || listDevice.size() == 0) {
                            return;
                        }
                        for (Device device : BridgeService.sDevices) {
                            // Entries are matched through contains and indexOf, so by
                            // Device.equals; only status and power value are copied onto existing
                            // objects, and devices missing from the reply keep their old values.
                            if (listDevice.contains(device)) {
                                int status = listDevice.get(listDevice.indexOf(device)).getStatus();
                                int powerValue = listDevice.get(listDevice.indexOf(device)).getPowerValue();
                                device.setStatus(status);
                                device.setPowerValue(powerValue);
                                LogUtils.i(TAG, "device : " + device);
                            }
                        }
                        mListAdapter.notifyDataSetChanged();
                        updateSelectText();
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so no queued poll sends another status request for this
        // fragment.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
