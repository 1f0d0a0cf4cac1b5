/*
 * Robolectric tests that edit shapes as a user would, by sending MotionEvents to GlobalView's
 * onTouchEvent, and then read the results back through RobotMapApi. The counters record deletions
 * and refused spot points.
 */
package com.dorrorix.v2.glview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.dorrorix.v2.common.RobotMapApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Vector;

/**
 * Shapes are edited through touches; with no map the resolution is 0.05 m, the view is
 * 1000 x 1000 px at scale 1, so a new rectangle is 3 m wide, handles take 0.75 m and the delete
 * button sits 1.5 m above the top.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlobalViewTest {
    private RobotMapApi mApi;
    private GlobalView mView;
    private int mDeleted;
    private int mSpotRefused;
    private long mTime;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        mApi = new RobotMapApi();
        mApi.initMapView(context, new FrameLayout(context));
        mView = mApi.getGlobalView();
        mApi.setDeleteVWallRectListener(() -> mDeleted++);
        mApi.setSpotDetectListener(() -> mSpotRefused++);
        // These sizes are static, so they are set before any touch in each test.
        GlobalView.mViewWidth = GlobalView.mViewHeight = GlobalView.mViewMaxOutLine = 1000;
    }

    /** A touch at (x, y) metres. */
    private void touch(int action, float x, float y) {
        // x grows to the right and y upward from the centre, so (0, 0) is pixel (500, 500). Each
        // event comes 100 ms after the one before.
        float k = GlobalView.mScreenResolution / 0.05f;
        mTime += 100;
        MotionEvent event = MotionEvent.obtain(0, mTime, action, (x * k + 1) * 500, (1 - y * k) * 500, 0);
        mView.onTouchEvent(event);
        event.recycle();
    }

    /** A tap; it also selects the shape under it (getAreaData releases them all). */
    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    private void assertData(float[] expected, int index) {
        assertArrayEquals(expected, mApi.getAreaData().get(index), 1e-3f);
    }

    @Test
    public void areaIsAddedMovedAndDeleted() {
        mApi.setCurrentCleanMode(6, true);
        // The third value, 4, goes with the eight coordinates that follow; the wall test shows it
        // dropping to 0 when they are gone.
        assertEquals(0, mApi.addCleanArea(false));
        assertData(new float[]{1, 1, 4, -1.5f, 1.5f, -1.5f, -1.5f, 1.5f, -1.5f, 1.5f, 1.5f}, 0);

        // A press inside the body drags the whole square by (1, 0.5).
        drag(0, 0, 1, 0.5f);
        assertData(new float[]{1, 1, 4, -0.5f, 2, -0.5f, -1, 2.5f, -1, 2.5f, 2}, 0);

        // The tap selects the square again. The delete button is then at the top edge's centre x
        // of 1 and at y 2 + 1.5 = 3.5.
        tap(1, 0.5f);
        touch(MotionEvent.ACTION_DOWN, 1, 3.5f);
        assertEquals(0, mApi.getAreaNumber(false));
        assertTrue(mApi.getAreaData().isEmpty());
    }

    @Test
    public void wallFromRobotIsResizedDeletedAndReported() {
        mApi.setCurrentCleanMode(7, true);
        mApi.updateAreaData(true, 1, new Vector<>(Arrays.asList(7)), new Vector<>(Arrays.asList(1)),
                new Vector<>(Arrays.asList(new float[]{-1, 1, -1, -1, 1, -1, 1, 1})));
        assertData(new float[]{7, 1, 4, -1, 1, -1, -1, 1, -1, 1, 1}, 0);

        // getAreaData released the selection, so this tap selects the wall first. The press at
        // corner (1, 1) falls within the handle, so only top and right move, to 1.5.
        tap(0, 0);
        drag(1, 1, 1.5f, 1.5f);
        assertData(new float[]{7, 1, 4, -1, 1.5f, -1, -1, 1.5f, -1, 1.5f, 1.5f}, 0);

        tap(0, 0);
        // The delete button sits at x (-1 + 1.5) / 2 = 0.25 and y 1.5 + 1.5 = 3. Afterwards the
        // robot's wall stays listed, with id 7 and no coordinates.
        touch(MotionEvent.ACTION_DOWN, 0.25f, 3);
        assertEquals(1, mDeleted);
        assertData(new float[]{7, 1, 0}, 0);

        assertEquals(0, mApi.addWallArea(true, 1));
        assertEquals(2, mApi.getAreaData().size());
        assertEquals(8, mApi.getAreaData().get(1)[0], 0);
    }

    @Test
    public void spotOnWallIsRefused() {
        mApi.updateAreaData(true, 1, new Vector<>(Arrays.asList(7)), new Vector<>(Arrays.asList(1)),
                new Vector<>(Arrays.asList(new float[]{-1, 1, -1, -1, 1, -1, 1, 1})));
        mApi.setCurrentCleanMode(8, true);
        // A spot inside the wall is refused through the listener and leaves no navigation pose.
        // The spot at (2, -1), outside the wall, is kept.
        tap(0, 0);
        assertEquals(1, mSpotRefused);
        assertNull(mApi.userGetSettingNavigationPose());

        tap(2, -1);
        assertArrayEquals(new float[]{2, -1}, Arrays.copyOf(mApi.userGetSettingNavigationPose(), 2), 1e-3f);
    }
}
