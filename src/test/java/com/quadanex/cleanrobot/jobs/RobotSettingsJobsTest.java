package com.quadanex.cleanrobot.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.standin.VendorHttpServer;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceNone;
import com.quadanex.cleanrobot.ui.device.ActivityUpgrade;
import com.quadanex.cleanrobot.ui.login.ActivityProtocol;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.TimeZone;

/** Robot list, settings and firmware jobs, run through the screens against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RobotSettingsJobsTest {
    /**
     * Demo robot whose settings most tests open and whose stub fields they check.
     */
    private static final int DID = 1001;
    /**
     * Captured at class load, so restore() can put back the zone a test replaced.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private AppDriver app;

    @Before
    public void noNewerFirmware() {
        // Offering the same version the robot reports means no upgrade prompt appears unless a
        // test raises this value.
        VendorHttpServer.firmwareVersion = "V1.2.38";
    }

    @After
    public void restore() {
        VendorHttpServer.firmwareVersion = "V1.2.40";
        VendorHttpServer.appVersionName = "1.0.0";
        VendorHttpServer.appVersionCode = 1;
        BaseActivity.sCancelUpgrade = false;
        TimeZone.setDefault(ZONE);
    }

    private static String s(int id, Object... args) {
        // Formats an app string with the given arguments, so expected texts and toasts follow the
        // current resources.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private void login() throws Exception {
        app = AppDriver.login(AppDriver.DEMO_ACCOUNT, AppDriver.DEMO_PASSWORD);
        app.await(ActivityMain.class);
    }

    private void robots() {
        app.click(R.id.main_profile_layout);
        app.click(R.id.profile_robots_layout);
        // The Online text shows once the robot list has loaded its statuses.
        app.awaitText(s(R.string.setting_online));
    }

    /** Opens the first robot's settings and waits for its time zone, the last thing they load. */
    private void settings() throws Exception {
        login();
        robots();
        app.click(R.id.devices_item_layout);
        app.awaitText("GMT");
    }

    private View row(int index, int id) {
        // Only laid-out rows are children of the list, so index counts visible rows.
        return ((ListView) app.current().findViewById(R.id.devices_list_view)).getChildAt(index).findViewById(id);
    }

    private boolean checked(int id) {
        return ((Switch) app.current().findViewById(id)).isChecked();
    }

    private static int robot(String key) {
        // Reads a setting as the stub robot stores it, to check what the app actually sent.
        return NativeCaller.robot(DID).get(key).getAsInt();
    }

    private void toast(int id, Object... args) {
        // Matches any toast shown so far with this exact text, which is why a test resets toasts
        // before waiting for a text that was already shown.
        app.await("toast " + s(id, args), () -> ShadowToast.showedToast(s(id, args)));
    }

    private void confirm(int id) {
        // Clicks the item, then OK in the confirmation dialog it opens.
        app.click(id);
        app.click(s(R.string.ok));
    }

    @Test
    public void robotListShowsStateSwitchesDefaultAndOpensSettingsOnceOnline() throws Exception {
        login();
        // Robot 1002 is added and set offline after login, so the list opened next shows one
        // online and one offline robot.
        NativeCaller.own(1002, AppDriver.DEMO_ACCOUNT);
        NativeCaller.setOnline(1002, false);
        robots();
        app.awaitText(s(R.string.setting_offline));
        assertEquals(s(R.string.setting_online), ((TextView) row(0, R.id.device_status_text)).getText().toString());
        // The online robot's battery is expected to be drawn with the level-4 icon.
        assertEquals(R.drawable.ic_bat_lvl_4, shadowOf(((ImageView) row(0, R.id.home_battery_image_view)).getDrawable()).getCreatedFromResId());
        assertNull(app.findText(s(R.string.setting_new_app_version)));

        app.click(row(0, R.id.devices_select_layout));
        // Selecting the first row must make 1001 the default on the stub, clear 1002's flag and
        // switch the app's current device.
        app.await("1001 default", () -> robot("defaultID") == 1);
        assertEquals(0, NativeCaller.robot(1002).get("defaultID").getAsInt());
        assertEquals(DID, AppCache.did);
        app.await("tick", () -> shadowOf(((ImageView) row(0, R.id.devices_select_image)).getDrawable()).getCreatedFromResId() == R.drawable.ic_tick_radioactive);
        ShadowLog.clear(); // the list came twice; still one status request every 10 s
        // Advancing the main looper by 30 seconds of virtual time at one status request every 10
        // seconds gives exactly 3 requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(3, ShadowLog.getLogsForTag("DevicesFragment").stream().filter(l -> l.msg.startsWith("requestDeviceStatus")).count());

        app.click(row(1, R.id.devices_item_layout));
        // An offline robot's row still opens a screen showing its serial text; settings only load
        // once the robot comes online.
        app.awaitText("3091B0000002");
        Thread.sleep(1500);
        NativeCaller.setOnline(1002, true);
        app.awaitText("GMT");
    }

    @Test
    public void settingsLoadAndSyncThePhoneTimeZone() throws Exception {
        login();
        // Changed after login but before opening settings, so the settings screen sends the new
        // zone to the robot.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        robots();
        app.click(R.id.devices_item_layout);
        app.awaitText("GMT+05:30");
        // GMT+05:30 is 5.5 × 3600 = 19800 seconds, the offset the robot is expected to store.
        assertEquals(19800, robot("timezone"));
        assertTrue(checked(R.id.setting_quiet_switch));
        // The firmware version shown comes from the robot, set up by noNewerFirmware().
        assertNotNull(app.findText("V1.2.38"));
    }

    @Test
    public void renameShowsInSettingsAndListAndAnEmptyNameIsRefused() throws Exception {
        settings();
        app.click(R.id.setting_device_name_layout);
        // A name of only a space must be refused with the empty-name toast; nothing is saved.
        app.type(R.id.setting_edit_device_name, " ");
        app.click(R.id.setting_save_image);
        toast(R.string.setting_device_name_null);
        app.type(R.id.setting_edit_device_name, "Kitchen");
        app.click(R.id.setting_save_image);
        toast(R.string.setting_device_name_succ);
        assertEquals("Kitchen", NativeCaller.robot(DID).get("alias").getAsString());
        assertEquals("Kitchen", ((TextView) app.current().findViewById(R.id.settings_device_name_text)).getText().toString());
        app.current().onBackPressed();
        // Going back must show the new name in the robot list too, read from the first row.
        app.await("list name", () -> "Kitchen".contentEquals(((TextView) row(0, R.id.devices_name_text)).getText()));
    }

    @Test
    public void voiceOnOffAndVolume() throws Exception {
        settings();
        app.click(R.id.setting_voice_layout);
        app.click(R.id.setting_active_switch_layout);
        app.await("voice off", () -> robot("voiceMode") == 0);
        app.click(R.id.setting_active_switch_layout);
        SeekBar bar = app.current().findViewById(R.id.setting_voice_seek_bar);
        bar.setProgress(2);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly to
        // send the volume as a user drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The robot's volume is expected one above the bar's progress, so progress 2 gives 3, and
        // voice is on again after the second toggle.
        app.await("volume 3", () -> robot("volume") == 3 && robot("voiceMode") == 1);
    }

    @Test
    public void quietHoursCarpetTurboAndHistoryMapSwitches() throws Exception {
        settings();
        // Turning quiet hours off takes a single click; turning them back on goes through a
        // confirmation, hence confirm() below.
        app.click(R.id.setting_quiet_switch_layout);
        app.await("quiet off", () -> !checked(R.id.setting_quiet_switch));
        assertEquals(0, robot("is_open"));
        confirm(R.id.setting_quiet_switch_layout);
        app.await("quiet on", () -> checked(R.id.setting_quiet_switch));
        assertEquals(1, robot("is_open"));
        app.click(R.id.setting_carpet_turbo_layout);
        app.await("carpet on", () -> checked(R.id.setting_carpet_turbo_switch));
        assertEquals(1, robot("CarpetTurbo"));
        app.click(R.id.setting_memory_map_switch_layout);
        app.await("history off", () -> !checked(R.id.setting_memory_map_switch));
        assertEquals(0, robot("historymap_enable"));
    }

    @Test
    public void resetMapZeroCalibrationAndFactoryReset() throws Exception {
        settings();
        confirm(R.id.setting_reset_map_layout);
        toast(R.string.set_success);
        app.click(R.id.setting_carpet_turbo_layout);
        app.await("carpet on", () -> checked(R.id.setting_carpet_turbo_switch));
        // A factory reset must clear the carpet turbo just turned on, both on the robot and on the
        // switch.
        confirm(R.id.settings_device_reset);
        toast(R.string.setting_reset_ok);
        assertEquals(0, robot("CarpetTurbo"));
        app.await("carpet off", () -> !checked(R.id.setting_carpet_turbo_switch));
        confirm(R.id.setting_zero_calibration_layout);
        // Zero calibration ends with a restart dialog, and its OK leads back to the robot list.
        app.awaitText(s(R.string.setting_restart_device));
        app.click(s(R.string.ok));
        app.await("back to the list", () -> app.describe().startsWith("ActivityMain / DevicesFragment"));
    }

    @Test
    public void anOfflineRobotsFailedRepliesShowTheirMessages() throws Exception {
        settings();
        // Set offline after settings have loaded, so every following request fails and shows its
        // own failure message.
        NativeCaller.setOnline(DID, false);
        app.click(R.id.setting_carpet_turbo_layout);
        toast(R.string.set_failed);
        // A failed request must leave the switch as it was.
        assertFalse(checked(R.id.setting_carpet_turbo_switch));
        confirm(R.id.settings_device_reset);
        toast(R.string.setting_reset_failed);
        // set_failed was already shown for the carpet turbo; clearing toasts makes the next wait
        // need a new one.
        ShadowToast.reset();
        confirm(R.id.setting_zero_calibration_layout);
        toast(R.string.set_failed);
        app.click(R.id.setting_firmware_upgrade_layout);
        app.click(R.id.firmware_auto_install_switch_layout);
        toast(R.string.please_check_net);
    }

    @Test
    public void deletingTheRobotInUseMovesToTheOtherThenTheLastLeadsToTheNoRobotScreen() throws Exception {
        login();
        NativeCaller.own(1002, AppDriver.DEMO_ACCOUNT);
        // 1001 is owned again here, so both robots are listed and the first row opens 1001.
        NativeCaller.own(DID, AppDriver.DEMO_ACCOUNT);
        robots();
        app.click(row(0, R.id.devices_item_layout));
        app.awaitText("GMT");
        confirm(R.id.setting_delete_layout);
        // Deleting the robot in use must switch the app to 1002 and tick it, now in the first row.
        app.await("1002 in use", () -> AppCache.did == 1002 && shadowOf(((ImageView) row(0, R.id.devices_select_image))
                .getDrawable()).getCreatedFromResId() == R.drawable.ic_tick_radioactive);
        // The stub no longer lists 1001 as owned once it is deleted.
        assertEquals(0, robot("owner"));
        app.click(row(0, R.id.devices_item_layout));
        app.awaitText("GMT");
        confirm(R.id.setting_delete_layout);
        // Deleting the last robot leads to the no-robot screen.
        app.await(ActivityDeviceNone.class);
    }

    @Test
    public void firmwareCheckAutoInstallAndUpgradeToTheNewVersion() throws Exception {
        settings();
        app.click(R.id.setting_firmware_upgrade_layout);
        // Auto install starts on, and turning it off is sent to the robot as check_upgrade 0.
        app.await("auto install", () -> checked(R.id.firmware_auto_install_switch));
        app.click(R.id.firmware_auto_install_switch_layout);
        app.await("auto install off", () -> !checked(R.id.firmware_auto_install_switch));
        assertEquals(0, robot("check_upgrade"));
        app.click(s(R.string.setting_firmware_upgrade_check));
        // With the server offering V1.2.38, the same version the robot runs, the check reports
        // that the firmware is the latest.
        toast(R.string.setting_firmware_is_latest_version, "V1.2.38");

        VendorHttpServer.firmwareVersion = "V1.2.40";
        app.click(s(R.string.setting_firmware_upgrade_check));
        // Once the server offers V1.2.40, the check passes that version to the robot as its OTA
        // package.
        app.await("robot told", () -> "V1.2.40".equals(NativeCaller.robot(DID).get("otaPackage").getAsString()));
        app.current().onBackPressed();
        app.current().onBackPressed();
        app.click(R.id.devices_item_layout);
        // Reopening the robot's settings now shows the upgrade notice for the pending package.
        app.awaitText(s(R.string.setting_firmware_upgrade_notice));
        app.click(s(R.string.cancel));
        app.click(R.id.setting_firmware_upgrade_layout);
        confirm(R.id.firmware_upgrade_tv_text);
        app.await(ActivityUpgrade.class);
        app.awaitText(s(R.string.device_installing));
        app.await("robot back", () -> "V1.2.40".equals(NativeCaller.deviceVersion(DID)));
        // Advances virtual time so the upgrade screen's delayed work runs and it reports success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        toast(R.string.setting_firmware_upgrade_success);
        assertEquals("V1.2.40", AppCache.version);
    }

    @Test
    public void aNewerAppVersionFromEitherQueryShowsTheUpdateDialog() throws Exception {
        // A higher version name on the server must bring up the update dialog at login.
        VendorHttpServer.appVersionName = "1.1.0";
        login();
        app.awaitText(s(R.string.setting_new_app_version));
        app.click(s(R.string.cancel));
        VendorHttpServer.appVersionName = "1.0.0";
        // With the name equal but the version code raised, a restart must bring up the dialog
        // again, so either field alone can trigger it.
        VendorHttpServer.appVersionCode = 2;
        app = AppDriver.restart();
        app.awaitText(s(R.string.setting_new_app_version));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheAgreement() throws Exception {
        login();
        app.click(R.id.main_profile_layout);
        app.click(R.id.profile_about_software_layout);
        // The about screen is expected to show version 1.0.0.
        app.awaitText("1.0.0");
        app.click(R.id.software_rl_protocol);
        app.await(ActivityProtocol.class);
    }
}
