/*
 * Shows an edit box prefilled with the cached robot alias and sends a rename request to native
 * code when the user saves. saveRobotName trims and checks the text, then invokes command 2023
 * with the device id and the new name. NetMessage handles the 2023 reply on the UI thread. On
 * success it copies the name into AppCache.alia and into the matching entry of
 * BridgeService.sDevices, then closes the screen. Any edit to the text hides the error tip through
 * a TextWatcher.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;

import java.util.ArrayList;

public class RobotNameFragment extends BaseFragment {
    private ImageView mClearImage;
    private ImageView mBackImage;
    private ImageView mSaveImage;
    private TextView mTitleText;
    private TextView mErrorTipTextView;
    private EditText mNameEditText;
    private FragmentManager mFragmentManager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mFragmentManager= this.getChildFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_robot_name, container, false);
        // initView must run before setListeners, because the listeners are attached to the views
        // that initView looks up.
        initView(view);
        setListeners();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.setting_save_image:
                saveRobotName();
                break;
            case R.id.setting_image_clear:
                 // Clearing the text also fires afterTextChanged, which hides the error tip.
                 mNameEditText.setText("");break;
        }
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);
        // Replies that arrive with no parsed response are ignored.
        if (null == mResponse) {
            return;
        }
        switch (rs_cmd) {
            // rename robot result
            case 2023:
                // The handler touches views and the fragment manager, so its body is posted to the
                // UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mResponse.getResult() == 0) {
                            // On result 0 the alias is read back from the edit box as it is when
                            // the reply arrives, trimmed the same way saveRobotName trimmed the
                            // name it sent.
                            AppCache.alia = mNameEditText.getText().toString().trim();
                            // Only the first device whose id equals AppCache.did is renamed; if
                            // none matches, the list is left unchanged.
                            for (Device device :
                                    BridgeService.sDevices) {
                                if (AppCache.did == device.getDevid()) {
                                    device.setAlias(AppCache.alia);
                                    break;
                                }
                            }
                            getFragmentManager().popBackStack();
                            RobotToast.getInsance().show(mContext.getString(R.string.setting_device_name_succ));
                        } else {
                            RobotToast.getInsance().show(mContext.getString(R.string.setting_device_name_failed));
                        }
                    }
                });
                break;
        }
    }

    private void initView(View view){
        mBackImage = view.findViewById(R.id.title_back);
        mTitleText = view.findViewById(R.id.title_name);
        mSaveImage= view.findViewById(R.id.setting_save_image);
        mClearImage= view.findViewById(R.id.setting_image_clear);
        mNameEditText = view.findViewById(R.id.setting_edit_device_name);
        mErrorTipTextView = view.findViewById(R.id.setting_error_tip);
        mTitleText.setText(mContext.getString(R.string.setting_device_name));
        // Prefills the box with the current alias so the user edits it instead of retyping it.
        mNameEditText.setText(AppCache.alia);
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mSaveImage.setOnClickListener(this);
        mClearImage.setOnClickListener(this);
        mNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit hides the tip, since an empty string sets the tip view to GONE.
                updateErrorTipView("");
            }
        });
    }
    private void updateErrorTipView(String errorTip){
        // TextUtils.isEmpty treats null and "" alike, so both hide the view; the text is set in
        // either case.
        if (TextUtils.isEmpty(errorTip)) {
            mErrorTipTextView.setVisibility(View.GONE);
        } else {
            mErrorTipTextView.setVisibility(View.VISIBLE);
        }
        mErrorTipTextView.setText(errorTip);
    }

    /**
     * Sends the rename. A name that is blank after trimming, or that fails containsEmoji, is
     * rejected with a toast and nothing is sent.
     */
    private void saveRobotName() {
        String name = mNameEditText.getText().toString().trim();
        if(TextUtils.isEmpty(name)) {
            RobotToast.getInsance().show(mContext.getString(R.string.setting_device_name_null));
            return;
        }
        if (containsEmoji(name)) {
            RobotToast.getInsance().show(mContext.getString(R.string.setting_device_name_not_support));
            return;
        }
        // The parameters are the device id as a decimal string, then the trimmed name; the 2023
        // reply comes back through NetMessage.
        ArrayList<String> listParams =  NativeCallerImpl.getInstance().getListParams();
        listParams.add("" + AppCache.did);
        listParams.add(name);
        NativeCallerImpl.getInstance().invokeNative(getActivity(), 2023, listParams);
    }
    /**
     * 检测是否有emoji表情
     *
     * @param source
     * @return boolean
     */
    public static boolean containsEmoji(String source) {
        // Scans the UTF-16 chars one by one and returns true at the first char that
        // isNonEmojiCharacter rejects; an empty string returns false. Surrogate halves
        // (0xD800–0xDFFF) fall outside the accepted ranges, so any character stored as a surrogate
        // pair counts. Control chars such as 0x1 count too.
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            if (!isNonEmojiCharacter(codePoint)) { //如果不能匹配,则该字符是Emoji表情
                return true;
            }
        }
        return false;
    }
    private static boolean isNonEmojiCharacter(char codePoint) {
        // Accepts 0x0, tab, line feed, carriage return, 0x20–0xD7FF and 0xE000–0xFFFD; every other
        // char, including 0xFFFE and 0xFFFF, is reported as emoji.
        return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) ||
                (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD));
    }
}
