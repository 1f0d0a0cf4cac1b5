/*
 * Robolectric tests that feed raw map frames, by numeric type, into RobotMapApi and check the
 * state the render builds, reading private fields by reflection. Payloads are little-endian floats
 * and ints, and grids are zlib-compressed. The listener counts callGetLidarMap in lidar and
 * callRefreshMap in refresh, so tests can tell which frames led to which call.
 */
package com.dorrorix.v1.common;

import android.content.Context;
import android.widget.FrameLayout;

import com.dorrorix.v1.glview.MapDataParseListener;
import com.dorrorix.v1.prender.GlobalRender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import static com.dorrorix.v1.glview.GlobalView.mScreenResolution;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RobotMapApiTest {
    private final RobotMapApi api = new RobotMapApi();
    private int lidar;
    private int refresh;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        api.initMapView(context, new FrameLayout(context));
        api.setMapDataParseListener(new MapDataParseListener() {
            public void isGetGlobalData(boolean received) { }
            public void callGetLidarMap() { lidar++; }
            public void callRefreshMap() { refresh++; }
        });
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] floats(float... values) {
        ByteBuffer b = le(values.length * 4);
        for (float v : values) b.putFloat(v);
        return b.array();
    }

    private static byte[] zlib(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) { z.write(data); }
        return out.toByteArray();
    }

    /** 4001 payload: MapHead at 0.1 m per cell with min (0, 0). */
    private static byte[] map(int sx, int sy, byte[] cells) throws Exception {
        // Seven header values of 4 bytes each make the 28 bytes that come before the cells.
        return zlib(le(28 + cells.length).putInt(sx).putInt(sy).putFloat(sx * 0.1f).putFloat(sy * 0.1f)
                .putFloat(0).putFloat(0).putFloat(0.1f).put(cells).array());
    }

    /** Hands a frame over as HomeFragment does and waits until the render thread has parsed it. */
    private void send(int id, byte[] data) throws Exception {
        api.parseMapData(id, data);
        CountDownLatch done = new CountDownLatch(1);
        // The countdown waits behind the frame's work, so a parse that never finishes fails the
        // test after 5 seconds.
        api.getGlobalView().queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static Object field(Object o, String name) throws Exception {
        // Walks up the class chain so that superclass fields are found too. The lookup error is
        // rethrown only once Object has been searched.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c == Object.class) throw e;
            }
        }
    }

    @Test
    public void framesBecomeMapState() throws Exception {
        // A pose sent before any grid does not mark the map as initialized.
        send(4003, floats(9, 9, 0));
        assertFalse(api.isMapInitialized());
        byte[] cells = {1, 1, -1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0};
        send(4001, map(6, 3, cells));
        Object render = field(api.getGlobalView(), "mRender");
        Object grid = field(render, "mGridMap");
        assertTrue(api.isMapInitialized());
        assertEquals(6, field(grid, "mSizeX"));
        assertEquals(3, field(grid, "mSizeY"));
        assertArrayEquals(cells, (byte[]) field(grid, "mGridData"));
        assertEquals(1, lidar);

        send(4003, floats(0.5f, -0.2f, 1f));
        // A pose of 0.5 m, -0.2 m at 0.1 m per cell is cell (5, -2), stored in sRobotPose times
        // the screen resolution. The robot object keeps the metre pose.
        assertArrayEquals(new float[]{5 * mScreenResolution, -2 * mScreenResolution}, GlobalRender.sRobotPose, 1e-6f);
        assertArrayEquals(new float[]{0.5f, -0.2f, 1f}, (float[]) field(field(render, "mRobot"), "mPose"), 0);
        send(4012, floats(0.1f, 0.2f, 0));
        // The heading arrives as 0 and is expected as π/2 on the charge base.
        assertArrayEquals(new float[]{0.1f, 0.2f, (float) Math.PI / 2}, (float[]) field(field(render, "mChargeBase"), "mPose"), 1e-6f);

        // Band of 0.35 m = 1 cell each side at 0.1 m: 4008 covers columns 0-2, 4011 columns 4-5; the
        // obstacle and the unknown cell stay.
        send(4008, floats(0.1f, 0.1f, 0.1f, 0.1f));
        // 4 bytes for the int 7 and 16 for the four floats make the 20.
        send(4011, le(20).putInt(7).put(floats(0.5f, 0.1f, 0.5f, 0.1f)).array());
        // Column 3 lies between the two bands and keeps its 1 in every row.
        assertArrayEquals(new byte[]{2, 2, -1, 1, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 1, 2, 0},
                (byte[]) field(grid, "mGridData"));
    }

    @Test
    public void shortOrCorruptMapIsDropped() throws Exception {
        // Three bad grids in turn: bytes that are not zlib data, a header cut off after 12 bytes,
        // and 17 cells where 6 × 3 needs 18. Each one calls callRefreshMap and sets no map.
        send(4001, new byte[]{1, 2, 3});
        send(4001, zlib(le(12).putInt(6).putInt(3).putFloat(0.6f).array()));
        send(4001, map(6, 3, new byte[17]));
        assertFalse(api.isMapInitialized());
        assertEquals(3, refresh);
        assertEquals(0, lidar);
        // A well-formed 2 × 1 grid is still accepted afterwards, so earlier rejections do not
        // block later frames.
        send(4001, map(2, 1, new byte[]{1, 1}));
        assertTrue(api.isMapInitialized());
    }

    @Test
    public void viewMovesToNewLayout() {
        FrameLayout layout = new FrameLayout(RuntimeEnvironment.getApplication());
        // Initializing again with another layout must move the existing map view into it.
        api.initMapView(RuntimeEnvironment.getApplication(), layout);
        assertSame(layout, api.getGlobalView().getParent());
    }
}
