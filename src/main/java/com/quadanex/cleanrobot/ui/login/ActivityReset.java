/*
 * Lets the user set a new password once a verification code has been obtained. The account number
 * and code arrive as Intent extras and are sent with the chosen password through NativeCallerImpl
 * as command 2006. Text watchers and focus listeners keep each field's icon, background, the error
 * tip and the reset button's enabled state in step with what is typed. Replies come back through
 * NetMessage after onResume registers this activity with BridgeService. A nonzero result becomes
 * an error tip, and a successful 2006 reply clears saved user data and returns to ActivityLogin.
 */
package com.quadanex.cleanrobot.ui.login;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrorix.v1.utils.LogUtils;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

import java.util.ArrayList;

public class ActivityReset extends BaseActivity {

    private static final String TAG = ActivityReset.class.getSimpleName();
    /**
     * Both fields start masked in initViews, which matches the initial true value of mIsHidden.
     */
    private EditText mPasswordEditText, mPasswordConfirmationEditText;
    private ImageView mPasswordImage, mPasswordConfirmationImage, mShowPasswordImage;
    private TextView mErrorTipTextView;
    private Button mResetButton;
    /**
     * The code from the launching Intent. It is added to the 2006 request exactly as received.
     */
    private String mCode;
    private String mNumber;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_reset_psw);
        setTitleName(getString(R.string.login_recover_password));
        mPasswordEditText = findView(R.id.reset_password_edit);
        mPasswordConfirmationEditText = findView(R.id.reset_password_confirmation_edit);
        mPasswordImage = findView(R.id.reset_password_image);
        mPasswordConfirmationImage = findView(R.id.reset_password_confirmation_image);
        mShowPasswordImage = findView(R.id.reset_password_image_eye);
        mErrorTipTextView = findView(R.id.reset_psw_error);
        mResetButton = findView(R.id.reset_password_completed_button);
        // getStringExtra returns null when an extra is absent, and that null is then placed in the
        // request list unchanged.
        mNumber = getIntent().getStringExtra("number");
        mCode = getIntent().getStringExtra("code");
        mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPasswordConfirmationEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    protected void setListeners() {
        // This activity is the click listener for both views, and onClick tells them apart by view
        // id.
        mShowPasswordImage.setOnClickListener(this);
        mResetButton.setOnClickListener(this);
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit clears the tip and the red state, so an error shown on focus loss lasts
                // only until the next keystroke. The button state is then recomputed from both
                // fields.
                updateErrorTipView("");
                // The field has focus while it is being typed in, so passing false here picks the
                // blue icon.
                setPasswordEditStatus(false);
                updateButtonView();
            }
        });
        mPasswordConfirmationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateErrorTipView("");
                setPasswordConfirmationEditStatus(false);
                updateButtonView();
            }
        });
        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    setPasswordEditStatus(false);
                } else {
                    // The length is checked after trimming. Leaving the field holding "  abc12 "
                    // gives "abc12", which has length 5, so the field turns red and the length tip
                    // appears.
                    boolean isTooShort = mPasswordEditText.getText().toString().trim().length() < 6;
                    setPasswordEditStatus(isTooShort);
                    // A long enough value resets the icon to grey but does not clear a tip that is
                    // already showing.
                    if (isTooShort) {
                        updateErrorTipView(getString(R.string.login_psw_length));
                    }
                }
            }
        });
        mPasswordConfirmationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    setPasswordConfirmationEditStatus(false);
                } else {
                    boolean isTooShort = mPasswordConfirmationEditText.getText().toString().trim().length() < 6;
                    setPasswordConfirmationEditStatus(isTooShort);
                    if (isTooShort) {
                        updateErrorTipView(getString(R.string.login_psw_length));
                    }
                }
            }
        });
    }

    /**
     * Passing true gives the red icon and the error background. Passing false gives the normal
     * selector background with a blue icon when the field is focused and a grey one otherwise. The
     * focus listener calls this from inside onFocusChange, where hasFocus() already reflects the
     * new focus state.
     */
    private void setPasswordEditStatus(boolean error) {
        if (error) {
            mPasswordImage.setImageResource(R.drawable.ic_pass_red);
            mPasswordEditText.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else {
            if (mPasswordEditText.hasFocus()) {
                mPasswordImage.setImageResource(R.drawable.ic_pass_blue);
            } else {
                mPasswordImage.setImageResource(R.drawable.ic_pass_grey);
            }
            mPasswordEditText.setBackground(getResources().getDrawable(R.drawable.selector_edit_text));
        }
    }

    /**
     * Does the same as setPasswordEditStatus, applied to the confirmation field and its icon.
     */
    private void setPasswordConfirmationEditStatus(boolean error) {
        if (error) {
            mPasswordConfirmationImage.setImageResource(R.drawable.ic_pass_red);
            mPasswordConfirmationEditText.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else {
            if (mPasswordConfirmationEditText.hasFocus()) {
                mPasswordConfirmationImage.setImageResource(R.drawable.ic_pass_blue);
            } else {
                mPasswordConfirmationImage.setImageResource(R.drawable.ic_pass_grey);
            }
            mPasswordConfirmationEditText.setBackground(getResources().getDrawable(R.drawable.selector_edit_text));
        }
    }

    /**
     * The button is disabled first and enabled only when both trimmed values have at least six
     * characters. For example, lengths 6 and 5 leave it disabled. Whether the two values match is
     * checked only later, in resetPassword.
     */
    private void updateButtonView() {
        mResetButton.setEnabled(false);
        String pw = mPasswordEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(pw) && pw.length() >= 6) {
            String pwConfirm = mPasswordConfirmationEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(pwConfirm) && pwConfirm.length() >= 6) {
                mResetButton.setEnabled(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity to receive BridgeService messages. Doing it in onResume repeats
        // the registration each time the screen returns to the front.
        BridgeService.setMessageCallbackInterface(this);
        // Puts the cursor after the last character of the password field.
        mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reset_password_completed_button:
                resetPassword();
                break;
            case R.id.reset_password_image_eye:
                setPasswordView();
                break;
        }
    }

    private void resetPassword() {
        String password = mPasswordEditText.getText().toString().trim();
        String passwordConfirmation = mPasswordConfirmationEditText.getText().toString().trim();
        // The trimmed values must be equal. A mismatch shows the inconsistency tip and returns
        // without sending anything.
        if (!TextUtils.equals(password, passwordConfirmation)) {
            updateErrorTipView(getString(R.string.login_password_inconsistency));
            return;
        }
        // Parameters are appended in this order: number, code, password, factory ID.
        ArrayList<String> listParams = NativeCallerImpl.getInstance().getListParams();
        listParams.add(mNumber);
        listParams.add(mCode);
        listParams.add(password);
        listParams.add(UrlInfo.factoryID);
        // Only the number is logged, not the password.
        LogUtils.i(TAG, "resetPassword mNumber : " + mNumber);
        // 2006: reset password request
        NativeCallerImpl.getInstance().invokeNative(this, 2006, listParams);
    }

    private boolean mIsHidden = true;

    /**
     * Switches between masked and plain text for both fields together and swaps the eye icon.
     * mIsHidden is read before the switch and flipped afterwards, so on the first tap both fields
     * become readable.
     */
    private void setPasswordView() {
        if (!mIsHidden) {
            mShowPasswordImage.setImageResource(R.drawable.ic_eye_grey);
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mPasswordConfirmationEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            mShowPasswordImage.setImageResource(R.drawable.ic_eyeno_grey);
            mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mPasswordConfirmationEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        // Moves the cursor back to the end of each field after the switch.
        mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
        mPasswordConfirmationEditText.setSelection(mPasswordConfirmationEditText.getText().toString().length());
        mIsHidden = !mIsHidden;
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        // The super call runs first, and mResponse, inherited from BaseActivity, is read right
        // after it. When it is null there is nothing to handle.
        super.NetMessage(rs_cmd, type, json, data, length);
        if (null == mResponse) return;
        // Every nonzero result takes this branch and returns, whatever rs_cmd is, so the success
        // handling below never sees a failure.
        if (mResponse.getResult() != 0) {
            LogUtils.i(TAG, "result != 0 mResponse.getErrstr() = " + mResponse.getErrstr());
            final int replyResult = mResponse.getResult();
            // The result is copied into a final local before posting, so the runnable works with
            // this reply's value.
            NativeCallerImpl.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The result is the one of this reply, taken when the runnable was posted.
                    switch (replyResult) {
                        // Known codes select a specific tip; for example 10010 shows the
                        // too-many-attempts message. Any code not listed hides the tip by passing
                        // an empty string.
                        case 10008:
                            updateErrorTipView(getResources().getString(R.string.login_user_not_exists));
                            break;
                        case 10010:
                            updateErrorTipView(getResources().getString(R.string.login_error_too_many_times));
                            break;
                        case 10011:
                            updateErrorTipView(getResources().getString(R.string.login_error_code_input_again));
                            break;
                        case 10012:
                            updateErrorTipView(getResources().getString(R.string.login_error_code_not_exist));
                            break;
                        default:
                            updateErrorTipView("");
                            break;
                    }
                }
            });
            return;
        }
        // Successful replies to any other command are ignored.
        if (rs_cmd == 2006) {
            // The toast, the preference change and the navigation run through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RobotToast.getInsance().show(getString(R.string.login_reset_psw_success));
                    // Removes the stored "user_info" preferences and resets the native user info
                    // to 0 and an empty string before the login screen opens.
                    SharedPreferenceUtil.clearShareCache(ActivityReset.this, "user_info");
                    NativeCaller.SetUserInfo(0, "");
                    Intent intent = new Intent(ActivityReset.this, ActivityLogin.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, an ActivityLogin already in the task is
                    // brought forward and the activities above it, this one included, are closed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * An empty string hides the tip with GONE, and any other text makes it visible. The text is
     * set in both cases. Every call is logged at error level, including the clearing ones.
     */
    private void updateErrorTipView(final String errorTip) {
        LogUtils.e(TAG, "updateErrorTipView : " + errorTip);
        if (TextUtils.isEmpty(errorTip)) {
            mErrorTipTextView.setVisibility(View.GONE);
        } else {
            mErrorTipTextView.setVisibility(View.VISIBLE);
        }
        mErrorTipTextView.setText(errorTip);
    }
}
