/*
 * Remote-control screen that turns ControlView direction taps into manual drive commands for the
 * current device. It leaves once the device reports that it is no longer in manual mode. Direction
 * taps go straight to NativeCaller.DeviceManualCtrl, while the back and find icons send commands
 * 3010 and 3040 through NativeCallerImpl. Status replies 3002 and 3500 update mWorkMode, which
 * decides both when the fragment pops itself and whether onStop tells ControlView to stop.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrorix.v1.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.view.ControlView;

import java.util.List;

public class ManualControlFragment extends BaseFragment {
    private static final String TAG = ManualControlFragment.class.getSimpleName();


    /**
     * Drive codes sent to DeviceManualCtrl. Their numbering differs from ControlView's direction
     * order, so the listener maps one onto the other.
     */
    private static final int MANUAL_FORWARD = 0x01;
    private static final int MANUAL_LEFT = 0x02;
    private static final int MANUAL_RIGHT = 0x03;
    private static final int MANUAL_BACK = 0x04;
    private static final int MANUAL_STOP = 0x05;
    private static final int MANUAL_EXIT = 0x0A;
    private static final int MODE_CLEAN_STOP = 0;

    private ImageView mBackImage;
    private ImageView mFindImage;
    private TextView mTitleText;

    private ControlView mRemoteView;

    /**
     * The last work mode parsed from a successful status reply. It stays 0 until such a reply
     * arrives.
     */
    private int mWorkMode;
    private final int DEVICE_WORKMODE_MANUAL = 2;

    /**
     * Code of the last drive command sent, starting at MANUAL_STOP.
     */
    private int mManualCurrent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_manual_control, container, false);
        initViews(view);
        setListeners();
        return view;
    }

    protected void initViews(View view) {
        mBackImage = view.findViewById(R.id.title_back);
        mFindImage = view.findViewById(R.id.control_find_image);
        mTitleText = view.findViewById(R.id.title_name);
        //Title
        mTitleText.setText(mContext.getString(R.string.home_mode_manual));

        mManualCurrent = MANUAL_STOP;
        mRemoteView = view.findViewById(R.id.control_view);
        mRemoteView.setRemoteViewClickListener(new ControlView.RemoteViewClickListener() {
            @Override
            public void OnClickListener(int dir) {
                LogUtils.i(TAG, "OnClickListener : " + dir);
                // ControlView numbers its directions 0 to 3 as forward, right, back, left. For
                // example, dir 1 becomes MANUAL_RIGHT (0x03) and dir 3 becomes MANUAL_LEFT (0x02).
                // Any other value sends MANUAL_STOP.
                if (dir == 0) {
                    mManualCurrent = MANUAL_FORWARD;
                } else if (dir == 1) {
                    mManualCurrent = MANUAL_RIGHT;
                } else if (dir == 2) {
                    mManualCurrent = MANUAL_BACK;
                } else if (dir == 3) {
                    mManualCurrent = MANUAL_LEFT;
                } else {
                    mManualCurrent = MANUAL_STOP;
                }
                NativeCaller.DeviceManualCtrl(AppCache.did, mManualCurrent);
            }
        });

    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mFindImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // Back does not pop the fragment directly. It asks the device to stop, and the
                // screen closes when a later status reply shows a mode other than manual.
                stopManualClean();
                break;
            case R.id.control_find_image:
                seekLocation();
                break;
        }
    }

    /**
     * Sends command 3010 with the device id and mode 0 (MODE_CLEAN_STOP), both as strings.
     */
    public void stopManualClean() {
        List params = NativeCallerImpl.getInstance().getListParams();
        params.add(AppCache.did + "");
        params.add(MODE_CLEAN_STOP + "");
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3010, params);
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);
        // Messages with no parsed response are ignored.
        if (mResponse == null) {
            return;
        }
        switch (rs_cmd) {
            case 3002:
            case 3500:
                syncDeviceStatus();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mRemoteView != null) {
            // ControlView.onStop is called only while the last known mode is manual. Before the
            // first status reply, mWorkMode is 0, so the call is skipped.
            if (mWorkMode == DEVICE_WORKMODE_MANUAL) {
                mRemoteView.onStop();
            }
        }
    }

    private void syncDeviceStatus() {
        // A failed reply leaves mWorkMode and the screen unchanged.
        if (mResponse.getResult() != 0) {
            return;
        }

        try {
            // If reading workMode throws, the assignment never happens. The exception is logged
            // below, and mWorkMode keeps its previous value.
            mWorkMode = mResponse.getInfo().get("workMode").getAsInt();
            LogUtils.i(TAG, "syncDeviceStatus -> workMode : " + mWorkMode);
            // Any mode other than 2 pops this fragment off the back stack.
            if (mWorkMode != DEVICE_WORKMODE_MANUAL) {
                getFragmentManager().popBackStack();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "syncDeviceStatus", e);
        }
    }

    private void seekLocation() {
        // Sends command 3040 with the device id as its only parameter.
        List params = NativeCallerImpl.getInstance().getListParams();
        params.add(AppCache.did + "");
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3040, params);
    }
}
