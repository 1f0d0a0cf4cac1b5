/*
 * Lets a signed-in user change their password using three masked fields: the current password, the
 * new password and the new password repeated. Each field is checked as the user types and as it
 * loses focus, and the save action checks all of them again before sending the current and new
 * password to the native layer under command 2005. The reply comes back through NetMessage under
 * the same command: a zero result clears the cached user info and opens the login screen, while
 * 10003 marks the current password as wrong. Every red, blue or grey field state and the error tip
 * text change only through the three set...Status helpers and updateErrorTipView.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.login.ActivityForgetPsw;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

import java.util.ArrayList;

public class ModifyPasswordFragment extends BaseFragment {

    private ImageView mBackImage;
    private TextView mSaveText;
    private TextView mForgetPasswordText;
    private ImageView mPasswordImage;
    private ImageView mNewPasswordImage;
    private ImageView mNewConfirmPasswordImage;
    private EditText mPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mNewConfirmPasswordEditText;
    private TextView mTitleText;
    /**
     * One tip line shared by all three fields, so whichever check ran last decides the text shown.
     */
    private TextView mErrorTipText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class call runs first, but its returned view is not used; this fragment returns
        // its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_modify_password, container, false);
        // initView must run before setListeners, because the listeners are attached to the fields
        // initView assigns; in the other order they would be null.
        initView(view);
        setListeners();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // Back goes to the previous fragment on the back stack without saving anything.
                getFragmentManager().popBackStack();
                break;
            case R.id.modify_password_save_text://保存
                SaveModifyPassword();
                break;
            case R.id.modify_password_forget://忘记密码
                Intent intent = new Intent(mContext, ActivityForgetPsw.class);
                // The cached mobile number is passed to the forget-password screen only when it is
                // non-empty; otherwise the intent carries no "mobile" extra.
                String phone = SharedPreferenceUtil.getFromCache(mContext, "appConfigue", "mobile");
                if (!TextUtils.isEmpty(phone)) {
                    intent.putExtra("mobile", phone);
                }
                startActivity(intent);
                break;
        }
    }

    @Override
    public void NetMessage(final int rs_cmd, final int type, final String json, byte[] data, int length) {
        // The base class handles the message first, and mResponse is read only afterwards; a null
        // response means there is nothing to act on.
        super.NetMessage(rs_cmd, type, json, data, length);
        if (mResponse == null) {
            return;
        }

        switch (rs_cmd) {
            case 2005:
                // The toast, the view updates and the activity start are posted to the UI thread,
                // whatever thread delivers the network message.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mResponse.getResult() == 0) {//密码修改成功，跳转到登陆页面
                            RobotToast.getInsance().show(mContext.getString(R.string.login_update_psw_success));
                            // The "user_info" cache is cleared before the login screen starts, and
                            // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing login
                            // instance in the task.
                            SharedPreferenceUtil.clearShareCache(getActivity(), "user_info");
                            Intent login = new Intent(getActivity(), ActivityLogin.class);
                            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(login);
                        } else if (mResponse.getResult() == 10003) {//原始密码错误
                            // Only the current-password field is flagged here and the new-password
                            // fields are left as they are; result codes other than 0 and 10003
                            // give no feedback at all.
                            setPasswordEditStatus(true);
                            updateErrorTipView(mContext.getString(R.string.login_original_psw_error));
                        }
                    }
                });
                break;
        }
    }

    /**
     * 初始化界面
     */
    private void initView(View view) {
        mBackImage = view.findViewById(R.id.title_back);
        mTitleText = view.findViewById(R.id.title_name);
        mSaveText = view.findViewById(R.id.modify_password_save_text);
        mPasswordImage = view.findViewById(R.id.modify_password_image_current);
        mNewPasswordImage = view.findViewById(R.id.modify_password_image_new);
        mNewConfirmPasswordImage = view.findViewById(R.id.modify_password_image_new_confirm);
        mPasswordEditText = view.findViewById(R.id.modify_password_edit_current);
        mNewPasswordEditText = view.findViewById(R.id.modify_password_edit_new);
        mNewConfirmPasswordEditText = view.findViewById(R.id.modify_password_edit_new_confirm);
        mErrorTipText = view.findViewById(R.id.modify_password_error_tip);
        mForgetPasswordText = view.findViewById(R.id.modify_password_forget);

        mTitleText.setText(mContext.getString(R.string.login_modify_psw));
        // Masking is set in code, so all three fields hide their characters whatever the layout
        // declares.
        mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mNewPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mNewConfirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * 设置点击，触摸等监听
     */
    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mSaveText.setOnClickListener(this);
        mForgetPasswordText.setOnClickListener(this);

        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the tip and this field's red state; because the tip is shared,
                // typing here also hides an error raised by another field.
                updateErrorTipView("");
                setPasswordEditStatus(false);
            }
        });

        mNewPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both new-password fields are reset together because a mismatch marks both red;
                // clearing only one would leave the other red.
                updateErrorTipView("");
                setNewPasswordEditStatus(false);
                setNewConfirmPasswordEditStatus(false);
            }
        });

        mNewConfirmPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same reset as for the new-password field, for the same mismatch reason.
                updateErrorTipView("");
                setNewPasswordEditStatus(false);
                setNewConfirmPasswordEditStatus(false);
            }
        });

        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setPasswordEditStatus(false);
                } else {
                    // Leaving the field checks the trimmed length; for example "  abc12 " trims to
                    // "abc12", which has 5 characters, so the field turns red and the length tip
                    // shows. Gaining focus only resets the field's look, and the tip stays until
                    // the text changes.
                    boolean isError = mPasswordEditText.getText().toString().trim().length() < 6;
                    setPasswordEditStatus(isError);
                    if (isError) {
                        updateErrorTipView(mContext.getString(R.string.login_psw_length));
                    }
                }
            }
        });

        mNewPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setNewPasswordEditStatus(false);
                } else {
                    // Same six-character trimmed rule as the current-password field, applied to
                    // the new password.
                    boolean isError = mNewPasswordEditText.getText().toString().trim().length() < 6;
                    setNewPasswordEditStatus(isError);
                    if (isError) {
                        updateErrorTipView(mContext.getString(R.string.login_psw_length));
                    }
                }
            }
        });

        mNewConfirmPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setNewConfirmPasswordEditStatus(false);
                } else {
                    // Same rule again, for the repeated new password.
                    boolean isError = mNewConfirmPasswordEditText.getText().toString().trim().length() < 6;
                    setNewConfirmPasswordEditStatus(isError);
                    if (isError) {
                        updateErrorTipView(mContext.getString(R.string.login_psw_length));
                    }
                }
            }
        });
    }

    /**
     * 设置当前密码输入框状态
     */
    private void setPasswordEditStatus(boolean isError) {
        // An error shows a red icon and the error background. Otherwise the icon is blue or grey
        // depending on whether the field has focus when this runs, and the normal selector
        // background is restored.
        if (isError) {
            mPasswordImage.setImageResource(R.drawable.ic_pass_red);
            mPasswordEditText.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else {
            if (mPasswordEditText.hasFocus()) {
                mPasswordImage.setImageResource(R.drawable.ic_pass_blue);
            } else {
                mPasswordImage.setImageResource(R.drawable.ic_pass_grey);
            }
            mPasswordEditText.setBackground(mContext.getResources().getDrawable(R.drawable.selector_edit_text));
        }
    }

    /**
     * 设置新密码输入框状态
     */
    private void setNewPasswordEditStatus(boolean isError) {
        // Mirrors setPasswordEditStatus for the new-password field; keep the three helpers in step
        // when changing drawables.
        if (isError) {
            mNewPasswordImage.setImageResource(R.drawable.ic_pass_red);
            mNewPasswordEditText.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else {
            if (mNewPasswordEditText.hasFocus()) {
                mNewPasswordImage.setImageResource(R.drawable.ic_pass_blue);
            } else {
                mNewPasswordImage.setImageResource(R.drawable.ic_pass_grey);
            }
            mNewPasswordEditText.setBackground(mContext.getResources().getDrawable(R.drawable.selector_edit_text));
        }
    }

    /**
     * 设置新密码确认输入框状态
     */
    private void setNewConfirmPasswordEditStatus(boolean isError) {
        // Mirrors the other two status helpers for the confirmation field.
        if (isError) {
            mNewConfirmPasswordImage.setImageResource(R.drawable.ic_pass_red);
            mNewConfirmPasswordEditText.setBackground(mContext.getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else {
            if (mNewConfirmPasswordEditText.hasFocus()) {
                mNewConfirmPasswordImage.setImageResource(R.drawable.ic_pass_blue);
            } else {
                mNewConfirmPasswordImage.setImageResource(R.drawable.ic_pass_grey);
            }
            mNewConfirmPasswordEditText.setBackground(mContext.getResources().getDrawable(R.drawable.selector_edit_text));
        }
    }

    /**
     * 更新提示信息View
     */
    private void updateErrorTipView(String tip) {
        // An empty or null tip hides the view; setText still runs, so the hidden view holds the
        // empty text.
        if (TextUtils.isEmpty(tip)) {
            mErrorTipText.setVisibility(View.GONE);
        } else {
            mErrorTipText.setVisibility(View.VISIBLE);
        }
        mErrorTipText.setText(tip);
    }

    /**
     * 保存修改密码
     */
    private void SaveModifyPassword() {
        // The checks run in order and the first failure returns. For example, with current "abc"
        // and new "x", only the current field turns red.
        if (mPasswordEditText.getText().toString().trim().length() < 6) {
            setPasswordEditStatus(true);
            updateErrorTipView(mContext.getString(R.string.login_psw_length));
            return;
        }

        if (mNewPasswordEditText.getText().toString().trim().length() < 6) {
            setNewPasswordEditStatus(true);
            updateErrorTipView(mContext.getString(R.string.login_psw_length));
            return;
        }

        if (mNewConfirmPasswordEditText.getText().toString().trim().length() < 6) {
            setNewConfirmPasswordEditStatus(true);
            updateErrorTipView(mContext.getString(R.string.login_psw_length));
            return;
        }

        // The comparison uses trimmed text, so "abcdef " and "abcdef" count as equal.
        if (!TextUtils.equals(mNewPasswordEditText.getText().toString().trim(), mNewConfirmPasswordEditText.getText().toString().trim())) {
            setNewPasswordEditStatus(true);
            setNewConfirmPasswordEditStatus(true);
            updateErrorTipView(mContext.getString(R.string.login_new_psw_error));
            return;
        }

        // The current password is added first, then the confirmation, which matches the new
        // password after the check above. The reply to command 2005 is handled in NetMessage.
        ArrayList<String> list = NativeCallerImpl.getInstance().getListParams();
        list.add(mPasswordEditText.getText().toString().trim());
        list.add(mNewConfirmPasswordEditText.getText().toString().trim());

        NativeCallerImpl.getInstance().invokeNative(getActivity(), 2005, list);
    }

}
