/*
 * Drives the map-v2 control screen of demo robot 1001 and checks clean modes, area editing and
 * spot cleaning against the stub robot. home() fixes the GL surface size, logs in, skips the
 * first-clean tip and waits until the map API held by HomeNewFragment reports an initialised map.
 * Private app and stub state is read through the reflective get() helper: the fragment's map API,
 * the render's colour grid and StubRobot's robot entries. mode() picks a mode by its grid position
 * in the clean-mode dialog.
 */
package com.quadanex.cleanrobot.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorrorix.v2.common.RobotMapApi;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.prender.GlobalRender;
import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.StubRobot;
import com.quadanex.cleanrobot.ui.fragment.HomeNewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

/** The demo robot 1001 has memory-map firmware, so the control tab is HomeNewFragment (map v2). */
@RunWith(RobolectricTestRunner.class)
public class ControlV2JobsTest {
    /**
     * Positions of the modes in the clean-mode dialog's grid, passed straight to performItemClick.
     */
    private static final int AUTO = 0, AREA = 6, WALL = 7, SPOT = 8;

    /** Logs in, passes the first-clean tip and waits for the robot's map; the GL surface is taken as 1000 px square. */
    private static AppDriver home() throws Exception {
        // These static sizes are set before the screens are built; the spot test converts map
        // points to screen pixels through the render that uses them.
        GlobalView.mViewWidth = GlobalView.mViewHeight = GlobalView.mViewMaxOutLine = 1000;
        AppDriver app = AppDriver.login(AppDriver.DEMO_ACCOUNT, AppDriver.DEMO_PASSWORD);
        app.awaitText("Skip");
        app.click("Skip");
        // api() returns null until HomeNewFragment is attached, so the null check must come before
        // isMapInitialized.
        app.await("home with a map", () -> api(app) != null && api(app).isMapInitialized());
        return app;
    }

    /**
     * Given a Class, reads a static field declared on it; otherwise reads an instance field
     * declared on the object's own runtime class. getDeclaredField does not search superclasses,
     * so a field inherited from a parent is not found.
     */
    private static Object get(Object o, String name) throws Exception {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    /**
     * Scans the activity's fragments for HomeNewFragment and returns its private map API; returns
     * null when that fragment is not among them.
     */
    private static RobotMapApi api(AppDriver app) throws Exception {
        for (Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeNewFragment) return (RobotMapApi) get(f, "mRobotMapApi");
        }
        return null;
    }

    private static void mode(AppDriver app, int position) {
        app.click(R.id.home_clean_mode_image);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_clean_mode_grid_view)).performItemClick(null, position, position);
        app.step();
    }

    private static Object robot(String field) throws Exception {
        // Looks up robot 1001 in StubRobot's static ROBOTS map and reads one of its fields, such
        // as the spot the robot received.
        return get(((Map<?, ?>) get(StubRobot.class, "ROBOTS")).get(1001), field);
    }

    private static int workMode() {
        return StubRobot.status(1001).get("workMode").getAsInt();
    }

    /** Whether the map shows cells in the cover colour, painted from the robot's track. */
    private static boolean covered(AppDriver app) throws Exception {
        // Reaches the render's grid map through three private fields and scans its colour bytes
        // four at a time. Only the first three bytes of each cell are compared, and the scan stops
        // at the first match.
        byte[] c = (byte[]) get(get(get(api(app).getGlobalView(), "mRender"), "mGridMap"), "mColorData");
        for (int i = 0; i < c.length; i += 4) if (c[i] == (byte) 207 && c[i + 1] == (byte) 234 && c[i + 2] == (byte) 241) return true;
        return false;
    }

    @Test
    public void autoCleanRunsWithLiveMap() throws Exception {
        AppDriver app = home();
        app.click("Clean");
        app.awaitText("Cleaning");
        // Clean from the home screen must put the stub into workMode 1 before any coverage is
        // checked.
        assertEquals(1, workMode());
        app.await("cover on the map", () -> covered(app));
    }

    @Test
    public void areaSavedIsReadBackAndCleanedThenStopReturnsToIdle() throws Exception {
        AppDriver app = home();
        // Clean in the wall editor with no walls saves nothing and starts the clean; once it is
        // stopped, the area editor below must still open and stay open.
        mode(app, WALL);
        app.await("wall editor", () -> app.current().findViewById(R.id.home_add_area_layout).isShown());
        app.click("Clean");
        app.awaitText("Cleaning");
        app.click("Stop");
        // Any mode other than 1 counts as stopped here, since the check only needs the clean to
        // have ended before the area editor opens.
        app.await("paused", () -> workMode() != 1);
        mode(app, AREA);
        app.await("area editor", () -> app.current().findViewById(R.id.home_add_area_layout).isShown());
        // Opening the area editor alone already puts the robot in workMode 35; starting the clean
        // then moves it to 30.
        assertEquals(35, workMode());
        app.click(R.id.home_add_area_layout);
        float[] drawn = api(app).getAreaData().get(0);
        app.click("Clean");
        app.awaitText("Cleaning");
        assertEquals(30, workMode());
        // Choosing auto mode ends the area clean, and the wait also needs the map to hold no
        // areas, so the later read-back is really from the robot.
        mode(app, AUTO);
        app.await("idle", () -> workMode() == 0 && app.findText("Online") != null && api(app).getAreaNumber(false) == 0);
        mode(app, AREA);
        app.await("area read back", () -> api(app).getAreaNumber(false) == 1);
        assertArrayEquals(drawn, api(app).getAreaData().get(0), 1e-4f);
        // Areas read back when the editor opens start no clean and leave the editor open.
        assertEquals(35, workMode());
        assertTrue(app.current().findViewById(R.id.home_add_area_layout).isShown());
    }

    @Test
    public void spotPointReachesRobot() throws Exception {
        AppDriver app = home();
        mode(app, SPOT);
        // Waits for both the robot's mode and the Spot label, so the editor is ready before the
        // map is touched.
        app.await("spot editor", () -> workMode() == 14 && app.findText("Spot") != null);
        GlobalView view = api(app).getGlobalView();
        // Scale from the robot's coordinates to the render's GL units as the test assumes it; the
        // final check expects the tap at (0.5k, 2k) to reach the robot as (0.5, 2).
        float k = GlobalView.mScreenResolution / 0.05f;
        // Converts that GL point to the view's pixel position, where the touch events are sent.
        int[] p = ((GlobalRender) get(view, "mRender")).glPointToViewPoint(0.5f * k, 2 * k);
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // A down and an up at the same point 100 ms apart make a tap that places the spot.
        view.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, p[0], p[1], 0));
        app.click("Clean");
        app.awaitText("Cleaning");
        assertEquals(7, workMode());
        // The stub stores the received spot; a tolerance of 0.05 absorbs the rounding of the pixel
        // conversion.
        assertArrayEquals(new float[]{0.5f, 2}, (float[]) robot("spot"), 0.05f);
    }
}
