/*
 * Runs the login screen. It restores the last account and, when the remember flag is set, a
 * password decrypted from preferences. It checks the email and password length on each edit and on
 * focus changes, and enables the login button only when both pass. Login sends the account, the
 * optional password and the factory ID to the native layer as command 2001. Replies come back
 * through NetMessage: on success it stores the user, keeps or clears the encrypted password,
 * passes uid and session to native code and syncs devices; on failure it highlights fields. A
 * server picker stores a host, wipes user and device caches and relaunches this page.
 */
package com.quadanex.cleanrobot.ui.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorrorix.v1.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Response;
import com.quadanex.cleanrobot.bean.UserStore;
import com.quadanex.cleanrobot.dialog.RobotDialog;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.CheckUtil;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.utils.SerializUtil;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.TimeCountUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Login page
 */
public class ActivityLogin extends BaseActivity {

    private static final String TAG = "ActivityLogin";
    /**
     * Preference store holding the last account ("mobile"), the remember flag, the encrypted
     * password and the chosen "serverUrl".
     */
    private static final String CONFIG = "appConfigue";
    /**
     * Preference store for the logged-in user: its JSON under "user" and the "uid" that saveUser
     * compares against.
     */
    private static final String USER_TABLE = "user_info";
    /**
     * Alias of the AES key inside the Android Keystore; the ciphertext itself is kept in CONFIG
     * under the separate literal key "user_password".
     */
    private static final String PASSWORD_KEY = "user_password";
    private RelativeLayout mPswEdtLayout;
    private ImageView mHelpImage;
    private TextView mRegisterText;
    private TextView mReadProtocolText;
    private TextView mForgetPswText;
    private Button mLoginButton;
    private ImageView mLogoImage, mPasswordEyeImage, mAccountImage, mPasswordImage;
    private CheckBox mAgreeCheckBox, mRememberPasswordCheckBox;
    private EditText mAccountEditText, mPasswordEditText;
    private TextView mErrorTipText;
    /**
     * Cancelled and released in onDestroy when set.
     */
    private TimeCountUtil mTimeCount;

    /**
     * True while the password is masked; updatePasswordView flips it after each switch so the eye
     * icon and the text stay in step.
     */
    private boolean mIsHidden = true;
    /**
     * Built lazily and set back to null on dismiss, so the next showing rebuilds the list with the
     * currently stored server checked.
     */
    private AlertDialog mSelectServerDialog;

    /**
     * Initialize the content of page
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.activity_login);
        mLogoImage = findView(R.id.login_iv_logo);
        mHelpImage = findView(R.id.login_help_image);
        mAccountEditText = findView(R.id.login_account_edit);
        mPasswordEditText = findView(R.id.login_password_edit);
        mAccountImage = findView(R.id.login_account_image);
        mPasswordImage = findView(R.id.login_password_image);
        mPswEdtLayout = findView(R.id.login_password_layout);
        mRegisterText = findView(R.id.login_tv_register);
        mForgetPswText = findView(R.id.login_forget_psw);
        mReadProtocolText = findView(R.id.login_read_protocol);
        mErrorTipText = findView(R.id.login_error_tip);
        mPasswordEyeImage = findView(R.id.login_password_image_eye);
        mRememberPasswordCheckBox = findView(R.id.login_user_agreement_check_box);
        mLoginButton = findView(R.id.login_login_btn);
        mAgreeCheckBox = findView(R.id.cb_login_read_agreement);

        // Prefills the account from the last login attempt; login() saves it before sending, so it
        // survives a failed login too.
        String account = SharedPreferenceUtil.getFromCache(this, CONFIG, "mobile");
        if (!TextUtils.isEmpty(account)) {
            mAccountEditText.setText(account);
            // Puts the cursor after the restored text rather than at the start.
            mAccountEditText.setSelection(account.length());
        }
        mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        clickOnPrivate();

        boolean remberPwd = SharedPreferenceUtil.getFromCache(this, CONFIG, "user_rember_password", false);
        // decryptPassword returns "" for an empty, unreadable or undecryptable value and below API
        // 23, so psw is never null here.
        String psw = decryptPassword(SharedPreferenceUtil.getFromCache(this, CONFIG, "user_password"));
        Log.i(TAG, "onCreate: account: " + account + " , " + remberPwd);
        if (remberPwd) {
            mRememberPasswordCheckBox.setChecked(true);
            if (!TextUtils.isEmpty(psw)) {
                mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mPasswordEditText.setText(psw);
                mPasswordEditText.setSelection(psw.length());
                // Re-evaluates the login button now that both fields may hold restored values.
                updateButtonView();
            }

        }

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // A missing extra reads as 0, so the dialog only appears when the caller explicitly passes
        // 1.
        int isDelete = intent.getIntExtra("UserDeleteAccount", 0);
        if (isDelete == 1) {
            showAccountDeletedDialog();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles intents delivered to an already running instance, applying the same
        // account-deleted check as initViews.
        super.onNewIntent(intent);
        LogUtils.i(TAG, "onNewIntent");
        if (intent == null) {
            return;
        }
        int isDelete = intent.getIntExtra("UserDeleteAccount", 0);
        if (isDelete == 1) {
            showAccountDeletedDialog();
        }
    }

    /**
     * Binding control listener
     */
    @Override
    protected void setListeners() {
        mHelpImage.setOnClickListener(this);
        mRegisterText.setOnClickListener(this);
        mForgetPswText.setOnClickListener(this);
        mPasswordEyeImage.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);
        //Listen to the remember password check box
        mRememberPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is written on every toggle; NetMessage writes it again after a
                // successful login and uses it to decide whether the password is stored.
                SharedPreferenceUtil.saveToCache(ActivityLogin.this, CONFIG, "user_rember_password", isChecked);
            }
        });

        //Monitoring account, password input box changes
        mAccountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the error tip and the red field state before the button is
                // re-evaluated, so a stale server error never outlives a change.
                updateErrorTipView("");
                setAccountEditStatus(false);
                updateButtonView();
            }
        });

        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateErrorTipView("");
                setPasswordEditStatus(false);
                updateButtonView();
            }
        });

        //Monitor account input box focus switching
        mAccountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus only resets the field to its normal look; validation happens when
                // focus leaves, so the user is not flagged mid-typing.
                if (hasFocus) {
                    setAccountEditStatus(false);
                } else {
                    String account = mAccountEditText.getText().toString().trim();
                    // Both CheckUtil checks must pass, the same rule updateButtonView uses to
                    // enable login.
                    boolean accountMatch = CheckUtil.isEmail(account) && CheckUtil.isCorrectEmail(account);
                    setAccountEditStatus(!accountMatch);
                    if (!accountMatch) {
                        updateErrorTipView(getString(R.string.login_invalid_email));
                    }
                }
            }
        });

        //Listen to the password input box focus switching
        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setPasswordEditStatus(false);
                } else {
                    String pwd = mPasswordEditText.getText().toString().trim();
                    // The trimmed password must have at least 6 characters, matching the length >
                    // 5 test in checkPasswordText.
                    boolean isTooShort = pwd.length() < 6;
                    setPasswordEditStatus(isTooShort);
                    if (isTooShort) {
                        updateErrorTipView(getString(R.string.login_psw_length));
                    }
                }
            }
        });
    }


    /**
     * Error shows the red icon and error background; otherwise the icon is blue while focused and
     * grey when not, on the normal selector background. Used by the watcher, the focus listener
     * and showErrorMessage.
     */
    private void setAccountEditStatus(boolean isError) {
        if (isError) {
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


    private void setPasswordEditStatus(boolean isError) {
        if (isError) {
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_help_image:
                Intent faqIntent = new Intent(mContext, ActivityHelp.class);
                startActivity(faqIntent);
                break;
            case R.id.login_password_image_eye:
                updatePasswordView();
                break;
            case R.id.login_tv_register:
                Intent intent = new Intent(this, ActivityRegister.class);
                startActivity(intent);
                break;
            case R.id.login_forget_psw:
                Intent forgetPswIntent = new Intent(this, ActivityForgetPsw.class);
                // The trimmed account is passed as the "mobile" extra only when non-empty, so the
                // next page can prefill it.
                String account = mAccountEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(account)) {
                    forgetPswIntent.putExtra("mobile", account);
                }
                startActivity(forgetPswIntent);
                break;
            case R.id.login_login_btn:
                login();
                break;
            case R.id.login_read_protocol:
                startActivity(new Intent(ActivityLogin.this, ActivityProtocol.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void NetMessage(int rs_cmd, int type, String json, byte[] data, int length) {
        super.NetMessage(rs_cmd, type, json, data, length);
        if (mResponse == null) {
            LogUtils.e(TAG, "mResponse is null!");
            return;
        }
        switch (rs_cmd) {
            case 2001:
            case 2002:
                // Any nonzero result is shown through showErrorMessage and stops here, so no
                // credentials are saved for a failed login.
                if (mResponse.getResult() != 0) {
                    LogUtils.e(TAG, "mResponse.Result = " + mResponse.getResult() + ", mResponse.getErrstr() = " + mResponse.getErrstr());
                    showErrorMessage();
                    return;
                }
                LogUtils.i(TAG, "NetMessage USER_LOGIN success " );
                if (mResponse.getResult() == 0) {
                    // Stores the user first, so a different uid clears the cached device list
                    // before the sync below.
                    saveUser(mResponse);
                    // The checkbox state is saved and then read back, so the stored password
                    // follows it: checked keeps the Base64 ciphertext, unchecked stores "". Below
                    // API 23, or if encryption fails, encryptPassword yields "" and nothing is
                    // kept either way.
                    SharedPreferenceUtil.saveToCache(ActivityLogin.this, CONFIG, "user_rember_password", mRememberPasswordCheckBox.isChecked());
                    boolean savePsw = SharedPreferenceUtil.getFromCache(ActivityLogin.this, CONFIG, "user_rember_password", false);
                    if (savePsw) {
                        SharedPreferenceUtil.saveToCache(ActivityLogin.this, CONFIG, "user_password", encryptPassword(mPasswordEditText.getText().toString().trim()));
                    } else {
                        SharedPreferenceUtil.saveToCache(ActivityLogin.this, CONFIG, "user_password", "");
                    }

                    //Pass the user ID and session to the native layer
                    NativeCaller.SetUserInfo(AppCache.uid, AppCache.sessionId);
                    // Runs only after the native layer has the uid and session from AppCache.
                    syncDeviceList();
                }
                break;
            case 2012:
                // A successful 2012 reply leads on to fetching the device list.
                if (mResponse.getResult() == 0) {
                    getDeviceList();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Login, check the account, password matches and correct
     */
    private void login() {
        // Order of checks: an empty account shows a toast, an unchecked agreement shows a dialog,
        // and only then is the account saved and the request built.
        LogUtils.i(TAG, "click login");
        String account = mAccountEditText.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            RobotToast.getInsance().show(getString(R.string.login_account_not_null));
            return;
        }
        if (!mAgreeCheckBox.isChecked()) {
            showReadAgreementDialog();
            return;
        }
        SharedPreferenceUtil.saveToCache(ActivityLogin.this, CONFIG, "mobile", account);
        ArrayList<String> params = NativeCallerImpl.getInstance().getListParams();
        // Parameter order is account, then password and "true" when the password row is shown,
        // then the factory ID. For example, a visible row gives [account, pwd, "true", factoryID];
        // a hidden row gives [account, factoryID].
        params.add(account);

        LogUtils.i(TAG, "getVisibility : " + mPswEdtLayout.getVisibility());
        if (mPswEdtLayout.getVisibility() == View.VISIBLE) {
            String password = mPasswordEditText.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                // An empty password returns silently with no message, although the account has
                // already been saved.
                return;
            }
            params.add(password);
            params.add("true");
        }

        params.add(UrlInfo.factoryID);
        LogUtils.e(TAG, "login userLogin");
        // The reply arrives later through NetMessage with the result in mResponse.
        NativeCallerImpl.getInstance().invokeNative(this, 2001, params);

    }

    private void showReadAgreementDialog() {
        new RobotDialog(this).builder()
                .setTitle(getString(R.string.login_you_must_read_and_accept))
                .setMessage("")
                .setPositiveButton(getString(R.string.global_understood), null)
                .show();
    }

    /**
     * Save user information
     *
     * @param response Interface response bean content
     */
    private void saveUser(Response response) {
        // Any failure in parsing or storing is logged and swallowed, so NetMessage still saves the
        // password and syncs devices.
        try {
            JsonObject info = response.getInfo();
            LogUtils.i(TAG, "saveUser JsonObject   = " + info.toString());
            Gson gson = new Gson();
            UserStore.User user = gson.fromJson(info.toString(), UserStore.User.class);
            // -1 means no user was stored yet, so a first login never clears the device cache;
            // only a different stored uid does.
            int oldUid = SharedPreferenceUtil.getFromCache(mContext, USER_TABLE, "uid", -1);
            if (oldUid != -1 && oldUid != user.getUid()) {
                //If the logged in user ID does not match the saved user ID, the device list is cleared
                SerializUtil.deleteCacheFile(this, "deviceList");
                if (BridgeService.sDevices != null) {
                    BridgeService.sDevices.clear();
                }
            }
            UserStore.getInstance().changeUser(user);
            UserStore.getInstance().saveUser(this, user);
            // Keeps the raw reply JSON under "user"; restartApp clears this entry when the server
            // changes.
            SharedPreferenceUtil.saveToCache(this, USER_TABLE, "user", info.toString());
        } catch (Exception e) {
            LogUtils.e(TAG, "saveUser Exception " , e);
        }
    }

    /**
     * The remembered password is kept as Base64 of a 12-byte IV and its AES-GCM ciphertext, under a
     * key that stays in the Android Keystore (API 23 and up; below that nothing is kept). A value
     * that cannot be decrypted, e.g. restored from a backup, which holds no key, reads as "".
     */
    private static SecretKey getPasswordKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded, with a null parameter, before aliases can be
        // queried.
        keyStore.load(null);
        // Reusing the existing key is what lets ciphertext saved in an earlier session be
        // decrypted.
        if (keyStore.containsAlias(PASSWORD_KEY)) {
            return (SecretKey) keyStore.getKey(PASSWORD_KEY, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding is declared for the key because the keystore refuses modes not
        // listed here; it must match the "AES/GCM/NoPadding" transformation used by both cipher
        // methods.
        generator.init(new KeyGenParameterSpec.Builder(PASSWORD_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    private static String encryptPassword(String password) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a fresh one for each encryption and it is
            // read back below.
            cipher.init(Cipher.ENCRYPT_MODE, getPasswordKey());
            byte[] iv = cipher.getIV();
            byte[] data = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] saved = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, saved, 0, iv.length);
            // Layout is IV, then ciphertext with its 16-byte tag. For example, an 8-byte password
            // gives 12 + 8 + 16 = 36 bytes, which Base64 turns into 48 characters.
            System.arraycopy(data, 0, saved, iv.length, data.length);
            return Base64.encodeToString(saved, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtils.e(TAG, "encryptPassword Exception ", e);
            // Failure yields "", which NetMessage stores, so the saved password is cleared rather
            // than left stale.
            return "";
        }
    }

    private static String decryptPassword(String saved) {
        if (TextUtils.isEmpty(saved) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return "";
        }
        try {
            byte[] bytes = Base64.decode(saved, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag length and the IV taken from the first 12 bytes mirror the layout
            // encryptPassword writes.
            cipher.init(Cipher.DECRYPT_MODE, getPasswordKey(), new GCMParameterSpec(128, bytes, 0, 12));
            // The remaining bytes are ciphertext plus tag. A wrong or recreated key, altered data
            // or a value shorter than 12 bytes throws and falls to "".
            return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtils.e(TAG, "decryptPassword Exception ", e);
            return "";
        }
    }

    /**
     * Refresh the status of the button. If:
     * Account is a valid email and the password has at least 6 characters, set to clickable
     * Otherwise, set to unclickable
     */
    private void updateButtonView() {
        String account = mAccountEditText.getText().toString().trim();
        boolean accountMatch = CheckUtil.isEmail(account) && CheckUtil.isCorrectEmail(account);
        // Disabled first and enabled only when both checks pass, so any failed check leaves it
        // off.
        mLoginButton.setEnabled(false);
        if (accountMatch) {
            if (checkPasswordText()) {
                mLoginButton.setEnabled(true);
            }
        }
    }

    private boolean checkPasswordText() {
        // When the password row is hidden this always returns false, so the button stays disabled.
        if (mPswEdtLayout.getVisibility() == View.VISIBLE) {
            String psw = mPasswordEditText.getText().toString().trim();
            // The trimmed length must exceed 5. For example, "abc12" (5) fails and "abc123" (6)
            // passes.
            if (!TextUtils.isEmpty(psw) && psw.length() > 5) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }


    /**
     * Display error message
     */
    private void showErrorMessage() {
        // The result is copied into a final local so the posted task uses this reply's code even
        // if mResponse changes before it runs.
        final int result = mResponse.getResult();
        NativeCallerImpl.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                switch (result) {
                    // 10002 and 10003 mark the password field; 10010 also marks it with the
                    // too-many-times text; 10005 and 10008 mark the account field; 13002 only
                    // shows a tip; any other code hides the tip.
                    case 10002:
                    case 10003:
                        setPasswordEditStatus(true);
                        updateErrorTipView(getString(R.string.login_error_psw));
                        break;
                    case 10010:
                        setPasswordEditStatus(true);
                        updateErrorTipView(getString(R.string.login_error_too_many_times));
                        break;
                    case 10005:
                    case 10008:
                        setAccountEditStatus(true);
                        updateErrorTipView(getString(R.string.login_user_not_exists));
                        break;
                    case 13002:
                        updateErrorTipView(getString(R.string.login_invalid_request_parameter));
                        break;
                    default:
                        updateErrorTipView("");
                }
            }
        });
    }

    /**
     * Update the password state
     */
    private void updatePasswordView() {
        if (mIsHidden) {
            //Sets the picture displayed when the password is visible
            mPasswordEyeImage.setImageResource(R.drawable.ic_eyeno_grey);
            //Set the password transformation method to display plaintext
            mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        } else {
            //Sets the picture that is displayed when the password is hidden
            mPasswordEyeImage.setImageResource(R.drawable.ic_eye_grey);
            //Set the password transformation method to hide the password
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        }
        // Moves the cursor to the end of the text after switching between masked and plain
        // display.
        mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
        mIsHidden = !mIsHidden;
    }

    private void updateErrorTipView(String text) {
        // Empty text hides the tip (GONE, taking no space); the text is set in both cases.
        if (TextUtils.isEmpty(text)) {
            mErrorTipText.setVisibility(View.GONE);
        } else {
            mErrorTipText.setVisibility(View.VISIBLE);
        }
        mErrorTipText.setText(text);
    }


    private void showAccountDeletedDialog() {
        new RobotDialog(this).builder()
                .setTitle(getString(R.string.login_delete_account_success))
                .setMessage("")
                .setPositiveButton(getString(R.string.ok), null)
                .show();
    }

    private void showSelectServerDialog() {
        if (mSelectServerDialog == null) {
            // Labels map by index onto UrlInfo.HOSTS; a label beyond the HOSTS length is ignored
            // by the range check in the listener.
            String[] items = {"EU (Europe)", "CN (China)", "US (United States)", "AU (Australia)", "Test server","AWS"};
            String url = SharedPreferenceUtil.getFromCache(mContext, CONFIG, "serverUrl");
            com.dorrorix.v2.utils.LogUtils.i(TAG, "showSelectServerDialog : " + url);
            // The stored server URL picks the checked row, falling back to 0 when none is stored
            // or it is not in HOSTS.
            final int serverIndex = getServerIndex(url);
            AlertDialog.Builder listDialog = new AlertDialog.Builder(this);
            listDialog.setTitle("Please select server");
            listDialog.setSingleChoiceItems(items, serverIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    com.dorrorix.v2.utils.LogUtils.i(TAG, "ServerIndex : " + which);
                    dismissSelectServerDialog();
                    if (which >= 0 && which < UrlInfo.HOSTS.length) {
                        // Choosing the server that is already selected only closes the dialog; a
                        // different one restarts the app on that host.
                        if (which == serverIndex) {
                            return;
                        }
                        restartApp(UrlInfo.HOSTS[which]);

                    }
                }
            });

            listDialog.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissSelectServerDialog();
                }
            });
            mSelectServerDialog = listDialog.create();
        }

        if (!mSelectServerDialog.isShowing()) {
            mSelectServerDialog.show();
        }
    }

    private void dismissSelectServerDialog() {
        // Skipped while the activity is finishing; otherwise the reference is cleared so the next
        // call builds a new dialog.
        if (mSelectServerDialog != null && mSelectServerDialog.isShowing() && !isFinishing()) {
            mSelectServerDialog.dismiss();
            mSelectServerDialog = null;
        }
    }


    /**
     * Returns the index of the exact match in UrlInfo.HOSTS. For example, a stored URL equal to
     * HOSTS[2] gives 2; an empty or unknown URL gives 0.
     */
    private int getServerIndex(String serverUrl) {
        if (TextUtils.isEmpty(serverUrl)) {
            return 0;
        }
        for (int i = 0; i < UrlInfo.HOSTS.length; i++) {
            if (TextUtils.equals(serverUrl, UrlInfo.HOSTS[i])) {
                return i;
            }
        }
        return 0;
    }

    private void restartApp(String serverUrl) {
        // Switching servers drops everything tied to the old one: the saved user JSON, the device
        // list file and in-memory list, and the native user (uid 0, empty session), then sets the
        // new host for both native host arguments.
        SharedPreferenceUtil.saveToCache(mContext, CONFIG, "serverUrl", serverUrl);
        SharedPreferenceUtil.saveToCache(mContext, USER_TABLE, "user", "");
        SerializUtil.deleteCacheFile(mContext, "deviceList");
        BridgeService.sDevices.clear();
        NativeCaller.SetUserInfo(0, "");
        NativeCaller.SetServerHost(serverUrl, serverUrl);

        // Restart the login page
        Intent intent = new Intent(mContext, ActivityLogin.class);
        // Starts a fresh login page, clearing activities above an existing one, and finishes this
        // instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the home screen instead of calling super, so back never closes the
        // login page.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        if (mTimeCount != null) {
            mTimeCount.cancel();
            mTimeCount = null;
        }
        super.onDestroy();
    }

    private void clickOnPrivate() {
        SpannableString spannableString = new SpannableString(getString(R.string.login_read_agreement) + " " + getString(R.string.login_protocol));
        ClickableSpan protocolSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(ActivityLogin.this, ActivityProtocol.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.theme_blue));
                ds.setUnderlineText(true);
            }
        };

        spannableString.setSpan(protocolSpan,
                spannableString.length() - getString(R.string.login_protocol).length(),
                spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A highlight color of 0 is fully transparent, so tapping the link shows no highlight box.
        mReadProtocolText.setHighlightColor(0);
        mReadProtocolText.setText(spannableString);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        mReadProtocolText.setMovementMethod(LinkMovementMethod.getInstance());

    }
}
