/*
 * Robolectric tests for RobotMapApi's 4015 frames. frame writes a little-endian header (an id, a
 * bit mask and a 1), then one block for each set mask bit. parse hands the frame over and runs the
 * main looper, so posted listener calls arrive before the asserts. Statuses and whole-map requests
 * are gathered in two lists, and the render is read from GlobalView's private mRender.
 */
package com.dorrorix.v2.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.dorrorix.v2.bean.StatusInfo;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.prender.GlobalRender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RobotMapApiTest {
    // 4 x 3 cells, row 0 first: non-zero cells span columns 1-2 of rows 0-1.
    private static final byte[] CELLS = {0, 1, 1, 0, 0, 1, -1, 0, 0, 0, 0, 0};
    private final List<StatusInfo> mStatus = new ArrayList<>();
    private final List<Integer> mMapRequests = new ArrayList<>();
    private RobotMapApi mApi;
    private GlobalRender mRender;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mApi = new RobotMapApi();
        mApi.initMapView(context, new FrameLayout(context));
        mApi.setStatusListener(mStatus::add);
        mApi.setMapListener(mMapRequests::add);
        Field render = GlobalView.class.getDeclaredField("mRender");
        render.setAccessible(true);
        mRender = (GlobalRender) render.get(mApi.getGlobalView());
    }

    /**
     * One deflate call writes into a buffer 64 bytes longer than the input, which is room for the
     * short arrays used here. The result is cut to the bytes written.
     */
    static byte[] zlib(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] out = new byte[data.length + 64];
        int n = deflater.deflate(out);
        return Arrays.copyOf(out, n);
    }

    private static byte[] frame(int headId, int mask, byte[] zipped) {
        // The frame is built in a 1024-byte buffer and trimmed to its written length.
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(headId).putInt(mask).putInt(1);
        // The test reads working mode 1, battery 3, history map 8 and getFaultCode 10 from these
        // ten ints.
        if ((mask & 1) != 0) for (int i = 1; i <= 10; i++) b.putInt(i);
        if ((mask & 2) != 0) b.putFloat(0.5f).putFloat(0.25f).putFloat(1.5f).putInt(1);
        if ((mask & 4) != 0) b.putFloat(-0.5f).putFloat(0.1f).putFloat(0);
        if ((mask & 8) != 0) {
            // Cells are 4 × 3 at 0.05. The expected areas treat -1 and -2 as the x and y of cell
            // (0, 0), and the zipped length and bytes follow.
            b.putInt(4).putInt(3).putFloat(0.05f).putFloat(-1).putFloat(-2).putFloat(0).putFloat(1);
            b.putInt(zipped.length).put(zipped);
        }
        if ((mask & 16) != 0) b.putInt(2).putFloat(0).putFloat(0).putInt(1).putFloat(0.1f).putFloat(0).putInt(1);
        if ((mask & 512) != 0) b.putFloat(0.3f).putFloat(-0.2f);
        return Arrays.copyOf(b.array(), b.position());
    }

    private void parse(byte[] data) {
        mApi.parseMapData(4015, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fullFrameReachesListenerAndMap() {
        // 0x21F sets bits 1, 2, 4, 8, 16 and 512, so every block is present.
        byte[] data = frame(7, 0x21F, zlib(CELLS));
        parse(data);

        assertEquals(1, mStatus.size());
        StatusInfo status = mStatus.get(0);
        assertEquals(1, status.getWorkingMode());
        assertEquals(3, status.getBatteryPercent());
        assertEquals(8, status.getHasHistoryMap());
        assertEquals(10, status.getFaultCode());
        assertEquals(7, mApi.getMapHeadId());
        assertSame(data, mApi.getCacheGlobal());
        float s = GlobalView.mScreenResolution;
        // As left, top, right and bottom: columns 1 and 2 at -1 + c × 0.05 m are -19 and -18
        // cells, and rows 0 and 1 at -2 + r × 0.05 m are -40 and -39, each times the screen
        // resolution.
        assertArrayEquals(new float[]{-19 * s, -39 * s, -18 * s, -40 * s}, mRender.getValidAreaSide(), 1e-4f);
        // The centre of that box, then a width and height of one cell each.
        assertArrayEquals(new float[]{-18.5f * s, -39.5f * s, s, s}, mRender.getValidArea(), 1e-4f);
        assertArrayEquals(new float[]{0.5f, 0.25f, 1.5f}, mRender.getRobotPose(), 0);
        assertArrayEquals(new float[]{-0.5f, 0.1f, 0}, mRender.getChargeBasePose(), 0);
        assertArrayEquals(new float[]{0.3f, -0.2f}, Arrays.copyOf(mApi.userGetSettingNavigationPose(), 2), 0);

        // A frame without the grid asks for the whole map only when it names another map; a
        // frame may come zlib-wrapped whole.
        parse(frame(7, 0x202, null));
        assertEquals(0, mMapRequests.size());
        parse(zlib(frame(8, 0x202, null)));
        assertEquals(Arrays.asList(0x2FF), mMapRequests);
    }

    @Test
    public void shortOrCorruptFrameIsDropped() {
        // None of these four frames may change state. One is three bytes short, one has an extra
        // byte at the end, one has grid bytes that are not zlib data, and one inflates to 11 cells
        // where 4 × 3 needs 12.
        byte[] good = frame(7, 0x21F, zlib(CELLS));
        parse(Arrays.copyOf(good, good.length - 3));
        parse(Arrays.copyOf(good, good.length + 1));
        parse(frame(7, 0x21F, new byte[]{1, 2, 3}));
        parse(frame(7, 0x21F, zlib(Arrays.copyOf(CELLS, 11))));

        assertEquals(0, mStatus.size());
        assertEquals(0, mApi.getMapHeadId());
        assertFalse(mApi.isMapInitialized());
        assertNull(mApi.getCacheGlobal());
        // Even the robot pose, which comes before the bad grid, is not applied.
        assertNull(mRender.getRobotPose());
    }

    @Test
    public void viewMovesToNewLayout() {
        FrameLayout layout = new FrameLayout(RuntimeEnvironment.getApplication());
        mApi.initMapView(RuntimeEnvironment.getApplication(), layout);
        assertSame(layout, mApi.getGlobalView().getParent());
    }
}
