/*
 * Drives the app under Robolectric against stub robot 1003 and checks the map-v1 control screen's
 * clean modes through its views and the stub's reported workMode. Each test first calls home(),
 * which hands robot 1003 to the demo account, logs in and waits for the map. mode() then picks a
 * clean mode by its label in the mode grid. Results are read back from the stub's JSON status and
 * from static app state: GlobalRender.sRobotPose for the robot's drawn position and
 * AppCache.wallInfo for walls read from the robot.
 */
package com.quadanex.cleanrobot.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.dorrorix.v1.glview.GlobalView;
import com.dorrorix.v1.prender.GlobalRender;
import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.nativecaller.StubRobot;
import com.quadanex.cleanrobot.utils.AppCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Old-firmware robot 1003 made the demo account's default, so the control tab is HomeFragment (map v1). */
@RunWith(RobolectricTestRunner.class)
public class ControlV1JobsTest {

    private AppDriver home() throws Exception {
        AppDriver app = AppDriver.start();
        // Ownership is set before logging in, so the robot already belongs to the account when the
        // login finishes and the control tab is chosen.
        NativeCaller.own(1003, AppDriver.DEMO_ACCOUNT);
        app.logIn(AppDriver.DEMO_ACCOUNT, AppDriver.DEMO_PASSWORD);
        // Waits for both conditions because map() reads the first child of home_map, which is only
        // there once the fragment is up.
        app.await("home with a map", () -> app.describe().startsWith("ActivityMain / HomeFragment") && map(app).isMapInitialized());
        return app;
    }

    private static GlobalView map(AppDriver app) {
        // The GL map view is taken as the first child of the home_map container; the cast fails if
        // anything else is added there first.
        return (GlobalView) ((FrameLayout) app.current().findViewById(R.id.home_map)).getChildAt(0);
    }

    /**
     * Opens the clean-mode picker, then climbs from the label's text view to the cell that is a
     * direct child of the GridView, since getPositionForView needs that cell. The step() calls let
     * posted main-thread work run before and after the click.
     */
    private static void mode(AppDriver app, String name) {
        app.click(R.id.home_clean_mode_image);
        View item = app.findText(name);
        while (!(item.getParent() instanceof GridView)) item = (View) item.getParent();
        GridView grid = (GridView) item.getParent();
        int position = grid.getPositionForView(item);
        app.step();
        grid.performItemClick(item, position, position);
        app.step();
    }

    private static int workMode() {
        // Reads the mode the stub robot reports for 1003, so assertions check what reached the
        // robot rather than what the screen shows.
        return StubRobot.status(1003).get("workMode").getAsInt();
    }

    @Test
    public void edgeCleanShowsWorkAndMapThenStopReturnsToIdle() throws Exception {
        AppDriver app = home();
        mode(app, "Edges");
        app.awaitText("Cleaning");
        app.awaitText("Edges");
        assertEquals(25, workMode());
        // A copy is kept because sRobotPose is compared later; comparing against the same array
        // would always be equal.
        float[] pose = GlobalRender.sRobotPose.clone();
        app.await("robot moving on the map", () -> !Arrays.equals(pose, GlobalRender.sRobotPose));
        // Pausing from edge mode must bring the status text back to Online and the stub's workMode
        // to 0.
        app.click(R.id.home_pause_image);
        app.awaitText("Online");
        assertEquals(0, workMode());
    }

    @Test
    public void virtualWallSavedIsReadBackFromRobot() throws Exception {
        // A normal clean is started and paused first; the stub then reports workMode 4, the state
        // in which the wall editor is opened here.
        AppDriver app = home();
        app.click(R.id.home_play_image);
        app.awaitText("Cleaning");
        app.click(R.id.home_pause_image);
        app.awaitText("Online");
        assertEquals(4, workMode());
        mode(app, "Virtual wall");
        app.await("wall editor", () -> app.current().findViewById(R.id.home_add_area_layout).isShown());
        app.click(R.id.home_add_area_layout);
        // Keeps elements 3 to 10 (eight values) of the first drawn area, the part later compared
        // with the wall the robot sends back.
        float[] drawn = Arrays.copyOfRange(map(app).getAreaData().get(0), 3, 11);
        app.click(R.id.home_play_image);
        // Matching the first value as well as the count makes sure the wall in AppCache is the one
        // just drawn and not an older entry.
        app.await("wall read back", () -> AppCache.wallInfo.size() == 1 && AppCache.wallInfo.get(0)[0] == drawn[0]);
        assertArrayEquals(drawn, AppCache.wallInfo.get(0), 1e-4f);
        app.awaitText("Cleaning");
    }

    @Test
    public void manualDriveEntersAndLeavesManualControl() throws Exception {
        AppDriver app = home();
        // Copied before manual mode so the later check compares against the pose from before the
        // drive.
        float[] before = GlobalRender.sRobotPose.clone();
        mode(app, "Manual");
        app.await("manual screen", () -> app.describe().contains("ManualControlFragment"));
        View pad = app.current().findViewById(R.id.control_view);
        long t = SystemClock.uptimeMillis();
        // Presses the pad at its horizontal centre and one pixel from its top; both down and up
        // use the same timestamps.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, 1, 0));
        // Several settle() calls while the pad is held give the drive commands time to reach the
        // stub robot before release.
        for (int i = 0; i < 6; i++) app.settle();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, pad.getWidth() / 2f, 1, 0));
        app.click(R.id.title_back);
        app.await("home again", () -> app.describe().startsWith("ActivityMain / HomeFragment") && !app.describe().contains("Manual"));
        // Leaving manual control through the back button must return the robot to workMode 0.
        assertEquals(0, workMode());
        // Passes once the second pose value grows past its value before the drive.
        app.await("robot moved on the map", () -> GlobalRender.sRobotPose[1] > before[1]);
    }

    @Test
    public void warningBannerShowsDockTipAndFault() throws Exception {
        AppDriver app = home();
        View banner = app.current().findViewById(R.id.home_rl_warn);
        TextView tip = app.current().findViewById(R.id.home_tv_warn_tip);
        // With the robot idle and full, the warning banner is expected to show the charged tip.
        app.await("charged banner", () -> banner.isShown() && "Fully charged".contentEquals(tip.getText()));
        app.click(R.id.home_play_image);
        app.await("banner hidden", () -> !banner.isShown());
        app.click(R.id.home_pause_image);
        // Waits for the play button to reappear so the next click starts a clean rather than
        // pausing one.
        app.await("paused", () -> app.current().findViewById(R.id.home_play_image).isShown());
        // Setting the battery to 5 on the stub makes the next start attempt fail with the
        // low-battery fault shown in the same banner.
        StubRobot.setBattery(1003, 5);
        app.click(R.id.home_play_image);
        String fault = app.current().getString(R.string.fault_low_start_battery);
        app.await("fault banner", () -> banner.isShown() && fault.contentEquals(tip.getText()));
    }
}
