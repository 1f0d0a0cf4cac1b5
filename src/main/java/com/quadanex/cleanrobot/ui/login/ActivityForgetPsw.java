/*
 * Collects an email account and a verification code for password recovery, requests the code with
 * native command 2007, and passes both values to ActivityReset. initViews binds the views, builds
 * a countdown on the get-code text and prefills the account from the "mobile" intent extra.
 * setListeners wires text watchers and focus listeners that recolour each field and enable the
 * Next button only when both inputs pass their checks. Native replies arrive in NetJsonMessage,
 * where a nonzero result is handled on the UI thread. onDestroy cancels and drops the countdown.
 */
package com.quadanex.cleanrobot.ui.login;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrorix.v1.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.CheckUtil;
import com.quadanex.cleanrobot.utils.LanguageUtil;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.TimeCountUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 忘记密码
 *
 */
public class ActivityForgetPsw extends BaseActivity {
    private static final String TAG = "ActivityForgetPsw";
    private Button mNextButton;
    private TextView mGetCodeTextView;
    /**
     * Created once in initViews and cancelled and cleared in onDestroy.
     */
    private TimeCountUtil mTimeCount;
    private EditText mAccountEditText, mCodeEditText;
    private ImageView mAccountImage, mCodeImage;
    private TextView mErrorTipTextView;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_forget_psw);
        setTitleName(getString(R.string.login_recover_password));

        mAccountEditText = findView(R.id.forget_password_account_edit);
        mCodeEditText = findView(R.id.forget_password_code_edit);
        mAccountImage = findView(R.id.forget_password_account_image);
        mCodeImage = findView(R.id.forget_password_code_image);
        mGetCodeTextView = findView(R.id.forget_password_get_code);
        mNextButton = findView(R.id.forget_psw_button);
        mErrorTipTextView = findView(R.id.forget_psw_error_tip);

        // Counts down 1000*60*5 = 300000 ms, about five minutes, in 1000 ms ticks on the get-code
        // text.
        if (mTimeCount == null) {
            mTimeCount = new TimeCountUtil(mGetCodeTextView, 1000 * 60 * 5, 1000);
        }

        Intent intent = getIntent();
        // Without an intent, the account field keeps whatever it already had.
        if (intent == null) return;
        String mobile = intent.getStringExtra("mobile");
        // A non-empty extra is shown with the caret at its end. An empty or missing extra clears
        // the field.
        if (!TextUtils.isEmpty(mobile)) {
            mAccountEditText.setText(mobile);
            mAccountEditText.setSelection(mobile.length());
        } else {
            mAccountEditText.setText("");
        }
    }

    @Override
    protected void setListeners() {
        mGetCodeTextView.setOnClickListener(this);
        mNextButton.setOnClickListener(this);

        mAccountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the error tip and the red state, then rechecks whether Next can
                // be enabled.
                updateErrorTipView("");
                setAccountEditStatus(false);
                updateButtonView();
            }
        });

        mCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateErrorTipView("");
                setCodeEditStatus(false);
                updateButtonView();
            }
        });

        mAccountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFoucs) {
                // Validation runs only when focus leaves the field. Gaining focus resets the field
                // to its normal look.
                if (hasFoucs) {
                    setAccountEditStatus(false);
                } else {
                    String accountStr = mAccountEditText.getText().toString().trim();
                    // The account must pass both isEmail and isCorrectEmail. updateButtonView
                    // applies the same test before enabling Next.
                    boolean isCorrect = CheckUtil.isEmail(accountStr) && CheckUtil.isCorrectEmail(accountStr);
                    setAccountEditStatus(!isCorrect);
                    if (!isCorrect) {
                        updateErrorTipView(getString(R.string.login_invalid_email));
                    }
                }
            }
        });

        mCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFoucs) {
                if (hasFoucs) {
                    setCodeEditStatus(false);
                } else {
                    String codeStr = mCodeEditText.getText().toString().trim();
                    // A trimmed code is valid at six or more characters, so "12345" fails and
                    // "123456" passes.
                    boolean isCorrect = !TextUtils.isEmpty(codeStr) && codeStr.length() >= 6;
                    setCodeEditStatus(!isCorrect);
                    if (!isCorrect) {
                        updateErrorTipView(getString(R.string.login_code_length));
                    }
                }
            }
        });
    }

    /**
     * true shows the red mail icon and the error background. false picks the blue icon when
     * focused and the grey icon otherwise, and restores the normal selector background.
     */
    private void setAccountEditStatus(boolean isErr) {
        if (isErr) {
            mAccountImage.setImageResource(R.drawable.ic_mail_red);
            mAccountEditText.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else {
            if (mAccountEditText.hasFocus()) {
                mAccountImage.setImageResource(R.drawable.ic_mail_blue);
            } else {
                mAccountImage.setImageResource(R.drawable.ic_mail_grey);
            }
            mAccountEditText.setBackground(getResources().getDrawable(R.drawable.selector_edit_text));
        }
    }

    /**
     * Same pattern as setAccountEditStatus, using the code field's icons.
     */
    private void setCodeEditStatus(boolean isErr) {
        if (isErr) {
            mCodeImage.setImageResource(R.drawable.ic_sec_red);
            mCodeEditText.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_error));
        } else {
            if (mCodeEditText.hasFocus()) {
                mCodeImage.setImageResource(R.drawable.ic_sec_blue);
            } else {
                mCodeImage.setImageResource(R.drawable.ic_sec_grey);
            }
            mCodeEditText.setBackground(getResources().getDrawable(R.drawable.selector_edit_text));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_password_get_code:
                getSmsCode();
                break;
            case R.id.forget_psw_button:
                goToNext();
                break;
            default:
                break;
        }
    }

    @Override
    public void NetJsonMessage(int rs_cmd, String json) {
        super.NetJsonMessage(rs_cmd, json);
        // A null mResponse means no parsed result, so the reply is ignored.
        if (mResponse == null) return;

        // Every nonzero result goes to showErrorMessage, whichever command it answers.
        if (mResponse.getResult() != 0) {
            showErrorMessage();
        }
    }

    private void showErrorMessage() {
        // The views are changed inside a Runnable posted to the UI thread. The result is taken
        // when it is posted, so a later reply cannot change it.
        final int result = mResponse.getResult();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only result 10017 changes the views: it marks the code field red and shows the
                // one-minute tip. Other nonzero results change nothing here.
                if (result == 10017) {
                    setCodeEditStatus(true);
                    updateErrorTipView(getString(R.string.login_send_code_one_minute));
                }
            }
        });
    }

    private void goToNext() {
        // The inputs are not checked again here. The method relies on updateButtonView having
        // enabled the button only after both fields passed.
        String accountStr = mAccountEditText.getText().toString().trim();
        String codeStr = mCodeEditText.getText().toString().trim();

        // ActivityReset receives the account as "number" and the code as "code".
        Intent intent = new Intent(this, ActivityReset.class);
        intent.putExtra("number", accountStr);
        intent.putExtra("code", codeStr);
        startActivity(intent);
    }

    private void getSmsCode() {
        String accountStr = mAccountEditText.getText().toString().trim();
        // An empty account is flagged at once. Otherwise only isCorrectEmail is checked before the
        // request, not isEmail.
        if (TextUtils.isEmpty(accountStr)) {
            setAccountEditStatus(true);
            updateErrorTipView(getString(R.string.login_account_not_null));
        } else {
            if (CheckUtil.isCorrectEmail(accountStr)) {
                getAuthCode(6, accountStr);
            } else {
                setAccountEditStatus(true);
                updateErrorTipView(getString(R.string.login_input_correct_email));
            }
        }
    }

    private void getAuthCode(int type, String account) {
        // The request goes out only when the network status check passes. Otherwise a toast is
        // shown and the countdown does not start.
        if (NativeCaller.NetConnctStatus()) {
            // Parameter order is account, type, factory ID, then language type.
            List<String> params = new ArrayList<>();
            params.add(account);   //账号
            params.add(type + "");
            params.add(UrlInfo.factoryID);
            params.add(LanguageUtil.getLanguageType() + "");
            NativeCallerImpl.getInstance().invokeNative(this, 2007, params);
            // The countdown starts as soon as the request is sent, not when a reply arrives.
            mTimeCount.start();
            updateErrorTipView("");
        } else {
            RobotToast.getInsance().show(getString(R.string.please_check_net));
        }
    }

    private void updateButtonView() {
        // Disabled first, so every early return below leaves the button disabled.
        mNextButton.setEnabled(false);
        String accountStr = mAccountEditText.getText().toString().trim();
        boolean isAccountReady = CheckUtil.isEmail(accountStr) && CheckUtil.isCorrectEmail(accountStr);
        if (!isAccountReady) return;

        String codeStr = mCodeEditText.getText().toString().trim();
        if (TextUtils.isEmpty(codeStr) || codeStr.length() < 6) return;

        mNextButton.setEnabled(true);
    }

    private void updateErrorTipView(String text) {
        LogUtils.e(TAG, "updateErrorTipText : " + text);
        // An empty text hides the tip and any other text shows it. The text is set in both cases.
        if (TextUtils.isEmpty(text)) {
            mErrorTipTextView.setVisibility(View.GONE);
        } else {
            mErrorTipTextView.setVisibility(View.VISIBLE);
        }

        mErrorTipTextView.setText(text);
    }

    @Override
    protected void onDestroy() {
        // Cancelled so the countdown does not outlive the activity. The null check covers a
        // destroy that comes before initViews created it.
        if (mTimeCount != null) {
            mTimeCount.cancel();
            mTimeCount = null;
        }
        super.onDestroy();
    }
}
