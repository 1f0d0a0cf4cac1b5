/*
 * Handles the verification code step for both registration and password recovery. startRegister
 * and startReset build the launching Intent with the page type, the account and, for registration
 * only, the password; initViews reads these back. A single EditText collects the code, and six
 * TextViews mirror its progress through setCodeEditStatus. On the register page, reaching six
 * characters sends command 2011. getSmsCode checks that the account is an email address and
 * requests a code with command 2007. Replies arrive in NetJsonMessage, where a nonzero result
 * disables the boxes and shows a tip, and a successful 2011 reply shows a toast and closes the
 * page.
 */
package com.quadanex.cleanrobot.ui.login;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import java.util.Timer;
import java.util.TimerTask;

/**
 * Code entry for registration or password recovery. mCodeEditText holds the typed code, and the
 * six mCodeBoxes show the state of each digit.
 */
public class ActivityVerification extends BaseActivity {
    /**
     * Also the default when the Intent carries no type extra.
     */
    public static final int TYPE_REGISTER = 0;//注册
    /**
     * Any type other than TYPE_REGISTER gets the recovery title in initViews.
     */
    private static final int TYPE_FORGET_PSW = 1;//忘记密码
    private static final String ARG_TYPE = "type";
    private static final String ARG_ACCOUNT = "account";
    private static final String ARG_PSW = "psw";
    private TextView mAccountText,mErrorTipText,mGetText;
    private View login_help_image;
    private int pageType;
    private String account;
    private String psw;
    /**
     * The last code text read from the field. It starts empty so that length checks give 0 before
     * any input, and it is refreshed on focus change, on click and on every text change.
     */
    private String code = "";
    /**
     * Seconds left before the get-code link is enabled again.
     */
    private int mCount = 60;
    /**
     * countdown schedules its task on this timer, and onDestroy cancels it.
     */
    private Timer mTimer;
    private TimerTask mTask;
    private InputMethodManager mInputMethodManager;
    private EditText mCodeEditText;
    private TextView []mCodeBoxes;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_verification);
        pageType = getIntent().getIntExtra(ARG_TYPE, TYPE_REGISTER);
        if (pageType == TYPE_REGISTER) {
            setTitleName(getString(R.string.register_verification_code));
        } else {
            setTitleName(getString(R.string.login_verification_code));
        }
        mAccountText = findView(R.id.verification_account);
        mCodeEditText = findView(R.id.verification_code_edit);
        mErrorTipText = findView(R.id.verification_error_tip);
        mGetText = findView(R.id.verification_get_code);
        login_help_image = findView(R.id.login_help_image);
        mCodeBoxes = new TextView[6];
        mCodeBoxes[0] = findView(R.id.verification_code_1);
        mCodeBoxes[1] = findView(R.id.verification_code_2);
        mCodeBoxes[2] = findView(R.id.verification_code_3);
        mCodeBoxes[3] = findView(R.id.verification_code_4);
        mCodeBoxes[4] = findView(R.id.verification_code_5);
        mCodeBoxes[5] = findView(R.id.verification_code_6);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks the input method to show the keyboard for the code field straight away.
        mInputMethodManager.showSoftInput(mCodeEditText, InputMethodManager.SHOW_FORCED);
        Intent intent = getIntent();
        account = intent.getStringExtra(ARG_ACCOUNT);
        mAccountText.setText(account);
        // psw is read only for registration. On the recovery page it stays null and is never sent.
        if(pageType == TYPE_REGISTER) {
            psw = intent.getStringExtra(ARG_PSW);
        }
    }

    @Override
    protected void setListeners() {
        login_help_image.setOnClickListener(this);
        mGetText.setOnClickListener(this);
        mCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                code = mCodeEditText.getText().toString();
                // On gaining focus, the box at the current length is selected. With 3 characters
                // typed, index 3, the fourth box and the next one to fill, is highlighted. On
                // losing focus, -1 is passed, so no box is selected.
                setCodeEditStatus(true, hasFocus?code.length():-1);
                if (hasFocus) {
                    mCodeEditText.setSelection(code.length());
                }
            }
        });
        mCodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click re-syncs the boxes and moves the cursor to the end, in case the user
                // tapped into the middle of the code.
                code = mCodeEditText.getText().toString();
                setCodeEditStatus(true, code.length());
                mCodeEditText.setSelection(code.length());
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
                // Every change clears the tip. At exactly six characters the register page sends
                // the code, and the box highlighting is not updated. Below six, the box at the
                // current length is selected. On the recovery page, six characters trigger no
                // request here.
                code = s.toString();
                updateErrorTipView("");
                if (s.length() == 6) {
                    if (pageType == TYPE_REGISTER) {
                        register(account, psw, code);
                    }
                }else{
                    setCodeEditStatus(true, code.length());
                }
            }
        });
    }

    /**
     * Starts the page in register mode and carries the password that register sends later.
     */
    public static void startRegister(Context context, String account, String psw) {
        Intent intent = new Intent(context, ActivityVerification.class);
        intent.putExtra(ARG_TYPE, TYPE_REGISTER);
        intent.putExtra(ARG_ACCOUNT, account);
        intent.putExtra(ARG_PSW, psw);
        context.startActivity(intent);
    }

    /**
     * Starts the page in recovery mode, with no password extra.
     */
    public static void startReset(Context context, String account) {
        Intent intent = new Intent(context, ActivityVerification.class);
        intent.putExtra(ARG_TYPE, TYPE_FORGET_PSW);
        intent.putExtra(ARG_ACCOUNT, account);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_help_image:
                startActivity(new Intent(mContext, ActivityHelp.class));
                break;
            case R.id.verification_get_code:
                getSmsCode();
                break;
        }
    }

    @Override
    public void NetJsonMessage(int rs_cmd, String json) {
        // The super call runs first, and mResponse is read right after it. A null response means
        // nothing to handle.
        super.NetJsonMessage(rs_cmd, json);
        if (null == mResponse) return;
        // Any nonzero result goes to showErrorMessage whatever rs_cmd is, and then returns.
        if (mResponse.getResult() != 0) {
            showErrorMessage();
            return;
        }
        switch (rs_cmd) {
            case 2003:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                break;
            // 2011: register request
            case 2011:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After a successful registration, shows a toast and closes this page.
                        RobotToast.getInsance().show(getString(R.string.login_register_success));
                        finish();
                    }
                });
                break;
        }
    }

    /**
     * Disables the get-code link and shows the label with "(60)". Starting one second later, a
     * task runs every second and posts a decrement to mHandler. After 59 ticks the label reads
     * "(1)". The 60th tick reaches 0, cancels only this task, resets the count to 60 and restores
     * the plain, enabled label.
     */
    private void countdown() {
        mCount = 60;
        mGetText.setEnabled(false);
        mGetText.setText(getString(R.string.login_get_code)+"(" + mCount +")");
        mTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCount--;
                        if (mCount == 0) {
                            mTask.cancel();
                            mCount = 60;
                            mGetText.setEnabled(true);
                            mGetText.setText(R.string.login_get_code);
                        } else {
                            mGetText.setText(getString(R.string.login_get_code)+"(" + mCount +")");
                        }
                    }
                });
            }
        };
        mTimer.scheduleAtFixedRate(mTask, 1000, 1000);
    }

    private void showErrorMessage() {
        // The result is read here, before the runnable is posted, so the runnable shows the tip
        // for this reply.
        final int result = mResponse.getResult();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Disables all six boxes to mark the code as rejected. A result code missing from
                // the switch leaves whatever tip is already shown.
                setCodeEditStatus(false, code.length());
                switch (result) {
                    case 10004:
                        updateErrorTipView(getString(R.string.login_user_already_exists));
                        break;
                    case 13002:
                        updateErrorTipView(getString(R.string.login_invalid_request_parameter));
                        break;
                    case 10017:
                        updateErrorTipView(getString(R.string.login_send_code_one_minute));
                        break;
                    case 10011:
                        updateErrorTipView(getString(R.string.login_error_code_input_again));
                        break;
                    case 10012:
                        updateErrorTipView(getString(R.string.login_error_code_not_exist));
                        break;
                }
            }
        });
    }

    private void getSmsCode() {
        // The account is read from the displayed label. An empty value or one that fails
        // CheckUtil.isCorrectEmail shows a tip and sends nothing. A valid one requests a code with
        // type 2.
        String account = mAccountText.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            updateErrorTipView(getString(R.string.login_account_not_null));
        } else if (CheckUtil.isCorrectEmail(account)) {
            getAuthCode(2, account);
        } else {
            updateErrorTipView(getString(R.string.login_input_correct_email));
        }
    }

    private void register(String account, String psw, String code) {
        // Parameters are appended in this order: account, password, code, factory ID, and the
        // language type as a decimal string.
        ArrayList<String> listParams = NativeCallerImpl.getInstance().getListParams();
        listParams.add(account);
        listParams.add(psw);
        listParams.add(code);
        listParams.add(UrlInfo.factoryID);
        listParams.add(""+ LanguageUtil.getLanguageType());
        NativeCallerImpl.getInstance().invokeNative(this, 2011, listParams);
    }

    private void getAuthCode(int type, String account) {
        // Without a network connection, a toast is shown and no request is made. The tip is
        // cleared only after the request has been handed to invokeNative.
        if (NativeCaller.NetConnctStatus()) {
            List<String> params = new ArrayList<>();
            params.add(account);
            params.add(""+type);
            params.add(UrlInfo.factoryID);
            params.add(""+LanguageUtil.getLanguageType());
            // 2007: request a verification code
            NativeCallerImpl.getInstance().invokeNative(this, 2007, params);
            updateErrorTipView("");
        } else {
            RobotToast.getInsance().show(getString(R.string.please_check_net));
        }
    }

    /**
     * With correct false, all six boxes are disabled and their selection is left unchanged. With
     * correct true, they are enabled and only the box at selectedIndex is selected. Values outside
     * 0..5, such as -1 or 6, select none.
     */
    private void setCodeEditStatus(boolean correct, int selectedIndex) {
        for (int i = 0; i < 6; i++) {
            mCodeBoxes[i].setEnabled(correct);
        }
        if (correct) {
            for (int i = 0; i < 6; i++) {
                mCodeBoxes[i].setSelected(i == selectedIndex);
            }
        }
    }

    /**
     * An empty string hides the tip with GONE, and any other text makes it visible. The text is
     * set in both cases.
     */
    private void updateErrorTipView(final String errorTip) {
        if (TextUtils.isEmpty(errorTip)) {
            mErrorTipText.setVisibility(View.GONE);
        } else {
            mErrorTipText.setVisibility(View.VISIBLE);
        }
        mErrorTipText.setText(errorTip);
    }

    @Override
    protected void onDestroy() {
        // Timer.cancel discards any scheduled task, so no countdown ticks are posted after the
        // page is destroyed. The field is set to null afterwards, so a second destroy call skips
        // this block.
        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

}
