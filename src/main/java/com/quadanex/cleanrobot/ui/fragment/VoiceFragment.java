/*
 * Shows a voice on/off switch and a volume slider, seeds them from cached preferences, and sends
 * each change as native command 3027. onCreateView inflates the layout and runs initView before
 * setListeners and initData, because both of those use the views that initView looks up. Tapping
 * the switch row flips the switch and shows or hides the slider, and releasing the slider sends
 * its value. NetMessage writes the switch state and the volume to the cache only after a 3027
 * reply reports result 0.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorrorix.v1.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

import java.util.List;

public class VoiceFragment extends BaseFragment {
    private static final String TAG = "VoiceFragment";

    private ImageView mBackImage;
    private TextView mTitleText;
    private RelativeLayout mActiveSwitchLayout;
    /**
     * Holds the current voice state. isChecked is read both when toggling in setVoiceStatus and
     * when saving a reply in NetMessage.
     */
    private Switch mActiveSwitch;
    /**
     * Progress is zero-based, while the volume that is sent and stored is progress plus one.
     */
    private SeekBar mVoiceSeekBar;
    private LinearLayout mSeekBarLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_voice, container, false);
        initView(v);
        setListeners();
        initData();
        return v;
    }

    private void initView(View v) {
        mBackImage = v.findViewById(R.id.title_back);
        mTitleText = v.findViewById(R.id.title_name);
        mActiveSwitchLayout = v.findViewById(R.id.setting_active_switch_layout);
        mActiveSwitch = v.findViewById(R.id.setting_active_switch);
        mVoiceSeekBar = v.findViewById(R.id.setting_voice_seek_bar);
        mSeekBarLayout = v.findViewById(R.id.setting_voice_seek_bar_layout);

        mTitleText.setText(mContext.getString(R.string.setting_voice));
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mActiveSwitchLayout.setOnClickListener(this);

        // Only the release of the thumb sends a command, so a drag across many steps produces one
        // request rather than one per step.
        mVoiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 0 maps to volume 1, so progress 4 sends 5. initData undoes this by
                // subtracting one from the cached volume.
                int volume = seekBar.getProgress()+1;

                LogUtils.i(TAG, "onStopTrackingTouch : " + volume);

                // The list from getListParams gets "4" and then the volume. Nothing is cached
                // here; the cache changes only when NetMessage sees a successful reply.
                List<String> params = NativeCallerImpl.getInstance().getListParams();
                params.add("4");
                params.add(volume + "");
                NativeCallerImpl.getInstance().invokeNative(mActivity, 3027, params);
            }
        });
    }

    private void initData() {
        // Both values default to 1 when nothing is cached, so a first run shows voice on with the
        // slider at progress 0.
        int active = SharedPreferenceUtil.getFromCache(mContext,"cleanRobot", "voiceMode", 1);
        int progress = SharedPreferenceUtil.getFromCache(mContext,"cleanRobot", "volume", 1) - 1;
        // A cached volume of 0 or below would give negative progress, so it is clamped to 0.
        progress = (progress<0) ? 0 : progress;

        // The slider is enabled and its layout shown only while active is 1.
        mActiveSwitch.setChecked((active==1));
        mVoiceSeekBar.setEnabled((active==1));
        mVoiceSeekBar.setProgress(progress);

        if (active == 1) {
            mSeekBarLayout.setVisibility(View.VISIBLE);
        } else {
            mSeekBarLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.setting_active_switch_layout:
                setVoiceStatus();
                break;
            default:
                break;
        }
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);
        // When the base call leaves mResponse null, the reply is ignored and nothing is saved.
        if (mResponse == null) return;

        switch (rs_cmd) {
            case 3027:
                // Both values are read from the current views, whichever 3027 request this reply
                // answers, so any success saves the switch state and the volume together.
                if (mResponse.getResult() == 0) {
                    int active = mActiveSwitch.isChecked()?1:0;
                    int volume = mVoiceSeekBar.getProgress()+1;

                    SharedPreferenceUtil.saveToCache(mContext,"cleanRobot", "voiceMode", active);
                    SharedPreferenceUtil.saveToCache(mContext,"cleanRobot", "volume", volume);
                }
                break;
        }
    }

    private void setVoiceStatus() {
        // active is the inverse of the current check state. A checked switch gives 0, which turns
        // voice off.
        int active = mActiveSwitch.isChecked()?0:1;
        mActiveSwitch.setChecked((active==1));
        mVoiceSeekBar.setEnabled((active==1));

        //先修改UI，再发送命令
        if (active == 1) {
            mSeekBarLayout.setVisibility(View.VISIBLE);
        } else {
            mSeekBarLayout.setVisibility(View.GONE);
        }
        // The views already show the new state at this point. The cache is written only in
        // NetMessage on result 0, so until then the views lead the cache.
        List<String> params = NativeCallerImpl.getInstance().getListParams();
        params.add("3");
        params.add(active + "");
        // Sends "3" followed by 1 or 0 as command 3027.
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3027, params);
    }
}
