/*
 * Robolectric tests that drive GlobalRender directly. They add rectangles and lines, hit-test
 * handles and bodies, drag corners and whole shapes, delete through the top button, and restore
 * walls loaded from the robot.
 */
package com.dorrorix.v1.prender;

import com.dorrorix.v1.glview.GlobalView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.*;

/**
 * Areas and walls of the v1 map, in GL units with screen resolution 0.01 and map resolution 0.02, so
 * getAreaData reports twice the GL values in metres.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaMapTest {
    private GlobalRender render;

    @Before
    public void setUp() {
        // Both values are static and shared by every render, so they are set before each
        // construction.
        GlobalView.mScreenResolution = 0.01f;
        GlobalRender.sRobotPose[0] = 5;
        GlobalRender.sRobotPose[1] = 5;
        render = new GlobalRender(RuntimeEnvironment.getApplication());
    }

    /**
     * Drops the three leading values, leaving only the corner coordinates.
     */
    private float[] pose(int i) {
        float[] d = render.getAreaData().get(i);
        return Arrays.copyOfRange(d, 3, d.length);
    }

    @Test
    public void areaIsAddedResizedMovedAndDeleted() {
        render.addVWallRect(0.07f, 1);
        assertEquals(1, render.getAreaNumber());
        // left -0.23, top 0.37, right 0.17, bottom -0.03 (TL, BL, BR, TR)
        assertArrayEquals(new float[]{-0.46f, 0.74f, -0.46f, -0.06f, 0.34f, -0.06f, 0.34f, 0.74f}, pose(0), 1e-4f);

        // 0 means the press is within 0.1 of corner 0, the top-left one, so the drag that follows
        // moves only the left and top edges.
        assertEquals(0, render.isInCircle(0.1f, -0.22f, 0.36f));
        render.editAreaMap(new float[]{-0.23f, 0.37f}, new float[]{-0.33f, 0.47f});
        assertArrayEquals(new float[]{-0.66f, 0.94f, -0.66f, -0.06f, 0.34f, -0.06f, 0.34f, 0.94f}, pose(0), 1e-4f);

        // -1 means no handle is hit. The press is inside the body, so the drag moves the whole
        // shape by 0.1, and left goes from -0.33 to -0.23, reported as -0.46.
        assertEquals(-1, render.isInCircle(0.1f, 0, 0.2f));
        assertTrue(render.detectPressPoint(0, 0.2f));
        render.editAreaMap(new float[]{0, 0.2f}, new float[]{0.1f, 0.2f});
        assertArrayEquals(new float[]{-0.46f, 0.94f, -0.46f, -0.06f, 0.54f, -0.06f, 0.54f, 0.94f}, pose(0), 1e-4f);

        // A press outside releases the selection, so the delete button cannot be hit until the
        // shape is pressed again.
        assertFalse(render.detectPressPoint(2, 2));
        assertEquals(-1, render.isInCircle(0.1f, 0.04f, 0.77f));
        assertTrue(render.detectPressPoint(0, 0.2f));
        // delete button: centre of the top edge, 24 screen units above it (0.71)
        assertEquals(5, render.isInCircle(0.1f, 0.04f, 0.77f));
        assertEquals(0, render.getAreaNumber());
    }

    @Test
    public void serverWallIsRestoredAndLineIsHit() {
        float[] wall = {0, 1, 0, 0, 1, 0, 1, 1};
        render.updateVWallData(1, new Vector<>(Arrays.asList(7)), new Vector<>(Arrays.asList(wall)));
        assertEquals(7, (int) render.getAreaData().get(0)[0]);
        assertArrayEquals(wall, pose(0), 1e-4f);
        render.setAreaEdit(true);
        assertTrue(render.detectPressPoint(0.25f, 0.25f));
        // A 0.25 move in GL units is reported doubled, taking the left edge from 0 to 0.5.
        render.editAreaMap(new float[]{0.25f, 0.25f}, new float[]{0.5f, 0.25f});
        assertEquals(0.5f, pose(0)[0], 1e-4f);
        assertTrue(render.isChangeArea());
        render.restoreArea();
        assertArrayEquals(wall, pose(0), 1e-4f);

        render.addVWallRect(0.07f, 2); // line from (0.07, 0.23) to (-0.18, -0.07)
        assertEquals(2, render.getAreaNumber());
        assertEquals(2f, render.getAreaData().get(1)[2], 0);
        // (-0.055, 0.08) is the line's midpoint; (-0.3, 0.08) lies past its left end.
        assertTrue(render.detectPressPoint(-0.055f, 0.08f));
        assertFalse(render.detectPressPoint(-0.3f, 0.08f));
    }

    @Test
    public void cornerDraggedPastOppositeEdgesStopsShortOfThem() {
        render.addVWallRect(0.07f, 1); // left -0.23, top 0.37, right 0.17, bottom -0.03
        assertEquals(0, render.isInCircle(0.1f, -0.23f, 0.37f));
        // Left stops at 0.17 - 0.2 = -0.03 and top at -0.03 + 0.2 = 0.17, reported doubled as
        // -0.06 and 0.34.
        render.editAreaMap(new float[]{-0.23f, 0.37f}, new float[]{0.67f, -0.5f});
        // left and top stop 0.2 (the smallest side) short of right and bottom
        assertArrayEquals(new float[]{-0.06f, 0.34f, -0.06f, -0.06f, 0.34f, -0.06f, 0.34f, 0.34f}, pose(0), 1e-4f);
        assertTrue(render.detectPressPoint(0.07f, 0.07f));
    }
}
