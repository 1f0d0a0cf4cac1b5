/*
 * Wraps a single GlobalView map view so a screen can host it and feed it robot data. initMapView
 * creates the view on first use and attaches it to a layout. Until then, most other methods do
 * nothing or return 0 or false. parseMapData queues each incoming buffer onto the view's event
 * queue, where parseCMDMsg routes it by command code to the matching update call on the view. Most
 * codes are dropped until the view reports its map as initialized. The remaining methods pass
 * area, virtual wall, listener and teardown calls straight through to the view.
 */
package com.dorrorix.v1.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorrorix.v1.glview.GlobalView;
import com.dorrorix.v1.glview.MapDataParseListener;
import com.dorrorix.v1.main.AreaMap;
import com.dorrorix.v1.utils.LogUtils;

import java.util.Vector;

public class RobotMapApi {
    /**
     * Upper bound on the view's virtual wall count, checked by addCleanArea and addWallArea before
     * a new area is added.
     */
    public static final int MAX_AREA_NUM = 10;
    /**
     * Command codes for parseMapData; parseCMDMsg switches on them and ignores any other value.
     */
    public static final int DEVICE_MAP_GLOBAL_DATA = 4001;
    public static final int DEVICE_MAP_LIDAR_DATA = 4002;
    public static final int DEVICE_MAP_POSITION_DATA = 4003;
    public static final int DEVICE_MAP_PATH_DATA = 4004;
    public static final int DEVICE_MAP_NAVIGATE_DATA = 4005;
    public static final int DEVICE_MAP_ROBOT_HISTORY = 4006;
    public static final int DEVICE_MAP_RESET = 4007;
    public static final int DEVICE_COVER_PATH = 4008;
    public static final int DEVICE_ROBOT_HISTORY_EXT = 4009;
    public static final int DEVICE_LOCAL_DATA_EXT = 4010;
    public static final int DEVICE_COVER_PATH_EXT = 4011;
    public static final int DEVICE_MAP_CHARGE_POSITION = 4012;
    public static final int DEVICE_MAP_NAVIGATION_POSE = 4013;
    public static final int DEVICE_MAP_ROBOT_HISTORY_POSE = 4014;
    private static final String TAG = "RobotMapApi";
    /**
     * Created lazily by initMapView and reused on later calls; the null checks in the wrappers
     * make calls made before then return defaults instead of touching a view.
     */
    private GlobalView mGlobalView;

    public void setRobotPoseDetectListener(GlobalView.RobotPoseDetectListener listener) {
        if (mGlobalView != null) {
            mGlobalView.setRobotPoseDetectListener(listener);
        }
    }

    public void setDeleteVWallRectListener(GlobalView.DeleteVWallRectListener listener) {
        if (mGlobalView != null) {
            mGlobalView.setDeleteVWallRectListener(listener);
        }
    }

    public void setMapDataParseListener(MapDataParseListener mapDataParseListener) {
        if (mGlobalView != null) {
            mGlobalView.setMapDataParseListener(mapDataParseListener);
        }
    }

    /**
     * Reuses the existing view if there is one. The view is first removed from any previous
     * parent, because Android refuses to add a view that already has a parent. The target layout
     * is then emptied so the map becomes its only child.
     */
    public void initMapView(Context context, FrameLayout globalMapLayout) {
        if (mGlobalView == null) {
            mGlobalView = new GlobalView(context);
        }
        if (mGlobalView.getParent() != null) {
            ((ViewGroup) mGlobalView.getParent()).removeView(mGlobalView);
        }

        if (globalMapLayout.getChildCount() != 0) {
            globalMapLayout.removeAllViews();
        }
        globalMapLayout.addView(mGlobalView);
    }

    public GlobalView getGlobalView() {
        return mGlobalView;
    }

    public void resetMap() {
        LogUtils.i(TAG, "resetMap");
        if (mGlobalView != null) {
            mGlobalView.resetMap();
        }
    }

    public void clearMd5() {
        LogUtils.i(TAG, "clearMd5");
        if (mGlobalView != null) {
            mGlobalView.clearMd5();
        }
    }

    /**
     * Does nothing if initMapView has not run. The runnable holds the caller's array itself, so
     * the buffer should not be rewritten until the queued event has run; mGlobalView is read when
     * the event runs, not when it is queued.
     */
    public void parseMapData(int rs_cmd, byte[] buf) {
        if (mGlobalView == null) {
            return;
        }
        // Parsing runs on the view's render thread
        mGlobalView.queueEvent(new Runnable() {
            @Override
            public void run() {
                parseCMDMsg(rs_cmd, buf, mGlobalView);

            }
        });

    }

    public void setBackground(Drawable background) {
        if (mGlobalView != null) {
            mGlobalView.setBackground(background);
        }
    }

    public void setCurrentCleanMode(int cleanMode, boolean isEdit) {
        if (mGlobalView != null) {
            mGlobalView.setCleanMode(cleanMode, isEdit);
        }
    }

    public void setEdit(boolean isEdit) {

        if (mGlobalView != null) {
            mGlobalView.setAreaEdit(isEdit);
        }
    }

    /**
     * Returns 0 when no view exists yet, the same value as a map with no walls.
     */
    public int getVirtualWallNum() {
        if (mGlobalView != null) {
            return mGlobalView.getSettingVWallNum();
        }
        return 0;
    }

    public void clearAllAreaMap() {
        if (mGlobalView != null) {
            mGlobalView.clearAllAreaMap();
        }
    }

    public void createRectMap(float distance, int type) {
        if (mGlobalView != null) {
            mGlobalView.addVWallRect(distance, type);
        }
    }

    public void updateVWallData(int count, Vector<Integer> ids, Vector<float[]> poses) {
        if (mGlobalView != null) {
            mGlobalView.updateVWallData(count, ids, poses);
        }
    }

    public void setShowArea(boolean showArea) {
        if (mGlobalView != null) {
            mGlobalView.setShowArea(showArea);
        }
    }

    public boolean isShowArea() {
        if (mGlobalView != null) {
            return mGlobalView.isShowArea();
        }
        return false;
    }

    public boolean isMapInitialized() {
        if (mGlobalView != null) {
            return mGlobalView.isMapInitialized();
        }
        return false;
    }

    public void clearNavigationPose() {
        if (mGlobalView != null) {
            mGlobalView.clearNavigationPose();
        }
    }

    /**
     * Returns the wall count read before adding, not after. With 3 walls, a rectangle is added and
     * 3 comes back. With 10, nothing is added, edit mode is not switched on, and 10 comes back.
     * Returns 0 when there is no view.
     */
    public int addCleanArea() {
        if (mGlobalView == null) {
            return 0;
        }
        int num = mGlobalView.getSettingVWallNum();
        if (num < MAX_AREA_NUM) {
            createRectMap(0.07f, AreaMap.TYPE_RECT);
            setEdit(true);
        }
        return num;
    }

    /**
     * Same limit and return rule as addCleanArea, with the caller's type instead of a rectangle.
     */
    public int addWallArea(int type) {
        if (mGlobalView == null) {
            return 0;
        }
        int num = mGlobalView.getSettingVWallNum();
        if (num < MAX_AREA_NUM) {
            createRectMap(0.07f, type);
            setEdit(true);
        }
        return num;
    }

    /**
     * Unlike the other wrappers, this method and getAreaData read mGlobalView without a null
     * check, so initMapView must have run first.
     */
    public float[] userGetSettingNavigationPose() {
        return mGlobalView.getSettingNavigationPose();
    }

    public Vector<float[]> getAreaData() {
        return mGlobalView.getAreaData();
    }

    /**
     * Runs on the view's event queue, reached only through parseMapData. Only global map data and
     * the reset code are acted on before the map is initialized. Every other handled code is
     * dropped until isMapInitialized returns true, some with a log line.
     */
    private void parseCMDMsg(int rsCmd, byte[] buf, GlobalView globalView) {
        LogUtils.i(TAG, "parseCMDMsg: cmd = " + rsCmd + "   , bytes.length = " + buf.length);
        switch (rsCmd) {
            case DEVICE_MAP_GLOBAL_DATA:
                // OutOfMemoryError and any Exception from a global map update are logged and
                // swallowed, so one bad buffer does not abort the queued event.
                try {
                    globalView.updateGlobalMap(buf);
                } catch (OutOfMemoryError e) {
                    LogUtils.e(TAG, "updateGlobalMap OutOfMemoryError : " + e);
                } catch (Exception e) {
                    LogUtils.e(TAG, "updateGlobalMap Exception : " + e);
                }
                break;
            case DEVICE_MAP_LIDAR_DATA:
                if (globalView.isMapInitialized()) {
                    globalView.updateLocalMap(buf);
                }
                break;
            case DEVICE_MAP_POSITION_DATA:
                if (globalView.isMapInitialized()) {
                    globalView.updateRobotPosition(buf);
                } else {
                    LogUtils.i(TAG, "parseCMDMsg: DEVICE_MAP_POSITION_DATA isMapInitialized is false");
                }
                break;
            case DEVICE_MAP_PATH_DATA:
                break;
            // This code and DEVICE_MAP_NAVIGATION_POSE lead to the same updateNavigationPose call.
            case DEVICE_MAP_NAVIGATE_DATA:
                if (globalView.isMapInitialized()) {
                    globalView.updateNavigationPose(buf);
                }
                break;
            case DEVICE_MAP_ROBOT_HISTORY:
                if (globalView.isMapInitialized()) {
                    globalView.updateCoverPath(buf);
                } else {
                    LogUtils.i(TAG, "parseCMDMsg: DEVICE_MAP_ROBOT_HISTORY isMapInitialized is false");
                }
                break;
            case DEVICE_MAP_RESET:
                // A reset only calls clearMd5 on the view; it does not call resetMap or touch the
                // map data here.
                LogUtils.i(TAG, "parseCMDMsg: startGetMap DEVICE_MAP_RESET");
                globalView.clearMd5();

                break;
            case DEVICE_COVER_PATH:
                if (globalView.isMapInitialized()) {
                    globalView.updateCoverMap(buf);
                } else {
                    LogUtils.i(TAG, "parseCMDMsg: DEVICE_COVER_PATH isMapInitialized is false");
                }
                break;
            case DEVICE_ROBOT_HISTORY_EXT:
                if (globalView.isMapInitialized()) {
                    globalView.updateHisttoryCoverMap(buf);
                } else {
                    LogUtils.i(TAG, "parseCMDMsg: DEVICE_ROBOT_HISTORY_EXT isMapInitialized is false");
                }
                break;
            case DEVICE_LOCAL_DATA_EXT:
                if (globalView.isMapInitialized()) {
                    globalView.updateLocalMapExt(buf);
                } else {
                    LogUtils.i(TAG, "parseCMDMsg: DEVICE_LOCAL_DATA_EXT isMapInitialized is false");
                }
                break;
            case DEVICE_COVER_PATH_EXT:
                if (globalView.isMapInitialized()) {
                    globalView.updateCoverMapExt(buf);
                } else {
                    LogUtils.i(TAG, "parseCMDMsg: DEVICE_COVER_PATH_EXT isMapInitialized is false");
                }
                break;
            // Charge position updates, like the other pose codes, are silently dropped before the
            // map is initialized, with no log line.
            case DEVICE_MAP_CHARGE_POSITION:
                if (globalView.isMapInitialized()) {
                    globalView.updateChargePosition(buf);
                    break;
                }
                break;

            case DEVICE_MAP_NAVIGATION_POSE:
                if (globalView.isMapInitialized()) {
                    globalView.updateNavigationPose(buf);
                }
                break;
            case DEVICE_MAP_ROBOT_HISTORY_POSE:
                if (globalView.isMapInitialized()) {
                    globalView.updateHistoryCoverPose(buf);
                }
                break;

            default:
                break;
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Clears the three listeners on the view before destroying it, so the view no longer refers to
     * the caller's callbacks; mGlobalView itself stays set afterwards.
     */
    public void onDestroy() {
        if (mGlobalView != null){
            mGlobalView.setMapDataParseListener(null);
            mGlobalView.setRobotPoseDetectListener(null);
            mGlobalView.setDeleteVWallRectListener(null);
            mGlobalView.onDestroy();
        }
    }
}
