/*
 * Checks the form in a fixed order and reports only the first failure: empty account, malformed
 * e-mail, password under six characters, mismatched confirmation, and then no network. The first
 * four failures go to the error line and the last to a toast. A valid form sends command 2007 with
 * the account, type 2, the factory id and the language type. NetMessage calls the base handler and
 * then reads the result from mResponse. On the UI thread it either moves on to the verification
 * screen or shows the error that matches the code.
 */
package com.quadanex.cleanrobot.ui.login;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.CheckUtil;
import com.quadanex.cleanrobot.utils.LanguageUtil;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.UrlInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Registration: e-mail and password; it asks for the verification code (2007, type 2) and hands
 * on to ActivityVerification, which registers with the code.
 */
public class ActivityRegister extends BaseActivity {
    private EditText mAccountEditText;
    private EditText mPasswordEditText;
    private EditText mConfirmEditText;
    private TextView mErrorTipTextView;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_register);
        setTitleName(getString(R.string.register_title));
        mAccountEditText = findViewById(R.id.register_account_edit);
        mPasswordEditText = findViewById(R.id.register_password_edit);
        mConfirmEditText = findViewById(R.id.register_confirm_edit);
        mErrorTipTextView = findViewById(R.id.register_error_tip_text);
    }

    @Override
    protected void setListeners() {
        findViewById(R.id.register_next_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.register_next_button) {
            return;
        }
        // The account is trimmed but the password is not, so spaces count toward the password
        // length and must also match the confirmation.
        String account = mAccountEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString();
        if (TextUtils.isEmpty(account)) {
            mErrorTipTextView.setText(R.string.login_account_not_null);
        } else if (!CheckUtil.isEmail(account) || !CheckUtil.isCorrectEmail(account)) {
            mErrorTipTextView.setText(R.string.login_invalid_email);
        } else if (password.length() < 6) {
            mErrorTipTextView.setText(R.string.login_psw_length);
        } else if (!password.equals(mConfirmEditText.getText().toString())) {
            mErrorTipTextView.setText(R.string.login_password_inconsistency);
        } else if (!NativeCaller.NetConnctStatus()) {
            RobotToast.getInsance().show(getString(R.string.please_check_net));
        } else {
            // Clears any earlier error, and the line stays empty until the reply arrives.
            mErrorTipTextView.setText("");
            List<String> params = new ArrayList<>();
            params.add(account);
            params.add("2");
            params.add(UrlInfo.factoryID);
            // The language type goes as decimal text, so French (5) is sent as "5".
            params.add(LanguageUtil.getLanguageType() + "");
            // This also arms the 15-second timeout. If no reply clears it in time,
            // NativeCallerImpl passes BridgeService.onMessage a 2007 reply with result 1.
            NativeCallerImpl.getInstance().invokeNative(this, 2007, params);
        }
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);
        // Replies to other commands are ignored here, and so are replies that leave mResponse
        // null.
        if (rs_cmd != 2007 || mResponse == null) {
            return;
        }
        // The result is read before posting, so the runnable uses this reply's value rather than
        // whatever mResponse holds later.
        final int result = mResponse.getResult();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == 0) {
                    // The fields are read again on the UI thread, with the account trimmed the
                    // same way as when the code was requested.
                    ActivityVerification.startRegister(ActivityRegister.this,
                            mAccountEditText.getText().toString().trim(), mPasswordEditText.getText().toString());
                    finish();
                } else if (result == 10004) {
                    mErrorTipTextView.setText(R.string.login_user_already_exists);
                } else if (result == 10017) {
                    mErrorTipTextView.setText(R.string.login_send_code_one_minute);
                } else {
                    // Every other code, including 1, shows the generic invalid-request message.
                    mErrorTipTextView.setText(R.string.login_invalid_request_parameter);
                }
            }
        });
    }
}
