package com.dorrorix.v2.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorrorix.v2.bean.HistoryPoseInfo;
import com.dorrorix.v2.bean.RobotChargeInfo;
import com.dorrorix.v2.bean.RobotPoseInfo;
import com.dorrorix.v2.bean.SpotInfo;
import com.dorrorix.v2.bean.StatusInfo;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.main.AreaMap;
import com.dorrorix.v2.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Front of the v2 map: decodes binary frame 4015 and passes calls through to one GlobalView.
 * <p>
 * Frame 4015, little-endian (native order), metres and radians; the parts named in mask follow
 * the head in ascending bit order, and no byte may follow the last part:
 * <pre>
 * head         12 B  int32 map_head_id, int32 mask, int32 clean_plan_id
 * bit0 status  40 B  int32 workingMode, chargeState, batteryPercent, cleanTime, cleanSize,
 *                    cleanPreference, repeatClean, hasHistoryMap, faultType, faultCode
 * bit1 robot   16 B  float x, y, phi; int32 update (0 breaks the cover track)
 * bit2 charger 12 B  float x, y, phi
 * bit3 grid  36+n B  int32 w, h; float res, px, py, yaw, zoom; int32 n; n B zlib of w*h cell
 *                    bytes (row-major, row 0 at py; 1 free, 0 unknown, -1 obstacle, 2 covered)
 * bit4 history 4+12k int32 k; k x (float x, y; int32 update (0 breaks the path))
 * bit9 spot     8 B  float x, y
 * </pre>
 * Other mask bits carry no bytes here (as request bits: 8 area list 3502, 10 wall list 3501).
 * A frame may also come whole inside one zlib stream (tried when its first two bytes form a zlib
 * header). A short or corrupt frame is dropped whole. The decoded frame is applied on the main
 * thread. A frame without the grid whose map_head_id differs from the shown grid's asks
 * MapListener for mask | 0xFF. The last frame with a grid is kept for getCacheGlobal.
 */
public class RobotMapApi {
    private static final String TAG = "RobotMapApi";
    public static final int DEVICE_MAP_DATA = 4015;
    public static final int MAX_AREA_NUM = 10;
    private static final int PART_STATUS = 1;
    private static final int PART_ROBOT = 1 << 1;
    private static final int PART_CHARGER = 1 << 2;
    private static final int PART_GRID = 1 << 3;
    private static final int PART_HISTORY = 1 << 4;
    private static final int PART_SPOT = 1 << 9;

    public interface StatusListener {
        void onStatusListener(StatusInfo statusInfo);
    }

    public interface MapListener {
        void onMapListener(int mapId);
    }

    public interface PlanIdListener {
        void onPlanIdListener(int planId);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private GlobalView mGlobalView;
    private StatusListener mStatusListener;
    private MapListener mMapListener;
    private PlanIdListener mPlanIdListener;
    private int mMapHeadId;
    // map_head_id of the grid shown, null while none.
    private Integer mGridMapId;
    private byte[] mLastGrid;
    private volatile byte[] mCacheGlobal;

    /**
     * The view is made once; it leaves its old layout and becomes the new layout's only child.
     */
    public void initMapView(Context context, FrameLayout globalMapLayout) {
        if (mGlobalView == null) {
            mGlobalView = new GlobalView(context);
        }
        if (mGlobalView.getParent() != null) {
            ((ViewGroup) mGlobalView.getParent()).removeView(mGlobalView);
        }
        globalMapLayout.removeAllViews();
        globalMapLayout.addView(mGlobalView);
    }

    public GlobalView getGlobalView() {
        return mGlobalView;
    }

    public void setStatusListener(StatusListener listener) {
        mStatusListener = listener;
    }

    public void setMapListener(MapListener listener) {
        mMapListener = listener;
    }

    public void setPlanIdListener(PlanIdListener listener) {
        mPlanIdListener = listener;
    }

    public void setRobotPoseDetectListener(GlobalView.RobotPoseDetectListener listener) {
        if (mGlobalView != null) mGlobalView.setRobotPoseDetectListener(listener);
    }

    public void setSpotDetectListener(GlobalView.SpotDetectListener listener) {
        if (mGlobalView != null) mGlobalView.setSpotDetectListener(listener);
    }

    public void setChargeBaseDetectListener(GlobalView.ChargeBaseDetectListener listener) {
        if (mGlobalView != null) mGlobalView.setChargeBaseDetectListener(listener);
    }

    public void setDeleteVWallRectListener(GlobalView.DeleteVWallRectListener listener) {
        if (mGlobalView != null) mGlobalView.setDeleteVWallRectListener(listener);
    }

    /**
     * Any thread. Frames other than 4015 are ignored.
     */
    public void parseMapData(int rs_cmd, final byte[] data) {
        if (rs_cmd != DEVICE_MAP_DATA || mGlobalView == null || data == null) {
            return;
        }
        final MapFrame frame;
        try {
            frame = new MapFrame(data);
        } catch (RuntimeException | DataFormatException e) {
            LogUtils.e(TAG, "parseMapData dropped " + data.length + " B : " + e);
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                applyFrame(frame, data);
            }
        });
    }

    private void applyFrame(MapFrame frame, byte[] data) {
        if (frame.cells != null) {
            mCacheGlobal = data;
            mGridMapId = frame.mapHeadId;
            if (!Arrays.equals(frame.grid, mLastGrid)) {
                mLastGrid = frame.grid;
                mGlobalView.updateGlobalMap(frame.width, frame.height, frame.resolution, frame.px,
                        frame.py, frame.yaw, frame.zoom, frame.cells);
                mGlobalView.setShowArea(true);
            }
        } else if (mGridMapId != null && mGridMapId != frame.mapHeadId && mMapListener != null) {
            mMapListener.onMapListener(frame.mask | 0xFF);
        }
        if (frame.charger != null) mGlobalView.updateChargePosition(frame.charger);
        if (frame.history != null) mGlobalView.updateHistoryPath(frame.history);
        if (frame.robot != null) mGlobalView.updateRobotPosition(frame.robot);
        if (frame.spot != null) mGlobalView.updateNavigationPose(frame.spot);
        mGlobalView.requestRender();
        mMapHeadId = frame.mapHeadId;
        if (mPlanIdListener != null) mPlanIdListener.onPlanIdListener(frame.planId);
        if (frame.status != null && mStatusListener != null) mStatusListener.onStatusListener(frame.status);
    }

    private static class MapFrame {
        int mapHeadId, mask, planId, width, height;
        float resolution, px, py, yaw, zoom;
        byte[] cells, grid;
        StatusInfo status;
        RobotPoseInfo robot;
        RobotChargeInfo charger;
        List<HistoryPoseInfo> history;
        SpotInfo spot;

        MapFrame(byte[] data) throws DataFormatException {
            if (data.length > 1 && data[0] == 0x78 && ((0x78 << 8) | (data[1] & 0xFF)) % 31 == 0) {
                try {
                    data = inflate(data, -1);
                } catch (DataFormatException e) {
                    // A plain frame whose first bytes only look like a zlib header.
                }
            }
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
            mapHeadId = buffer.getInt();
            mask = buffer.getInt();
            planId = buffer.getInt();
            if ((mask & PART_STATUS) != 0) status = new StatusInfo(buffer);
            if ((mask & PART_ROBOT) != 0) robot = new RobotPoseInfo(buffer);
            if ((mask & PART_CHARGER) != 0) charger = new RobotChargeInfo(buffer);
            if ((mask & PART_GRID) != 0) {
                int start = buffer.position();
                width = buffer.getInt();
                height = buffer.getInt();
                resolution = buffer.getFloat();
                px = buffer.getFloat();
                py = buffer.getFloat();
                yaw = buffer.getFloat();
                zoom = buffer.getFloat();
                int n = buffer.getInt();
                if (n < 0 || n > buffer.remaining() || width <= 0 || height <= 0 || resolution <= 0) {
                    throw new DataFormatException("grid head");
                }
                byte[] zipped = new byte[n];
                buffer.get(zipped);
                cells = inflate(zipped, width * height);
                grid = Arrays.copyOfRange(data, start, buffer.position());
            }
            if ((mask & PART_HISTORY) != 0) {
                int k = buffer.getInt();
                if (k < 0 || k > buffer.remaining() / 12) throw new BufferUnderflowException();
                history = new ArrayList<>(k);
                for (int i = 0; i < k; i++) history.add(new HistoryPoseInfo(buffer));
            }
            if ((mask & PART_SPOT) != 0) spot = new SpotInfo(buffer);
            if (buffer.hasRemaining()) throw new DataFormatException(buffer.remaining() + " B left");
        }
    }

    /**
     * size -1 takes any length; otherwise the output must be exactly size bytes.
     */
    private static byte[] inflate(byte[] zipped, int size) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(zipped);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("zlib stream cut short");
                }
                out.write(chunk, 0, n);
                if (size >= 0 && out.size() > size) break;
            }
        } finally {
            inflater.end();
        }
        if (size >= 0 && out.size() != size) {
            throw new DataFormatException("cells " + out.size() + " != " + size);
        }
        return out.toByteArray();
    }

    public int getMapHeadId() {
        return mMapHeadId;
    }

    public byte[] getCacheGlobal() {
        return mCacheGlobal;
    }

    public void setBackground(Drawable background) {
        if (mGlobalView != null) mGlobalView.setBackground(background);
    }

    public void resetMap() {
        LogUtils.i(TAG, "resetMap");
        mLastGrid = null;
        mGridMapId = null;
        mCacheGlobal = null;
        if (mGlobalView != null) mGlobalView.resetMap();
    }

    /**
     * The next grid is drawn even if it equals the last one.
     */
    public void clearMd5() {
        mLastGrid = null;
        if (mGlobalView != null) mGlobalView.clearMd5();
    }

    public void reLocation() {
        if (mGlobalView != null) mGlobalView.reLocation();
    }

    public void setCurrentCleanMode(int mode, boolean isEdit) {
        if (mGlobalView != null) mGlobalView.setCleanMode(mode, isEdit);
    }

    public boolean getIsEdit() {
        return mGlobalView != null && mGlobalView.getIsEdit();
    }

    public int getEventMode() {
        return mGlobalView == null ? GlobalView.EVENT_NONE : mGlobalView.getEventMode();
    }

    public boolean isMapInitialized() {
        return mGlobalView != null && mGlobalView.isMapInitialized();
    }

    public void clearAreaMap() {
        if (mGlobalView != null) mGlobalView.clearAreaMap();
    }

    public void clearNavigationPose() {
        if (mGlobalView != null) mGlobalView.clearNavigationPose();
    }

    public int addCleanArea(boolean isVWall) {
        return addWallArea(isVWall, AreaMap.TYPE_RECT);
    }

    /**
     * Adds a shape of the given type (1 rectangle, 2 line) while fewer than MAX_AREA_NUM of its
     * kind exist; returns the count before adding, so MAX_AREA_NUM means none was added.
     */
    public int addWallArea(boolean isVWall, int type) {
        if (mGlobalView == null) {
            return 0;
        }
        int number = mGlobalView.getAreaNumber(isVWall);
        if (number < MAX_AREA_NUM) {
            mGlobalView.addAreaRect(isVWall, type);
            mGlobalView.setAreaEdit(true);
        }
        return number;
    }

    public int getAreaNumber(boolean isVWall) {
        return mGlobalView == null ? 0 : mGlobalView.getAreaNumber(isVWall);
    }

    public Vector<float[]> getAreaData() {
        return mGlobalView.getAreaData();
    }

    /**
     * Callers pass ids before types; GlobalView takes types first.
     */
    public void updateAreaData(boolean isWall, int count, Vector<Integer> ids, Vector<Integer> types,
                               Vector<float[]> points) {
        if (mGlobalView != null) mGlobalView.updateAreaData(isWall, count, types, ids, points);
    }

    public float[] userGetSettingNavigationPose() {
        return mGlobalView.getSettingNavigationPose();
    }

    /**
     * The GL view is not paused: it would lose its context, and GridMap uploads its texture
     * again only when its cells change.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Frames not yet applied are dropped and the view lets go of its listeners and map.
     */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mGlobalView != null) mGlobalView.onDestroy();
    }
}
