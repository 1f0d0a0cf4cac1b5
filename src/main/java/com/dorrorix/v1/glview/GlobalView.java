/*
 * Hosts a GlobalRender on an OpenGL ES 2 surface and draws only when asked, so every update ends
 * with requestRender. Byte payloads from outside are either uncompressed and parsed into map
 * headers, or read directly as native-order floats, and the results go to the renderer. Touch
 * input is split two ways: a one-finger drag either pans the view or edits an area or wall, and a
 * two-finger pinch zooms. After each touch event the renderer recomputes its MVP matrix before the
 * redraw. Global and history map payloads are skipped when their MD5 matches the last accepted
 * one, and clearMd5 and resetMap clear those hashes.
 */
package com.dorrorix.v1.glview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dorrorix.v1.common.ViewDataCommon;
import com.dorrorix.v1.prender.GlobalRender;
import com.dorrorix.v1.utils.LogUtils;
import com.dorrorix.v1.utils.MD5Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

public class GlobalView extends GLSurfaceView implements SurfaceHolder.Callback {
    /**
     * Taken from the view's global visible rect each time a global map decodes; being static, the
     * last instance to decode sets them for every reader.
     */
    public static int mViewWidth;
    public static int mViewHeight;
    /**
     * Full display size in pixels, read once from the display metrics in the constructor.
     */
    public static int mWindowWidth;
    public static int mWindowHeight;
    public static int mViewMaxOutLine;

    private static final String TAG = "GlobalView";
    public static final int EVENT_NONE = 0;
    public static final int EVENT_DRAG = 1;
    public static final int EVENT_ZOOM = 2;

    /**
     * Set to DRAG on the first finger down and to ZOOM on the second; reset to NONE on release or
     * on any action the switch doesn't handle.
     */
    public int mEventMode = EVENT_NONE;

    private Rect mRect;

    /**
     * Screen position of the previous drag sample, advanced after each move so that each move
     * applies only the delta since the last one.
     */
    private PointF mPrePoint;
    private PointF mCurPoint;

    /**
     * Both finger positions from the previous pinch sample, the base for the distance ratio that
     * drives zoom.
     */
    private PointF mPreOnePoint;
    private PointF mPreTwoPoint;
    private PointF mCurOnePoint;
    private PointF mCurTwoPoint;
    /**
     * MD5 of the last accepted payload; an empty string means no payload counts as seen yet.
     */
    private String mGlobalDataMd5;
    private String mHistoryDataMd5;

    private GlobalRender mRender;

    /**
     * Derived from the horizontal dpi in the constructor and shared statically.
     */
    public static float mScreenResolution;
    /**
     * Set to true on every pinch move that has two pointers.
     */
    public static boolean mNewTouchEvent;
    private MapDataParseListener mMapDataParseListener;

    private RobotPoseDetectListener mRobotPoseDetectListener;
    private DeleteVWallRectListener mDeleteVWallRectListener;

    /**
     * Event timestamps in milliseconds, used to tell a quick tap from a longer press.
     */
    private long mPressTime = 0;
    private long mReleaseTime = 0;

    /**
     * Mirrors the mode passed to the renderer; together with mIsEdit it decides what a touch does.
     */
    private int mCleanMode;
    private boolean mIsEdit;

    /**
     * Fired when a wall-mode release makes updateRectPose return true.
     */
    public interface RobotPoseDetectListener {
        void robotPoseDetect();
    };

    // 删除虚拟墙的监听事件
    public interface DeleteVWallRectListener {
        void deleteVWallRect(int id);
    };

    public void setRobotPoseDetectListener(RobotPoseDetectListener listener) {
        mRobotPoseDetectListener = listener;
    }

    public void setDeleteVWallRectListener(DeleteVWallRectListener listener) {
        mDeleteVWallRectListener = listener;
    }

    public void setMapDataParseListener(MapDataParseListener listener){
        mMapDataParseListener = listener;
    }

    public boolean isMapInitialized() {
        return mRender.isMapInitialized();
    }

    // 开始构造View函数
    public GlobalView(Context context) {
        super(context);
        this.setBackgroundColor(Color.rgb(227, 227, 230));

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Inverse dpi scaled by 1.8; for example, xdpi 400 gives 1/400 × 1.8 = 0.0045.
        mScreenResolution = 1 / dm.xdpi * 1.8f;
        LogUtils.i("CommonView", "dm.xdpi : " + dm.xdpi + ", mScreenResolution : " + mScreenResolution);

        mWindowWidth = dm.widthPixels;
        mWindowHeight = dm.heightPixels;

        mPrePoint = new PointF(0, 0);
        mCurPoint = new PointF(0, 0);
        mPreOnePoint = new PointF(0, 0);
        mPreTwoPoint = new PointF(0, 0);
        mCurOnePoint = new PointF(0, 0);
        mCurTwoPoint = new PointF(0, 0);
        mGlobalDataMd5 = "";
        mHistoryDataMd5 = "";

        // OpenGL ES 2 context with 8 bits per RGBA channel, a 16-bit depth buffer and no stencil,
        // with the surface placed above the window.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setZOrderOnTop(true);
        setZOrderMediaOverlay(true);

        // initial
	mRender = new GlobalRender(context);
	// setRenderer must run before setRenderMode, because GLSurfaceView's render thread only exists
	// after it.
	setRenderer(mRender);
        setShowArea(false);
        // With WHEN_DIRTY, frames are drawn only after requestRender, which is why each state
        // change below calls it.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mRender.defaultTransform();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Uses getAction rather than the masked action, so only the second pointer going down
        // matches POINTER_2_DOWN. Any other pointer action, such as a finger lifting during a
        // pinch, falls to default and resets the mode.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mEventMode = EVENT_DRAG;
                mPrePoint.set(event.getX(), event.getY());
                mPressTime = event.getEventTime();

                LogUtils.i(TAG, "mIsEdit : " + mIsEdit);
                // Editing applies only to a single pointer; convertPoint maps screen pixels to map
                // coordinates for the hit tests.
                if (mIsEdit && event.getPointerCount() == 1) {
                    float []point = mRender.convertPoint(event.getX(), event.getY());
                    if (mCleanMode == GlobalRender.CLEAN_MODE_WALL || mCleanMode == GlobalRender.CLEAN_MODE_AREA) {

                        // A handle hit within radius 0.1 is reported as a value above -1;
                        // otherwise the renderer tests whether the press lands on an existing
                        // shape.
                        int inCircle = mRender.isInCircle(0.1f, point[0], point[1]);
                        LogUtils.i(TAG, "inInCircle : " + inCircle);
                        if (inCircle > -1) {
                            mRender.setAreaEdit(true);
                        } else {
                            if (detectPressPoint(point[0], point[1])) {
                                mRender.setAreaEdit(true);
                            } else {
                                mRender.setAreaEdit(false);
                            }
                        }
                    }
                }
            }
            break;
            // A second finger switches to zoom and records both positions as the starting
            // distance.
            case MotionEvent.ACTION_POINTER_2_DOWN: {
                mEventMode = EVENT_ZOOM;
                mPreOnePoint.set(event.getX(0), event.getY(0));
                mPreTwoPoint.set(event.getX(1), event.getY(1));
            }
            break;
            case MotionEvent.ACTION_UP: {
                mReleaseTime = event.getEventTime();
                // In spot mode with editing on, a short tap places a point at the release
                // position.
                if (mCleanMode == GlobalRender.CLEAN_MODE_SPOT && mIsEdit) {
                    // Only a press-to-release under 300 ms places a point. A pinch resets
                    // mPressTime to 0, so its release is never treated as a tap.
                    if (mReleaseTime - mPressTime < 300) {
                        if (event.getPointerCount() == 1) {
                            // 绘制预约的点
                            drawPoint(event.getX(), event.getY());
                        }
                    }
                } else if (mCleanMode == GlobalRender.CLEAN_MODE_WALL && mIsEdit && mRender.getIsAreaEdit()) {
                    if (mRender.updateRectPose(GlobalRender.sRobotPose)) {
                        if (mRobotPoseDetectListener != null) {
                            mRobotPoseDetectListener.robotPoseDetect();
                        }
                    }
                }
                // Both times and the mode are cleared so the next gesture starts fresh.
                mPressTime = 0;
                mReleaseTime = 0;
                mEventMode = EVENT_NONE;
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                // Drag moves are ignored unless exactly one pointer is down, so a leftover finger
                // after a pinch does nothing.
                if (mEventMode == EVENT_DRAG) {
                    if (event.getPointerCount() == 1) {
                        mCurPoint.set(event.getX(), event.getY());

                        // While an area or wall is being edited, the drag reshapes it instead of
                        // panning the map.
                        if ((mCleanMode == GlobalRender.CLEAN_MODE_WALL || mCleanMode == GlobalRender.CLEAN_MODE_AREA)
                                && mIsEdit && mRender.getIsAreaEdit()) {
                            // 转换点
                            float []startPoint = mRender.convertPoint(mPrePoint.x, mPrePoint.y);
                            float []endPoint = mRender.convertPoint(mCurPoint.x, mCurPoint.y);

                            // Both ends are converted, so the renderer receives the start and end
                            // of this step in map space.
                            mRender.editAreaMap(startPoint, endPoint);
                        } else {
                            // Pans by the raw screen delta; translateView scales it down.
                            translateView(mCurPoint.x - mPrePoint.x, mCurPoint.y - mPrePoint.y);
                        }
                        // Advancing the base point keeps each step incremental; without it, the
                        // pan or edit would accumulate from the press point.
                        mPrePoint.set(mCurPoint.x, mCurPoint.y);
                    }
                } else if (mEventMode == EVENT_ZOOM) {
                    if (event.getPointerCount() == 2) {
                        // Clearing the press time means the release that ends a pinch can never
                        // pass the 300 ms tap test.
                        mPressTime = 0;
                        mCurOnePoint.set(event.getX(0), event.getY(0));
                        mCurTwoPoint.set(event.getX(1), event.getY(1));
                        float preDistance = getPointDistance(mPreOnePoint, mPreTwoPoint);
                        float curDistance = getPointDistance(mCurOnePoint, mCurTwoPoint);
                        // The ratio of the new finger distance to the old one: spreading from 100
                        // px to 120 px gives 1.2, which scaleView softens to about ×1.095.
                        scaleView(curDistance / preDistance);
                        // Updating the base makes each move scale relative to the previous sample,
                        // not to where the pinch began.
                        mPreOnePoint.set(mCurOnePoint.x, mCurOnePoint.y);
                        mPreTwoPoint.set(mCurTwoPoint.x, mCurTwoPoint.y);
                        mNewTouchEvent = true;
                    }
                }
            }
            break;
            default:
                mEventMode = EVENT_NONE;
                break;
        }
        // The MVP is recomputed and a frame requested after every event, even ones that change
        // nothing. Returning true keeps the rest of the gesture coming to this view.
        mRender.computeMVP();
        requestRender();
        return true;
    }

    private boolean detectPressPoint(float x, float y) {
        return mRender.detectPressPoint(x, y);
    }

    // 读取全局地图数据
    public void updateGlobalMap(byte[] mapData) {
        // An identical payload is skipped by hash. The hash is stored before decoding, so a
        // payload that fails to decode still counts as seen until clearMd5 or resetMap runs; one
        // that runs out of memory while decoding does not, so a resend is tried again.
        String globalCurDataMd5 = MD5Util.getMD5String(mapData);
        if (TextUtils.equals(globalCurDataMd5, mGlobalDataMd5)) {
            LogUtils.i(TAG, "updateGlobalMap has the same data Md5");
            return;
        }

        mGlobalDataMd5 = globalCurDataMd5;
        LogUtils.i(TAG, "updateGlobalMap mapData.length : " + mapData.length +
                ", mGlobalDataMd5 : " + mGlobalDataMd5);
        try {
            byte[] bytes = null;
            try {
                bytes = ViewDataCommon.uncompress(mapData);
            } catch (OutOfMemoryError e){
                LogUtils.e(TAG, "updateGlobalMap mapData.length =  OutOfMemoryError");
                mGlobalDataMd5 = "";
                return;
            } finally {
                if (bytes != null) {
                    LogUtils.i(TAG, "updateGlobalMap bytes.length =  " + bytes.length);
                }
            }

            // The decompressed bytes are parsed into a header with size, bounds, resolution and
            // the grid data.
            ViewDataCommon.MapHead mapHead = new ViewDataCommon.MapHead(bytes);

            LogUtils.i(TAG, "updateGlobalMap ******  bytes.length =  " + bytes.length +
                    "  , mapHead.mapData.length= " +
                    (mapHead.mapData != null ? String.valueOf(mapHead.mapData.length) : "null"));

            // With grid data present, the map is rendered and the listener is told whether it
            // holds a real map. Without it, the listener is only asked to refresh.
            if (mapHead.mapData != null) {
                mRender.updateGlobalMap(mapHead.size_x, mapHead.size_y, mapHead.max_x, mapHead.max_y,
                        mapHead.min_x, mapHead.min_y, mapHead.resolution, mapHead.mapData);

                // The map counts as uninitialised only when both sizes are non-positive. For
                // example, size_x 0 and size_y 10 takes the else branch and turns on area display.
                if (mapHead.size_x <= 0 && mapHead.size_y <= 0) {
                    // 全局地图数据未初始化
                    if (mMapDataParseListener != null) {
                        mMapDataParseListener.isGetGlobalData(false);
                    }
                } else {
                    this.setShowArea(true);
                    // 全局地图数据已经初始化
                    if (mMapDataParseListener != null) {
                        mMapDataParseListener.isGetGlobalData(true);
                    }
                }
                // Requested after every decoded map, whether or not it was initialised.
                if (mMapDataParseListener != null) {
                    mMapDataParseListener.callGetLidarMap();
                }
            } else {
                LogUtils.i(TAG, "mapHead.mapData is null");
                if (mMapDataParseListener != null) {
                    mMapDataParseListener.callRefreshMap();
                }
            }
            LogUtils.i(TAG, "Global Map Info: mapData[0] = " + mapData[0] + " mapData[1] = " +
                    mapData[1] + " map size " +
                    mapHead.size_x + " * " + mapHead.size_y + " map resolution " + mapHead.resolution);
            // The view size is re-read from the on-screen rect on each global map update and
            // stored in the static fields.
            mRect = new Rect();
            getGlobalVisibleRect(mRect);

            mViewWidth = mRect.width();
            mViewHeight = mRect.height();
            LogUtils.i(TAG, "View Width = " + mViewWidth + " Height = " + mViewHeight);
            requestRender();
        } catch (Throwable e) {
            throw e;
        }
    }

    // 读取局部地图数据
    public void updateLocalMap(byte[] mapData){
        // There is no hash check, so every local payload is decoded. Running out of memory drops
        // the update without a redraw.
        byte[] bytes;
        try {
            bytes = ViewDataCommon.uncompress(mapData);
        } catch (OutOfMemoryError e){
            return;
        }
        mRender.updateLocalMap(bytes);
        requestRender();
    }

    // 读取历史覆盖地图数据
    public void updateHisttoryCoverMap(byte[] histroycoverData){
        // Same de-duplication as updateGlobalMap: the hash is stored before decoding and cleared
        // only on OutOfMemoryError.
        String historyCurDataMd5 = MD5Util.getMD5String(histroycoverData);
        if (TextUtils.equals(historyCurDataMd5, mHistoryDataMd5)) {
            LogUtils.i(TAG, "updateHisttoryCoverMap has the same data Md5");
            return;
        }
        mHistoryDataMd5 = historyCurDataMd5;
        LogUtils.i("GlobalView", "updateHisttoryCoverMap mapData.length =  " +
                histroycoverData.length);
        byte[] bytes = null;
        try {
            bytes = ViewDataCommon.uncompress(histroycoverData);
        } catch (OutOfMemoryError e){
            LogUtils.e(TAG, "updateHisttoryCoverMap mapData.length =  OutOfMemoryError");
            mHistoryDataMd5 = "";
            return;
        } finally {
            if (bytes != null) {
                LogUtils.i("GlobalView", "updateHisttoryCoverMap bytes.length =  " + bytes.length);
            }
        }
        ViewDataCommon.CoverMapHead coverMapHead = new ViewDataCommon.CoverMapHead(bytes);
        // A header with no cover data is skipped, but a redraw is still requested.
        if (coverMapHead.covermapData != null) {
            LogUtils.i("GlobalView", "updateHisttoryCoverMap  is not null");
            mRender.updateHistoryCoverMap(coverMapHead.size_x, coverMapHead.size_y,
                    coverMapHead.max_x, coverMapHead.max_y, coverMapHead.min_x,
                    coverMapHead.min_y, coverMapHead.resolution, coverMapHead.covermapData);
        }
        getGlobalVisibleRect(new Rect());
        requestRender();
    }

    // 读取历史地图中navigation数据
    public void updateHistoryCoverPose(byte[] coverPose){
        byte[] bytes;
        try {
            bytes = ViewDataCommon.uncompress(coverPose);
        } catch (OutOfMemoryError e){
            return;
        }
        mRender.updateHistoryCoverPose(bytes);
        requestRender();
    }

    // 读取局部地图数据EXT
    public void updateLocalMapExt(byte[] localData){
        // Unlike updateLocalMap, the bytes go through a LocalMap header, and only its data part
        // reaches the renderer.
        byte[] bytes = null;
        try {
            LogUtils.i("GlobalView", "updateLocalMapExt: localData = " + localData.length);
            bytes = ViewDataCommon.uncompress(localData);
        } catch (OutOfMemoryError e){
            return;
        }

        ViewDataCommon.LocalMap localMap = new ViewDataCommon.LocalMap(bytes);
        if(localMap.maplocalData != null){
            mRender.updateLocalMap(localMap.maplocalData);
        }
        requestRender();
    }

    // 读取全局地图中Navigation点数据
    public void updateNavigationPose(byte[] navData){
        // Native byte order is assumed and at least 8 bytes must be present. Only x and y are
        // read, so the third element passed on stays 0.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(navData.length);
        byteBuffer.order(ByteOrder.nativeOrder());
        byteBuffer.put(navData);
        byteBuffer.position(0);
        float mapPose[] = new float[3];
        mapPose[0] = byteBuffer.getFloat();
        mapPose[1] = byteBuffer.getFloat();
        mRender.updateNavigationPoint(mapPose);
        requestRender();
    }

    // 改变扫过的区域
    public void updateCoverMap(byte[] coverArea){
        // Expects 16 bytes: two x, y float pairs passed as the two ends of one covered segment.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(coverArea.length);
        byteBuffer.order(ByteOrder.nativeOrder());
        byteBuffer.put(coverArea);
        byteBuffer.position(0);
        float coverPose0[] = new float[2];
        coverPose0[0] = byteBuffer.getFloat();
        coverPose0[1] = byteBuffer.getFloat();
        float coverPose1[] = new float[2];
        coverPose1[0] = byteBuffer.getFloat();
        coverPose1[1] = byteBuffer.getFloat();
        mRender.updateCoverMap(coverPose0, coverPose1);
        requestRender();
    }

    // 每条记录: 一个int属性 + 两个点坐标
    public void updateCoverMapExt(byte[] coverArea){

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(coverArea.length);
        byteBuffer.order(ByteOrder.nativeOrder());
        byteBuffer.put(coverArea);
        byteBuffer.position(0);
        // Each record is 20 bytes: an int followed by four floats. For example, 45 bytes gives 2
        // records, and the trailing 5 bytes are never read.
        int dataNum = coverArea.length / (4*5);
        for(int j = 0; j < dataNum; j++) {
            // 跳过属性字段
            byteBuffer.getInt();
            float coverPose0[] = new float[2];
            coverPose0[0] = byteBuffer.getFloat();
            coverPose0[1] = byteBuffer.getFloat();
            float coverPose1[] = new float[2];
            coverPose1[0] = byteBuffer.getFloat();
            coverPose1[1] = byteBuffer.getFloat();
            mRender.updateCoverMapExt(coverPose0, coverPose1);
            requestRender();
        }
    }

    // 更新覆盖区域点路径
    public void updateCoverPath(byte[] coverPath){
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(coverPath.length);
        byteBuffer.order(ByteOrder.nativeOrder());
        byteBuffer.put(coverPath);
        byteBuffer.position(0);
        // The float view starts at position 0 and holds length/4 floats, so 26 bytes yield 6
        // floats and the last 2 bytes are dropped.
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        float []pathData = new float[floatBuffer.capacity()];
        floatBuffer.get(pathData);
        mRender.UpdateCoverPath(pathData);
        requestRender();
    }

    // read robot position value
    public void updateRobotPosition(byte[] position){
        // Needs at least 12 bytes, read as three native-order floats.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(position.length);
        byteBuffer.order(ByteOrder.nativeOrder());
        byteBuffer.put(position);
        byteBuffer.position(0);
        float pose[] = new float[3];
        pose[0] = byteBuffer.getFloat();
        pose[1] = byteBuffer.getFloat();
        pose[2] = byteBuffer.getFloat();
        mRender.updateRobotPosition(pose);
        requestRender();
    }

    // read charge position value
    public void updateChargePosition(byte[] position){
        // Same three-float layout as updateRobotPosition, sent to the charge marker.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(position.length);
        byteBuffer.order(ByteOrder.nativeOrder());
        byteBuffer.put(position);
        byteBuffer.position(0);
        float pose[] = new float[3];
        pose[0] = byteBuffer.getFloat();
        pose[1] = byteBuffer.getFloat();
        pose[2] = byteBuffer.getFloat();
        mRender.updateChargePosition(pose);
        requestRender();
    }

    // reset global map
    public void resetMap(){
        // Clears areas, the navigation point and the map in the renderer. It then clears both
        // hashes so that resent identical payloads are accepted again.
        LogUtils.i(TAG, "resetMap");
        mRender.clearAreaMap();
        mRender.clearNavigationPose();
        mRender.resetMap();
        mGlobalDataMd5 = "";
        mHistoryDataMd5 = "";
        requestRender();
    }

    /**
     * Resets only the de-duplication hashes and leaves the rendered map as it is, so the next
     * identical payload is redrawn.
     */
    public void clearMd5() {
        LogUtils.i(TAG, "clearMd5");
        mGlobalDataMd5 = "";
        mHistoryDataMd5 = "";
    }

    /**
     * Leaves mIsEdit and the renderer's area-edit flag unchanged; the two-argument overload also
     * resets the area-edit flag.
     */
    public void setCleanMode(int cleanMode) {
        mCleanMode = cleanMode;
        mRender.setCleanMode(cleanMode);
        requestRender();
    }

    public void setCleanMode(int cleanMode, boolean isEdit) {
        LogUtils.i(TAG, "setCleanMode : " + cleanMode + ", isEdit : " + isEdit);
        mCleanMode = cleanMode;
        mIsEdit = isEdit;
        mRender.setCleanMode(cleanMode);
        // Switching modes ends any edit in progress, so the next touch has to hit a shape again
        // before it edits.
        mRender.setAreaEdit(false);
        requestRender();
    }

    // 修改坐标点
    public void changeRectPose(float []changePose, int index){
        mRender.changeRectPose(changePose, index);
        requestRender();
    }

    public void changeWallPose(float []changePose, int index){
        mRender.changeRectWallPose(changePose, index);
        requestRender();
    }

    // 判断是否需要更改数据
    public boolean isChangeWall(){
        return mRender.isChangeArea();
    }

    public void restoreWall(){
        mRender.restoreArea();
        requestRender();
    }

    /**
     * Removes the area at the given index from the renderer.
     */
    protected void clearRect(boolean isClear, int index) {
        mRender.clearAreaMap(index);
        requestRender();
    }

    public void setAreaEdit(boolean isAreaEdit) {
        mRender.setAreaEdit(isAreaEdit);
        requestRender();
    }

    public void setShowArea(boolean showArea){
        mRender.setShowArea(showArea);
    }

    public boolean isShowArea(){
        return mRender.isShowArea();
    }

    /**
     * Ends area editing before returning the renderer's area list, so the caller sees the final
     * shapes.
     */
    public Vector<float []> getAreaData() {
        mRender.clearAreaMapEdit();
        requestRender();
        return mRender.getAreaData();
    }

    public void setVWallResult(boolean result) {
        mRender.setVWallResult(result);
        requestRender();
    }

    public void clearAllAreaMap() {
        mRender.clearAreaMap();
        requestRender();
    }

    public void clearNavigationPose() {
        mRender.clearNavigationPose();
        requestRender();
    }

    public int getSettingVWallNum() {
        return mRender.getAreaNumber();
    }

    public float[] getSettingNavigationPose() {
        return mRender.getSettingNavigationPose();
    }

    protected void drawPoint(float x, float y) {
        mRender.coverNavigationPoint(x, y);
        requestRender();
    }

    public void addVWallRect(float distance, int type) {
        mRender.addVWallRect(distance, type);
        requestRender();
    }

    public void updateVWallData(int count, Vector<Integer> ids, Vector<float[]> poses) {
        mRender.updateVWallData(count, ids, poses);
        requestRender();
    }

    /**
     * Euclidean distance; for example, (0,0) to (3,4) gives 5.
     */
    protected float getPointDistance(PointF p1, PointF p2) {
        return (float)Math.sqrt(Math.pow(p1.x - p2.x, 2.0D) +
                Math.pow(p1.y - p2.y, 2.0D));
    }

    /**
     * Animates the translation back to zero over 350 ms, then chains the scale animation. When the
     * view is already at the origin, only the scale is reset.
     */
    public void resetLocation() {
        final float translateX = mRender.getTranslateX();
        final float translateY = mRender.getTranslateY();
        LogUtils.i(TAG, "resetLocation -> " + "X : " + translateX + ", Y : " + translateY);
        if (translateX == 0 && translateY == 0) {
            startScaleAnimation();
            return;
        }

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Scales the starting offset by the remaining fraction: a start of 40 at
                // interpolated time 0.5 gives 20.
                mRender.setTranslateX(translateX * (1 - interpolatedTime));
                mRender.setTranslateY(translateY * (1 - interpolatedTime));
                mRender.computeMVP();
                requestRender();
            }
        };
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }
            // Scaling starts only after the pan finishes, so the two animations never overlap.
            public void onAnimationEnd(Animation animation) {
                startScaleAnimation();
            }
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(350);
        anim.setRepeatCount(0);
        // The Transformation is left untouched, so the view itself doesn't move; the animation
        // only drives the renderer's values through its frame callback.
        anim.setFillAfter(true);
        startAnimation(anim);
    }

    private void startScaleAnimation() {
        final float scale = mRender.getScale();
        // An exact 1.0 means there is nothing to animate, so no animation is started.
        if (scale == 1.0f) {
            return;
        }
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Linear path from the captured scale back to 1: a start of 2.0 at time 0.5 gives
                // 1.5.
                mRender.setScale(1.0f + (scale - 1.0f) * (1 - interpolatedTime));
                mRender.computeMVP();
                requestRender();
            }
        };
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(250);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        startAnimation(anim);
    }

    /**
     * The square root damps each pinch step, and the result is clamped to 0.25–2.5. For example,
     * scale 2.4 with factor 1.44 becomes 2.4 × 1.2 = 2.88, which is clamped to 2.5. A zero factor
     * skips the multiply, but the clamps still run.
     */
    protected void scaleView(float scaleFactor) {
        if (0.0F != scaleFactor) {
            mRender.setScale(mRender.getScale() * (float)Math.sqrt(scaleFactor));
        }
        if (mRender.getScale() > 2.5F) {
            mRender.setScale(2.5F);
        }
        if (mRender.getScale() < 0.25F) {
            mRender.setScale(0.25F);
        }
    }

    /**
     * Pixel deltas are divided by 3 and the sign of y is inverted: dragging 30 px right and 60 px
     * down adds 10 to X and −20 to Y.
     */
    protected void translateView(float x, float y) {
        mRender.setTranslateX(mRender.getTranslateX() + x / 3);
        mRender.setTranslateY(mRender.getTranslateY() - y / 3);
    }

    public void setDeleteAreaMap() {
        mRender.setDeleteAreaMap();
        requestRender();
    }

    /**
     * Listeners are dropped before the renderer is destroyed, so no callback reaches the caller
     * afterwards.
     */
    public void onDestroy() {
        if (mRender != null) {
            setMapDataParseListener(null);
            setRobotPoseDetectListener(null);
            setDeleteVWallRectListener(null);
            mRender.onDestroy();
        }
    }
}
