/*
 * Adds robots through the Wi-Fi setup screens, with the phone's Wi-Fi, permissions, location
 * provider and network callbacks set through Robolectric shadows. wifi() sets the phone's network
 * state and announces it. wifiConfig() logs in and reaches the setup screen with the home password
 * typed. hurry() cuts the connect screen's sleeps short while an await polls. The tests cover
 * joining a robot hotspot until the robot is listed, a rescan that drops a vanished hotspot, a
 * refused location permission, an offline failure whose stored report is sent later, and the
 * tutorial video.
 */
package com.quadanex.cleanrobot.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.database.RobotProvider;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.standin.VendorHttpServer;
import com.quadanex.cleanrobot.ui.device.ActivityConnectError;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceAdd;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceConnect;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceWifiConfig;
import com.quadanex.cleanrobot.ui.device.ActivityYouTobe;
import com.quadanex.cleanrobot.ui.main.ActivityMain;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.UrlInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AddRobotJobsTest {
    /** The host's Wi-Fi (Android's side): joined to ssid, or no network for null, announced as Android does. */
    private static void wifi(String ssid, String... hotspots) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With no network, the SSID is empty and no network info is active.
        shadowOf(info).setSSID(ssid == null ? "" : ssid);
        WifiManager wifi = (WifiManager) ctx().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        ArrayList<ScanResult> scan = new ArrayList<>();
        for (String hotspot : hotspots) {
            ScanResult result = new ScanResult();
            result.SSID = hotspot;
            scan.add(result);
        }
        shadowOf(wifi).setScanResults(scan);
        // The same connected Wi-Fi info serves as both the active network and the Wi-Fi-type
        // network, and null clears both.
        NetworkInfo net = ssid == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        cm().setActiveNetworkInfo(net);
        cm().setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        ctx().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowConnectivityManager cm() {
        return shadowOf((ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /** The add screen's fixed pauses (Wi-Fi toggles, scans, polls) end early on an interrupt; cut them short. */
    private static boolean hurry() {
        // Class names are matched by prefix, so nested and anonymous classes of the connect screen
        // are included too.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(ActivityDeviceConnect.class.getName())
                        && frame.getMethodName().equals("sleepCurrentThread")) thread.interrupt();
            }
        });
        // Returning false lets "hurry() || condition" run the interrupts on every poll of an await
        // and still leave the result to the condition.
        return false;
    }

    /** Logged in with the demo account, from the robot list's add button to the Wi-Fi setup screen. */
    private static AppDriver wifiConfig(String... hotspots) throws Exception {
        // Location needs both the permission and an enabled GPS provider on the screens that
        // follow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) ctx().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        wifi("HomeNet", hotspots);
        AppDriver app = AppDriver.login(AppDriver.DEMO_ACCOUNT, AppDriver.DEMO_PASSWORD);
        app.await(ActivityMain.class);
        app.click(R.id.main_profile_layout);
        app.click(R.id.profile_robots_layout);
        app.click(R.id.devices_add_image);
        app.await(ActivityDeviceAdd.class);
        app.click(R.id.device_add_start_button);
        app.await(ActivityDeviceWifiConfig.class);
        // The setup screen is expected to show the phone's current SSID.
        app.awaitText("HomeNet");
        app.type(R.id.device_add_wifi_psw, "home-pass");
        return app;
    }

    private static int storedReports() {
        try (Cursor cursor = ctx().getContentResolver().query(RobotProvider.CONTENT_URI_CONNECT, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void robotAddedThroughItsHotspotJoinsTheList() throws Exception {
        String hotspot = UrlInfo.WIFI_SSID_SUFFIX + "0002";
        AppDriver app = wifiConfig(hotspot);
        app.click(R.id.device_add_next_step);
        // A registered network callback shows that the app has asked Android to join the hotspot.
        app.await("the hotspot request", () -> hurry() || !cm().getNetworkCallbacks().isEmpty());
        wifi(hotspot, hotspot); // Android joins the hotspot the app asked for
        app.step();
        // The callbacks are copied before use, and the first one is told that a network is
        // available, as the system would after joining.
        new ArrayList<>(cm().getNetworkCallbacks()).get(0).onAvailable(ShadowNetwork.newInstance(7));
        // Setup counts as sent once the connect screen logs a line starting with "initSocket".
        app.await("the setup sent", () -> ShadowLog.getLogsForTag("ActivityDeviceConnect").stream().anyMatch(l -> l.msg.startsWith("initSocket")));
        app.current().onBackPressed(); // the user thinks of leaving, then stays
        app.click(ctx().getString(R.string.cancel));
        // Polls for up to 500 rounds of 10 ms, about 5 s, for the serial number the robot reports.
        for (int i = 0; i < 500 && !"3091B0000002".equals(AppCache.devsn); i++) Thread.sleep(10); // the robot reports its SN
        assertEquals("3091B0000002", AppCache.devsn);
        JsonObject unregistered = new JsonObject();
        unregistered.addProperty("deviceID", 0);
        NativeCaller.reply(3007, 0, unregistered); // the first lookup finds it not yet registered
        app.await("the robot added", () -> hurry() || app.current() instanceof ActivityMain);
        wifi("HomeNet"); // and goes back home once the hotspot is released
        app.click(R.id.main_profile_layout);
        app.click(R.id.profile_robots_layout);
        // The demo account starts with one robot, so two list rows mean the new robot was added.
        app.await("two robots", () -> ((ListView) app.current().findViewById(R.id.devices_list_view)).getCount() == 2);
        // The added robot is the second entry of the static device list.
        assertEquals("3091B0000002", BridgeService.sDevices.get(1).getDevsn());
        assertEquals(1, BridgeService.sDevices.get(1).getDefaultID());
    }

    @Test
    public void aRescanThatFindsOneHotspotLeavesNoStaleListAndJoinsIt() throws Exception {
        String gone = UrlInfo.WIFI_SSID_SUFFIX + "0001", left = UrlInfo.WIFI_SSID_SUFFIX + "0002";
        AppDriver app = wifiConfig(gone, left);
        app.click(R.id.device_add_next_step);
        // Waits until the hotspot list shows the robot that is about to vanish.
        app.await("the hotspot list", () -> hurry() || app.findText(gone) != null);
        wifi("HomeNet", left); // one robot is switched off
        // The retry rescans and finds only one hotspot, which is expected to lead straight to a
        // join request.
        app.click(ctx().getString(R.string.device_config_wifi_try));
        app.await("the hotspot request", () -> hurry() || !cm().getNetworkCallbacks().isEmpty());
        assertNull(app.findText(gone));
    }

    @Test
    public void aRefusedLocationIsAskedForAgainAndLeadsToTheSettingsPrompt() throws Exception {
        AppDriver app = wifiConfig();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION); // revoked later, storage kept
        app.current().onBackPressed();
        app.await(ActivityDeviceAdd.class);
        app.click(R.id.device_add_start_button);
        ActivityDeviceWifiConfig config = app.await(ActivityDeviceWifiConfig.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(config).getLastRequestedPermission();
        assertNotNull(asked);
        // The results assume four requested permissions, storage first and location last, and the
        // two location entries are refused.
        config.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        app.awaitText(ctx().getString(R.string.device_location_permission));
    }

    @Test
    public void noHotspotEndsOnTheErrorScreenAndTheReportIsSentWhenTheNetworkReturns() throws Exception {
        AppDriver app = wifiConfig();
        // The counts are taken before the run, so earlier reports do not upset the totals.
        int sent = VendorHttpServer.logReports().size(), stored = storedReports();
        app.click(R.id.device_add_next_step);
        wifi(null); // the phone goes offline: the log server is out of reach
        // Port 1 on loopback has no server, so the report can only be stored.
        UrlInfo.HTTP_URL_LOG_REPORT = "http://127.0.0.1:1/";
        app.await("the error screen", () -> hurry() || app.current() instanceof ActivityConnectError);
        app.await("the report stored", () -> storedReports() == stored + 1);
        VendorHttpServer.start(); // back online
        wifi("HomeNet");
        app.step();
        // Moving Robolectric's clock 3 s ahead makes delayed main-looper work due, so the resend
        // can run on the next steps.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        app.await("the reports sent", () -> storedReports() == 0);
        // Every report stored before the run, plus the new one, reaches the server, and the new
        // one arrives last.
        assertEquals(sent + stored + 1, VendorHttpServer.logReports().size());
        // No robot serial number was learned, so the SN field of the new report holds the text
        // "null".
        assertEquals("null", VendorHttpServer.logReports().get(sent + stored).get(RobotProvider.SN));
    }

    @Test
    public void helpVideoIsCued() throws Exception {
        AppDriver app = wifiConfig();
        app.click(R.id.device_wifi_watch_tutorial_layout);
        app.await(ActivityYouTobe.class);
        // The video screen is expected to show a text line naming the video it cued.
        app.awaitText("Video: Mw7SLBlxBIc");
        app.click(R.id.youtube_exit_image);
        app.await(ActivityDeviceWifiConfig.class);
    }
}
