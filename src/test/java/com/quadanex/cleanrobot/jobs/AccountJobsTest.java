/*
 * Walks account flows through the real screens with AppDriver against the seeded demo account. The
 * flows are login errors, a status push during device-list parsing, logout with remembered
 * credentials, registration and password reset by mailed code, the agreement page per language,
 * password change and account deletion. Mailed codes come from NativeCaller.lastCode, and wrong()
 * makes a failing variant. Expected texts are read from the app's string resources through s(), so
 * they follow the test's locale.
 */
package com.quadanex.cleanrobot.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceNone;
import com.quadanex.cleanrobot.ui.login.ActivityForgetPsw;
import com.quadanex.cleanrobot.ui.login.ActivityLogin;
import com.quadanex.cleanrobot.ui.login.ActivityProtocol;
import com.quadanex.cleanrobot.ui.login.ActivityRegister;
import com.quadanex.cleanrobot.ui.login.ActivityReset;
import com.quadanex.cleanrobot.ui.login.ActivityVerification;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String DEMO = AppDriver.DEMO_ACCOUNT, PSW = AppDriver.DEMO_PASSWORD, NEW_PSW = "newpass99";

    /**
     * The string resolves in the current configuration, so a qualifier such as "de" changes it.
     */
    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String text(AppDriver app, int id) {
        return ((TextView) app.current().findViewById(id)).getText().toString();
    }

    /**
     * Keeps the first five characters and replaces the sixth digit with the next one modulo 10,
     * dropping anything after it. For example, "000009" becomes "000000". The code needs a digit
     * at index 5.
     */
    private static String wrong(String code) {
        return code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10);
    }

    private static void openUserInfo(AppDriver app) {
        app.await(ActivityMain.class);
        app.click(R.id.main_profile_layout);
        app.click(R.id.profile_user_information_layout);
    }

    @Test
    public void logInShowsEachErrorThenReachesMain() throws Exception {
        AppDriver app = AppDriver.start();
        app.logIn("", PSW);
        assertFalse(app.current().findViewById(R.id.login_login_btn).isEnabled());
        // Moving focus from the account field to the password field is what the test expects to
        // bring up the invalid-email text.
        app.current().findViewById(R.id.login_account_edit).requestFocus();
        app.current().findViewById(R.id.login_password_edit).requestFocus();
        app.awaitText(s(R.string.login_invalid_email));
        // logIn awaits the login screen first, so it can be repeated while each error keeps the
        // app on that screen.
        app.logIn(DEMO, "wrong-one");
        app.awaitText(s(R.string.login_error_psw));
        app.logIn("nobody@quadanex.example", PSW);
        app.awaitText(s(R.string.login_user_not_exists));
        app.logIn(DEMO, PSW);
        app.await(ActivityMain.class);
    }

    @Test
    public void aStatusPushBeforeTheDeviceListIsParsedStillReachesMain() throws Exception {
        ConcurrentLinkedQueue<Runnable> held = new ConcurrentLinkedQueue<>();
        // Every io() scheduler made from here on queues its tasks instead of running them. This
        // holds the parse of the device list until the status push below has arrived.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(held::add));
        AppDriver app;
        try {
            app = AppDriver.login(DEMO, PSW);
            app.await("the device list parse", () -> !held.isEmpty());
        } finally {
            // A null handler restores the default io() scheduler. Tasks already queued stay in
            // held.
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        BridgeService.onMessage(3002, 0, "{\"result\":0,\"info\":{},\"errstr\":\"\"}", null, 0);
        // Held tasks run in queue order on the test thread. The following step runs any
        // main-looper work they posted.
        for (Runnable task; (task = held.poll()) != null; ) task.run();
        app.step();
        assertTrue(app.describe(), app.current() instanceof ActivityMain);
    }

    @Test
    public void logOutReturnsToLoginWithRememberedAccountAndPassword() throws Exception {
        AppDriver app = AppDriver.start();
        app.await(ActivityLogin.class);
        ((CheckBox) app.current().findViewById(R.id.login_user_agreement_check_box)).setChecked(true);
        app.logIn(DEMO, PSW);
        app.await(ActivityMain.class);
        // The saved user JSON is kept so that it can be written back after logout.
        String user = SharedPreferenceUtil.getFromCache(app.current(), "user_info", "user");
        // The password must not appear anywhere in the "appConfigue" preferences.
        assertFalse(app.current().getSharedPreferences("appConfigue", 0).getAll().toString().contains(PSW));
        app.click(R.id.main_profile_layout);
        app.click(R.id.profile_logout_image);
        app.click(s(R.string.ok));
        app.await(ActivityLogin.class);
        assertEquals(DEMO, text(app, R.id.login_account_edit));
        assertEquals(PSW, text(app, R.id.login_password_edit));
        ActivityLogin started = AppDriver.restart().await(ActivityLogin.class);
        assertEquals(PSW, ((TextView) started.findViewById(R.id.login_password_edit)).getText().toString());
        // A phone that kept the user finds its session ended in the cloud, and gets one login screen.
        SharedPreferenceUtil.saveToCache(app.current(), "user_info", "user", user);
        AppDriver other = AppDriver.restart();
        other.await(ActivityLogin.class);
        // Exactly one login screen means the ended session did not stack a second one over the
        // launcher's.
        assertEquals(1, other.count(ActivityLogin.class));
    }

    @Test
    public void registerWithTheMailedCodeThenLogInToNoRobot() throws Exception {
        String account = "new@quadanex.example";
        AppDriver app = AppDriver.start();
        app.await(ActivityLogin.class);
        app.click(R.id.login_tv_register);
        app.await(ActivityRegister.class);
        for (String a : new String[] {DEMO, account}) {
            app.type(R.id.register_account_edit, a);
            app.type(R.id.register_password_edit, NEW_PSW);
            app.type(R.id.register_confirm_edit, NEW_PSW);
            app.click(R.id.register_next_button);
            // The identity comparison holds because a is taken from the array that holds the DEMO
            // constant itself.
            if (a == DEMO) {
                app.awaitText(s(R.string.login_user_already_exists));
            }
        }
        app.await(ActivityVerification.class);
        app.click(R.id.verification_get_code);
        app.awaitText(s(R.string.login_send_code_one_minute));
        // No button is pressed, so entering the code is expected to submit it by itself.
        app.type(R.id.verification_code_edit, wrong(NativeCaller.lastCode(account)));
        app.awaitText(s(R.string.login_error_code_input_again));
        app.type(R.id.verification_code_edit, NativeCaller.lastCode(account));
        app.await(ActivityLogin.class);
        assertEquals(s(R.string.login_register_success), ShadowToast.getTextOfLatestToast());
        app.logIn(account, NEW_PSW);
        app.await(ActivityDeviceNone.class);
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() throws Exception {
        AppDriver app = AppDriver.start();
        // Five wrong passwords, then the right one, must be refused as too many attempts.
        for (int i = 0; i < 5; i++) {
            app.logIn(DEMO, "wrong-" + i);
            app.awaitText(s(R.string.login_error_psw));
        }
        app.logIn(DEMO, PSW);
        app.awaitText(s(R.string.login_error_too_many_times));
        app.click(R.id.login_forget_psw);
        app.await(ActivityForgetPsw.class);
        app.click(R.id.forget_password_get_code);
        app.await("mailed code", () -> NativeCaller.lastCode(DEMO) != null);
        String mailed = NativeCaller.lastCode(DEMO);
        for (String code : new String[] {wrong(mailed), mailed}) {
            app.await(ActivityForgetPsw.class);
            app.type(R.id.forget_password_code_edit, code);
            app.click(R.id.forget_psw_button);
            app.await(ActivityReset.class);
            app.type(R.id.reset_password_edit, NEW_PSW);
            app.type(R.id.reset_password_confirmation_edit, NEW_PSW);
            app.click(R.id.reset_password_completed_button);
            // wrong() builds a new string, so only the wrong code differs by reference. It fails
            // at the reset step, and the back button returns to the code screen for the next try.
            if (code != mailed) {
                app.awaitText(s(R.string.login_error_code_input_again));
                app.click(R.id.title_back);
            }
        }
        app.await(ActivityLogin.class);
        app.logIn(DEMO, PSW);
        // The old password no longer works once the reset has gone through.
        app.awaitText(s(R.string.login_error_psw));
        app.logIn(DEMO, NEW_PSW);
        app.await(ActivityMain.class);
    }

    @Test
    @Config(qualifiers = "de")
    public void agreementLinkOpensThePageOfTheLanguage() throws Exception {
        AppDriver app = AppDriver.start();
        TextView link = app.await(ActivityLogin.class).findViewById(R.id.login_read_protocol);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        app.step();
        ActivityProtocol page = app.await(ActivityProtocol.class);
        String url = shadowOf((WebView) page.findViewById(R.id.protocol_web_view)).getLastLoadedUrl();
        assertEquals("file:///android_asset/protocol/de.html", url);
        // Stripping the asset prefix leaves the path inside the APK's assets, whose HTML must
        // declare the German language.
        try (InputStream in = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("lang=\"de\""));
        }
    }

    @Test
    public void changePasswordRejectsAWrongCurrentOneThenTheNewOneLogsIn() throws Exception {
        AppDriver app = AppDriver.login(DEMO, PSW);
        openUserInfo(app);
        app.click(R.id.user_info_rl_change_password);
        // Only the wrong current password shows the error. The right one is expected to end on the
        // login screen.
        for (String current : new String[] {"wrong-one", PSW}) {
            app.type(R.id.modify_password_edit_current, current);
            app.type(R.id.modify_password_edit_new, NEW_PSW);
            app.type(R.id.modify_password_edit_new_confirm, NEW_PSW);
            app.click(R.id.modify_password_save_text);
            if (!PSW.equals(current)) {
                app.awaitText(s(R.string.login_original_psw_error));
            }
        }
        app.await(ActivityLogin.class);
        app.logIn(DEMO, NEW_PSW);
        app.await(ActivityMain.class);
    }

    @Test
    public void deletedAccountCannotLogIn() throws Exception {
        AppDriver app = AppDriver.login(DEMO, PSW);
        openUserInfo(app);
        app.click(R.id.user_info_delete_account_layout);
        app.click(s(R.string.login_delete_account_ok));
        app.await(ActivityLogin.class);
        app.awaitText(s(R.string.login_delete_account_success));
        // The ok button is searched in the dialog before the login screen.
        app.click(s(R.string.ok));
        app.logIn(DEMO, PSW);
        app.awaitText(s(R.string.login_user_not_exists));
    }
}
