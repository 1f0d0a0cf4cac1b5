/*
 * Displays a robot map drawn by GlobalRender in OpenGL ES 2.0, turns touch gestures into panning,
 * pinch zoom, area editing and spot taps, and forwards map, robot, charge-base, path and area data
 * to the renderer. Touches go through onTouchEvent, which keeps an event mode (none, drag or zoom)
 * and converts screen points to map points through the renderer. It then recomputes the renderer's
 * matrix and asks for a frame, because frames are drawn only on request. setCleanMode sets the
 * clean mode and edit flag, which decide whether a drag pans the map or edits an area, and which
 * of the detect listeners fire on release. onDestroy drops all listeners and then releases the
 * renderer.
 */
package com.dorrorix.v2.glview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.dorrorix.v2.bean.HistoryPoseInfo;
import com.dorrorix.v2.bean.RobotChargeInfo;
import com.dorrorix.v2.bean.RobotPoseInfo;
import com.dorrorix.v2.bean.SpotInfo;
import com.dorrorix.v2.main.AreaMap;
import com.dorrorix.v2.prender.GlobalRender;
import com.dorrorix.v2.utils.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The SurfaceHolder callbacks are the ones GLSurfaceView already provides; none is overridden
 * here.
 */
public class GlobalView extends GLSurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "GlobalView";

    // eventMode是用于判断NONE=0: 无任何事件,DRAG=1: 拖动事件,按下,ZOOM=2: 放大事件;
    public int mEventMode = EVENT_NONE;
    /**
     * Values of mEventMode: set to DRAG on the first finger down, ZOOM when a second finger lands,
     * and back to NONE on release or on any other action.
     */
    public static final int EVENT_NONE = 0;
    public static final int EVENT_DRAG = 1;
    public static final int EVENT_ZOOM = 2;
    /**
     * Bounds on the renderer scale, enforced after each pinch step in scaleView and on the scale
     * computed in reLocation.
     */
    public static final float MAX_SCALE = 11f;
    public static final float MIN_SCALE = 0.5f;
    // 记录view的宽高
    public static int mViewWidth, mViewHeight;
    public static int mViewMaxOutLine;
    // 窗口的宽高参数（自适应窗口大小）
    public static int mWindowWidth, mWindowHeight;
    // 记录触屏事件移动长度来进行相应的地图变换
    private PointF mPrePoint, mCurPoint;
    // 用于双指操作
    private PointF mPreOnePoint, mPreTwoPoint;
    private PointF mCurOnePoint, mCurTwoPoint;
    // 地图与历史路径数据的MD5
    private String mGlobalDataMd5, mHistoryDataMd5;
    // 记录按下与抬起的时间，从而判断是否为单击
    private long mPressTime = 0, mReleaseTime = 0;
    private Rect mRect;
    /**
     * One of the GlobalRender CLEAN_MODE_* values, compared in onTouchEvent to choose between
     * wall/area editing, spot placement or plain panning.
     */
    private int mCleanMode;
    /**
     * Touch editing happens only while this flag is true; otherwise every single-finger drag pans
     * the map.
     */
    private boolean mIsEdit = false;
    // 屏幕像素与地图坐标之间的换算比例
    public static float mScreenResolution;
    // 判断是否存在新的触摸事件
    public static boolean mNewTouchEvent;
    // 渲染器
    private GlobalRender mRender;
    // 机器人当前点位检测
    private RobotPoseDetectListener mRobotPoseDetectListener;
    // 导航点检测
    private SpotDetectListener mSpotDetectListener;
    // 充电座检测
    private ChargeBaseDetectListener mChargeBaseDetectListener;
    // 删除虚拟墙
    private DeleteVWallRectListener mDeleteVWallRectListener;

    // 数据解析回调
    private MapDataParseListener mMapDataParseListener;

    public GlobalView(Context context) {
        super(context);
        this.setBackgroundColor(Color.rgb(227, 227, 230));

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Map units per screen pixel, derived from the horizontal density. For example, an xdpi of
        // 360 gives 1 / 360 * 1.8 = 0.005. reLocation divides by it to turn a map offset into a
        // translation.
        mScreenResolution = 1.0f / dm.xdpi * 1.8f;
        LogUtils.i("CommonView", "dm.xdpi : " + dm.xdpi + ", mScreenResolution : " + mScreenResolution);
        // 获取窗口宽高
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
        // 设置Render为OpenGL_es2.0
        this.setEGLContextClientVersion(2);
        // Requests 8 bits per RGBA channel, a 16-bit depth buffer and no stencil buffer;
        // GLSurfaceView needs this and the client version set before setRenderer.
        this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // Places the GL surface above the window so the map is drawn over the view hierarchy
        // beneath it.
        this.setZOrderOnTop(true);
        this.setZOrderMediaOverlay(true);
        // 渲染器设置
        mRender = new GlobalRender(context);
        // setRenderer starts the GL thread, so setRenderMode below must come after it, as
        // GLSurfaceView requires.
        this.setRenderer(mRender);
        setShowArea(false);
        //选择渲染模式
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Gives the renderer its starting translation and scale before any map data or touch
        // arrives.
        mRender.defaultTransform();
    }

    /**
     * Called on a wall-mode release after an area edit, when the renderer's updateRectPose returns
     * true for the robot pose.
     */
    public interface RobotPoseDetectListener {
        public void robotPoseDetect();
    }

    public void setRobotPoseDetectListener(RobotPoseDetectListener l) {
        mRobotPoseDetectListener = l;
    }

    /**
     * Called after a spot-mode tap when drawPoint returns true, and after a wall edit when
     * updateSpotRectPose returns true for the current spot.
     */
    public interface SpotDetectListener {
        public void spotDetect();
    }

    public void setSpotDetectListener(SpotDetectListener l) {
        mSpotDetectListener = l;
    }

    /**
     * Called after a wall edit when updateChargeBaseRectPose returns true for the charge-base
     * pose.
     */
    public interface ChargeBaseDetectListener {
        public void chargeBaseDetect();
    }

    public void setChargeBaseDetectListener(ChargeBaseDetectListener l) {
        mChargeBaseDetectListener = l;
    }

    /**
     * Called on press when, in wall mode, the touch lands on the renderer's AreaMap.CORNER_DELETE
     * handle.
     */
    public interface DeleteVWallRectListener {
        public void deleteVWallRect();
    }

    public void setDeleteVWallRectListener(DeleteVWallRectListener l) {
        mDeleteVWallRectListener = l;
    }

    public void setMapDataParseListener(MapDataParseListener l) {
        mMapDataParseListener = l;
    }

    public boolean isMapInitialized() {
        return mRender.isMapInitialized();
    }

    public int getEventMode() {
        return mEventMode;
    }

    /**
     * 这部分主要是用于处理点击事件和拖动事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        /**
         * Case ==> DRAG :
         *      1. 设置编辑区域的拖动
         *      2. 点击设为导航点
         * Case ==> ZOOM :
         *      1. 双指缩放地图
         */

        // 获取event的动作
        int eventAction = event.getAction();
        // The raw action is switched on without masking. ACTION_POINTER_2_DOWN therefore matches
        // only a second finger at pointer index 1. Pointer-up and other indexed actions fall to
        // default and reset the mode to NONE, so lifting one finger of a pinch stops all movement
        // until the next ACTION_DOWN.
        LogUtils.i(TAG, "onTouchEvent -> eventAction : " + eventAction);
        switch (eventAction) {
            // 主要是用于处理单指点击事件
            case MotionEvent.ACTION_DOWN:
                // mEventMode为该事件为拖动事件(标记位)
                this.mEventMode = GlobalView.EVENT_DRAG;
                // Starting point for drag deltas; each move measures from here and then replaces
                // it.
                mPrePoint.set(event.getX(), event.getY());
                // 记录按下时间
                mPressTime = event.getEventTime();
                LogUtils.i(TAG, "mIsEdit : " + mIsEdit);
                // 如果出现要编辑的区域,先不移动地图
                if (mIsEdit && 1 == event.getPointerCount()) {
                    // Converts the touch from view pixels into the renderer's map coordinates,
                    // which isInCircle and detectPressPoint expect.
                    float[] pose = mRender.convertPoint(event.getX(), event.getY());
                    // 判断这个点是否在矩形内部
                    if (mCleanMode == GlobalRender.CLEAN_MODE_WALL || mCleanMode == GlobalRender.CLEAN_MODE_AREA) {
                        // A value above -1 means a handle of the edited rectangle was hit; -1
                        // means none was.
                        int inCircle = mRender.isInCircle(pose[0], pose[1]);
                        LogUtils.i(TAG, "inInCircle : " + inCircle);
                        // 如果按了删除按钮
                        if (inCircle == AreaMap.CORNER_DELETE && mCleanMode == GlobalRender.CLEAN_MODE_WALL) {
                            if (mDeleteVWallRectListener != null) {
                                mDeleteVWallRectListener.deleteVWallRect();
                            }
                        }
                        if (inCircle > -1) {
                            mRender.setAreaEdit(true);
                        } else {
                            // 判断是否点击到矩形的外围
                            if (detectPressPoint(pose[0], pose[1])) {
                                mRender.setAreaEdit(true);
                            } else {
                                mRender.setAreaEdit(false);
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // 记录抬起时间
                mReleaseTime = event.getEventTime();
                // Spot mode does nothing on press, so a drag still pans the map. Placing the spot
                // is decided only here, from the press duration and pointer count.
                if (mCleanMode == GlobalRender.CLEAN_MODE_SPOT && mIsEdit) {
                    // A tap is a press released within 300 ms of its ACTION_DOWN. A pinch zeroes
                    // mPressTime, so the difference becomes the full event time, far above
                    // 300, and a pinch never ends as a tap.
                    if (mReleaseTime - mPressTime < 300 && 1 == event.getPointerCount()) {
                        // 单击设置导航点
                        if (drawPoint(event.getX(), event.getY())) {
                            if (mSpotDetectListener != null) {
                                mSpotDetectListener.spotDetect();
                            }
                        }
                    }
                } else if (mCleanMode == GlobalRender.CLEAN_MODE_WALL && mIsEdit) {
                    // 如果已经处于编辑状态
                    if (mRender.getIsAreaEdit()) {
                        // 判断机器人是否处于编辑区域内
                        if (mRender.updateRectPose(mRender.getRobotPose())) {
                            if (mRobotPoseDetectListener != null) {
                                mRobotPoseDetectListener.robotPoseDetect();
                            }
                        }
                        // 是否更新成功
                        if (mRender.updateSpotRectPose(mRender.getSpotPose())) {
                            if (mSpotDetectListener != null) {
                                mSpotDetectListener.spotDetect();
                            }
                        }

                        // 判断充电座是否落于编辑区域内部
                        if (mRender.updateChargeBaseRectPose(mRender.getChargeBasePose())) {
                            if (mChargeBaseDetectListener != null) {
                                mChargeBaseDetectListener.chargeBaseDetect();
                            }
                        }
                    }
                }
                // Both times are cleared on every release so a stale press time cannot turn a later
                // release into a tap.
                mPressTime = 0;
                mReleaseTime = 0;
                this.mEventMode = GlobalView.EVENT_NONE;
                break;
            // 当屏幕上已经有一个点被按住，此时按下第二个点时触发。
            case MotionEvent.ACTION_POINTER_2_DOWN:
                // Both finger positions become the baseline, so the first zoom move compares
                // against where the fingers landed.
                this.mEventMode = GlobalView.EVENT_ZOOM;
                mPreOnePoint.set(event.getX(0), event.getY(0));
                mPreTwoPoint.set(event.getX(1), event.getY(1));
                break;
            case MotionEvent.ACTION_MOVE:
                // 主要是用于处理单指或者双指移动事件
                if (GlobalView.EVENT_DRAG == mEventMode) {
                    // 注意，一定要在滑动事件过程中判断是单指还是多指，不然当双指点击后放开的excessive状态依然会使用这段代码
                    if (event.getPointerCount() == 1) {
                        // The drag branch checks the pointer count on every move. A second finger
                        // arriving without ACTION_POINTER_2_DOWN leaves the mode at DRAG and must
                        // not pan.
                        mCurPoint.set(event.getX(), event.getY());
                        // 非编辑区域,与正常移动地图功能分离
                        if ((mCleanMode == GlobalRender.CLEAN_MODE_WALL || mCleanMode == GlobalRender.CLEAN_MODE_AREA) && mIsEdit && mRender.getIsAreaEdit()) {
                            float[] startPoint = mRender.convertPoint(mPrePoint.x, mPrePoint.y);
                            float[] endPoint = mRender.convertPoint(mCurPoint.x, mCurPoint.y);
                            mRender.editAreaMap(startPoint, endPoint);
                        } else {
                            // 平移地图
                            translateView(mCurPoint.x - mPrePoint.x, mCurPoint.y - mPrePoint.y);
                        }
                        // Advancing the previous point makes every move incremental; without it
                        // each move would reapply the whole drag since the press.
                        mPrePoint.set(mCurPoint.x, mCurPoint.y);
                    }
                } else if (GlobalView.EVENT_ZOOM == mEventMode) {
                    // 注意，一定要在滑动事件过程中判断是单指还是多指，不然当双指点击后放开的excessive状态依然会使用这段代码
                    // 如果屏幕被2个点同时按住
                    if (event.getPointerCount() == 2) {
                        // 取消单击计时
                        mPressTime = 0;
                        // 记录移动的触点
                        mCurOnePoint.set(event.getX(0), event.getY(0));
                        mCurTwoPoint.set(event.getX(1), event.getY(1));
                        // 按触点距离缩放
                        scaleView();
                        // 更新前一个触点位置
                        mPreOnePoint.set(mCurOnePoint.x, mCurOnePoint.y);
                        mPreTwoPoint.set(mCurTwoPoint.x, mCurTwoPoint.y);
                        // Static flag set on each zoom step; nothing in this class clears it.
                        mNewTouchEvent = true;
                    }
                }
                break;
            default:
                mEventMode = GlobalView.EVENT_NONE;
                break;

        }

        // The render mode is RENDERMODE_WHEN_DIRTY, so the matrix is rebuilt and a frame requested
        // after every touch. Returning true keeps later MOVE and UP events coming to this view.
        mRender.computeMVP();
        requestRender();
        return true;
    }

    /**
     * <p>检测按下的点是否落在编辑区域上</p>
     */
    private boolean detectPressPoint(float glX, float glY) {
        return mRender.detectPressPoint(glX, glY);
    }


    /**
     * <p>更新地图数据</p>
     *
     * @param mapWidth      地图宽度
     * @param mapHeight     地图高度
     * @param resolution    地图分辨率
     * @param px            地图原点X值
     * @param py            地图原点Y值
     * @param yaw           地图初始角度值
     * @param currZoomLevel 默认地图放大倍数
     * @param mapData       地图数据
     */
    public void updateGlobalMap(int mapWidth, int mapHeight, float resolution, float px, float py, float yaw, float currZoomLevel, byte[] mapData) {
        // After new map data arrives, the view recentres with an animation unless all four map
        // corners are already inside the view.
        mRender.updateGlobalMap(mapWidth, mapHeight, resolution, px, py, yaw, currZoomLevel,mapData);
        if (!checkMapIsInScreen()) {
            reLocation();
        }
    }

    /**
     * <p>更新历史路径</p>
     */
    public void updateHistoryPath(List<HistoryPoseInfo> array) {
        // Unlike most updates here, no requestRender follows, so the path appears with the next
        // requested frame.
        mRender.updateHistoryPath(array);
    }

    /**
     * <p>更新导航点显示</p>
     */
    public void updateNavigationPose(SpotInfo spotInfo) {
        // Only x and y are filled in; the third slot stays 0.
        float[] pose = new float[3];
        pose[0] = spotInfo.getPoseX();
        pose[1] = spotInfo.getPoseY();
        mRender.updateNavigationPoint(pose);
        requestRender();
    }


    /**
     * 更新机器人信息
     */
    public void updateRobot(RobotPoseInfo info) {
        updateRobotPosition(info);
        requestRender();
    }

    /**
     * 更新机器人位置
     */
    public void updateRobotPosition(RobotPoseInfo info) {
        LogUtils.i(TAG, "updateRobotPosition -> RobotPoseInfo : " + info);
        float[] pose = new float[3];
        pose[0] = info.getPoseX();
        pose[1] = info.getPoseY();
        pose[2] = info.getPosePhi();

        mRender.updateRobotPosition(pose);

        // The same array is reused: after updateRobotPosition returns, the heading slot is
        // replaced by the update value, and updateCoverMap receives x, y and that value.
        pose[2] = info.getUpdate();
        mRender.updateCoverMap(pose);
    }

    /**
     * 更新充电座位置
     */
    public void updateChargePosition(byte[] buffer) {
        // Copies the bytes into a direct buffer in native byte order and rewinds it to 0, so
        // RobotChargeInfo reads from the first byte. A null array throws at buffer.length.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(buffer.length).order(ByteOrder.nativeOrder());
        ((Buffer) byteBuffer.put(buffer)).position(0);
        updateChargePosition(new RobotChargeInfo(byteBuffer));
        requestRender();
    }

    /**
     * 更新充电座位置
     */
    public void updateChargePosition(RobotChargeInfo info) {
        LogUtils.i(TAG, "updateChargePosition -> RobotChargeInfo : " + info);
        // A null info leaves the charge base unchanged; the byte[] overload still requests a
        // frame.
        if (info == null) {
            return;
        }
        float[] pose = new float[3];
        pose[0] = info.getPoseX();
        pose[1] = info.getPoseY();
        pose[2] = info.getPosePhi();
        mRender.updateChargePosition(pose);
    }

    /**
     * 重置地图
     */
    public void resetMap() {
        LogUtils.i(TAG, "resetMap");
        mRender.clearAreaMap();
        // The area map is cleared before the renderer's map reset, and both MD5 strings are
        // emptied afterwards.
        mRender.resetMap();
        // 重置时，清空MD5
        mGlobalDataMd5 = "";
        mHistoryDataMd5 = "";
        requestRender();
    }

    /**
     * 清除MD5
     */
    public void clearMd5() {
        LogUtils.i(TAG, "clearMd5");
        mGlobalDataMd5 = "";
        mHistoryDataMd5 = "";
    }

    public void setCleanMode(int cleanMode, boolean isEdit) {
        LogUtils.i(TAG, "setCleanMode : " + cleanMode + ", isEdit : " + isEdit);
        // Area editing is switched off on every mode change, so a rectangle selected under the
        // previous mode is not dragged under the new one.
        mCleanMode = cleanMode;
        mIsEdit = isEdit;
        mRender.setCleanMode(cleanMode);
        mRender.setAreaEdit(false);
        requestRender();
    }

    public boolean getIsEdit() {
        return mIsEdit;
    }

    public boolean isChangeArea() {
        return mRender.isChangeArea();
    }

    public void restoreArea() {
        mRender.restoreArea();
        requestRender();
    }

    public void setAreaEdit(boolean isEdit) {
        mRender.setAreaEdit(isEdit);
        requestRender();
    }

    public void setShowArea(boolean showArea) {
        mRender.setShowArea(showArea);
    }

    public boolean isShowArea() {
        return mRender.isShowArea();
    }

    public Vector<float[]> getAreaData() {
        // 方便选择保存所有数据
        mRender.clearAreaMapEdit();
        requestRender();
        return mRender.getAreaData();
    }

    public void setVWallResult(boolean result) {
        mRender.setVWallResult(result);
        requestRender();
    }

    public void clearAreaMap() {
        mRender.clearAreaMap();
        requestRender();
    }

    public void clearNavigationPose() {
        mRender.clearNavigationPose();
        requestRender();
    }

    public int getAreaNumber(boolean isVWall) {
        return mRender.getAreaNumber(isVWall);
    }

    public float[] getSettingNavigationPose() {
        return mRender.getSettingNavigationPose();
    }

    /**
     * 画导航点
     */
    protected boolean drawPoint(float x, float y) {
        // The result of coverNavigationPoint is returned unchanged; onTouchEvent fires the spot
        // listener only on true.
        boolean coveredByWall = mRender.coverNavigationPoint(x, y);
        requestRender();
        return coveredByWall;
    }

    public void addAreaRect(boolean isVWall, int type) {
        mRender.addAreaRect(isVWall, type);
        requestRender();
    }

    public void updateAreaData(boolean isVWall, int sum, Vector<Integer> types, Vector<Integer> ids, Vector<float[]> datas) {
        mRender.updateAreaData(isVWall, sum, types, ids, datas);
        requestRender();
    }

    /**
     * 计算两个手指之间的距离
     */
    protected float getPointDistance(PointF pointA, PointF pointB) {
        return ((float) Math.sqrt(Math.pow(pointA.x - pointB.x, 2)
                + Math.pow(pointA.y - pointB.y, 2)));
    }

    /**
     * 地图重定位,将地图放到屏幕中央并设为合适大小
     */
    public void reLocation() {
        LogUtils.i(TAG, "reLocation start");
        float pose[] = mRender.getValidArea();
        // 设置默认地图初始大小
        float scale = MIN_SCALE;
        // 如果当前pose为空
        if (pose == null) {
            pose = new float[]{0, 0, 0, 0};
            scale = 1.6f;
        } else {
            LogUtils.i(TAG, "reLocation -> pose : " + Arrays.toString(pose));
            float resW = 1.236f / pose[2];
            float resH = 1.236f / pose[3];
            if (resW > resH) {
                scale = resW;
            } else {
                scale = resH;
            }
            if (scale > MAX_SCALE) {
                scale = MAX_SCALE;
            }
            if (scale < MIN_SCALE) {
                scale = MIN_SCALE;
            }
        }
        // For example, a scale of 1.236, pose[0] = 0.5 and mScreenResolution = 0.005 give tanX =
        // -1.236 * 0.5 / 0.005 = -123.6.
        float tanX = -scale * pose[0] / mScreenResolution;
        float tanY = -scale * pose[1] / mScreenResolution;
        translateAnimation(tanX, tanY, scale);
    }

    /**
     * 添加平移过渡动画的方法
     */
    public void translateAnimation(final float targetX, final float targetY, final float targetScale) {
        final float translateX = mRender.getTranslateX();
        final float translateY = mRender.getTranslateY();
        final float scale = mRender.getScale();

        LogUtils.i(TAG, "reLocation -> X : " + translateX + ", Y : " + translateY);
        // Skips the animation when translation and scale already equal the target exactly.
        if (translateX == targetX && translateY == targetY && scale == targetScale) {
            return;
        }
        // The animation is used only as a timer: applyTransformation writes into the renderer and
        // requests frames, and the view's own transform is left alone.
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // Each value is target + (start - target) * (1 - t). It equals the start at t = 0
                // and the target at t = 1; halfway from 0 to 100, t = 0.5 gives 50.
                mRender.setTranslateX(targetX + (translateX - targetX) * (1.0f - interpolatedTime));
                mRender.setTranslateY(targetY + (translateY - targetY) * (1.0f - interpolatedTime));
                mRender.setScale(targetScale + (scale - targetScale) * (1.0f - interpolatedTime));
                mRender.computeMVP();
                requestRender();
            }
        };
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(350);
        animation.setRepeatCount(0);
        // Over 350 ms with ease-in and ease-out; fillAfter keeps the final transformation applied
        // once the animation ends.
        animation.setFillAfter(true);
        startAnimation(animation);
    }

    /**
     * 双指缩放地图
     */
    protected void scaleView() {
        // The scale is multiplied by the square root of the distance ratio, which damps the pinch.
        // Fingers spreading from 100 to 400 px give a ratio of 4, so the scale is multiplied by 2.
        float oringDistance = getPointDistance(mPreOnePoint, mPreTwoPoint);
        float currDistance = getPointDistance(mCurOnePoint, mCurTwoPoint);
        // 根据距离计算出放大缩小倍数
        float newGlScale = mRender.getScale() * (float) Math.sqrt(currDistance / oringDistance);
        // A zero result, for example when both current fingers meet, leaves the scale unchanged
        // instead of collapsing the map.
        if (0.0f != newGlScale) {
            mRender.setScale(newGlScale);
        }
        if (mRender.getScale() > MAX_SCALE) {
            mRender.setScale(MAX_SCALE);
        }
        if (mRender.getScale() < MIN_SCALE) {
            mRender.setScale(MIN_SCALE);
        }
    }

    /**
     * OPENGL平移
     */
    protected void translateView(float xt, float yt) {
        float[] pose = mRender.getValidAreaSide();
        if (pose == null) {
            pose = new float[]{0, 0, 0, 0};
        }
        //得到 左上
        int topLeft[] = mRender.glPointToViewPoint(pose[0], pose[1]);
        //得到 右下
        int bottomRight[] = mRender.glPointToViewPoint(pose[2], pose[3]);
        Log.i(TAG, "translateView: 边界 :左上 " + Arrays.toString(topLeft) + " , 右下：" + Arrays.toString(bottomRight));


        float old_tran_x = mRender.getTranslateX();
        float old_tran_y = mRender.getTranslateY();

        Log.i(TAG, "translateView: 手指  xt " + xt + " ,yt" + yt + " , " + old_tran_x + " , " + old_tran_y);

        int viewWidth = mRender.mWidth;
        int viewHeight = mRender.mHeight;
        float new_tran_x = 0f, new_tran_y = 0f;
        new_tran_x = old_tran_x + xt / 3;
        new_tran_y = old_tran_y - yt / 3;
        Log.i(TAG, "translateView: dif_x  " + (xt / 3) + " ,dif_y" + (yt / 3));

        if ((xt / 3) < 0) {
            // 左移 右下X 与float屏幕 差距
            if (Math.abs(xt / 3) > (bottomRight[0] - (bottomRight[0] - topLeft[0]) * 0.05)) {
                return;
            }

        }
        if ((xt / 3) > 0) {
            // 右移 左上X 与float屏幕 差距
            if (Math.abs(xt / 3) > ((viewWidth - topLeft[0]) - (bottomRight[0] - topLeft[0]) * 0.05)) {
                return;
            }

        }
        if ((yt / 3) < 0) {
            //上移 右下Y 与屏幕 差距
            if (Math.abs(-yt / 3) > (bottomRight[1] - (bottomRight[1] - topLeft[1]) * 0.05)) {
                return;
            }
        }
        if ((yt / 3) > 0) {
            // 下移
            if (Math.abs(-yt / 3) > ((viewHeight - topLeft[1]) - (bottomRight[1] - topLeft[1]) * 0.05)) {
                return;
            }
        }

        mRender.setTranslateX(new_tran_x);
        mRender.setTranslateY(new_tran_y);
        Log.e(TAG, "translateView: tanX " + mRender.getTranslateX() + " ,tanY " + mRender.getTranslateY());

    }

    /**
     * OPENGL平移
     */
    protected void translateView2(float xt, float yt) {
        float[] pose = mRender.getValidAreaSide();
        if (pose == null) {
            pose = new float[]{0, 0, 0, 0};
        }
        //得到 左上
        int topLeft[] = mRender.glPointToViewPoint(pose[0], pose[1]);
        //得到 右下
        int bottomRight[] = mRender.glPointToViewPoint(pose[2], pose[3]);
        Log.i(TAG, "translateView: 边界 :左上 " + Arrays.toString(topLeft) + " , 右下：" + Arrays.toString(bottomRight));


        float old_tran_x = mRender.getTranslateX();
        float old_tran_y = mRender.getTranslateY();

        Log.i(TAG, "translateView: 手指  xt " + xt + " ,yt" + yt + " , " + old_tran_x + " , " + old_tran_y);

        int viewWidth = mRender.mWidth;
        int viewHeight = mRender.mHeight;
        float new_tran_x = 0f, new_tran_y = 0f;
        new_tran_x = old_tran_x + xt / 3;
        new_tran_y = old_tran_y - yt / 3;
        Log.i(TAG, "translateView: dif_x  " + (xt / 3) + " ,dif_y" + (yt / 3));

        if ((xt / 3) < 0) {
            if (Math.abs(xt / 3) > topLeft[0]) {
                return;
            }
        }
        if ((xt / 3) > 0) {
            if (Math.abs(xt / 3) > (viewWidth - bottomRight[0])) {
                return;
            }
        }
        if ((yt / 3) < 0) {
            if (Math.abs(-yt / 3) > topLeft[1]) {
                return;
            }
        }
        if ((yt / 3) > 0) {
            if (Math.abs(-yt / 3) > (viewHeight - bottomRight[1])) {
                return;
            }
        }

        mRender.setTranslateX(new_tran_x);
        mRender.setTranslateY(new_tran_y);
        Log.e(TAG, "translateView: tanX " + mRender.getTranslateX() + " ,tanY " + mRender.getTranslateY());

    }

    /*
       检查地图是否完全在屏幕内
     */
    private boolean checkMapIsInScreen() {
        float[] pose = mRender.getValidAreaSide();
        if (pose == null) {
            pose = new float[]{0, 0, 0, 0};
        }
        //左下 左上 右上 右下
        int point1[] = mRender.glPointToViewPoint(pose[0], pose[1]);
        int point2[] = mRender.glPointToViewPoint(pose[0], pose[3]);
        int point3[] = mRender.glPointToViewPoint(pose[2], pose[3]);
        int point4[] = mRender.glPointToViewPoint(pose[2], pose[1]);
        Log.i(TAG, "  isMapPointInside:--->>>  " + (point3[0] - point1[0]) + "， " + (point3[1] - point1[1]));
        return isMapPointInside(point1, point2, point3, point4);
    }


    /*
       地图四个角点是否都在屏幕内
    */
    public boolean isMapPointInside(int[] p1, int[] p2, int[] p3, int[] p4) {
        int[] p = new int[8];
        p[0] = p1[0];
        p[1] = p1[1];
        p[2] = p2[0];
        p[3] = p2[1];
        p[4] = p3[0];
        p[5] = p3[1];
        p[6] = p4[0];
        p[7] = p4[1];
        Log.i(TAG, "  isMapPointInside: " + Arrays.toString(p));

        int viewWidth = mRender.mWidth;
        int viewHeight = mRender.mHeight;

        int[] s0 = {0, 0, 0, viewHeight, viewWidth, viewHeight, viewWidth, 0};
        Log.i(TAG, "  isMapPointInside: s0  " + Arrays.toString(s0));
        if (p[0] >= s0[0] && p[0] <= s0[0] + viewWidth && p[1] >= s0[1] && p[1] <= s0[1] + viewHeight
                && p[2] >= s0[2] && p[2] <= s0[2] + viewWidth && p[3] <= s0[3] && p[3] >= s0[3] - viewHeight
                && p[4] <= s0[4] && p[4] >= s0[4] - viewWidth && p[5] <= s0[5] && p[5] >= s0[5] - viewHeight
                && p[6] <= s0[6] && p[6] >= s0[6] - viewWidth && p[7] >= s0[7] && p[7] <= s0[7] + viewHeight) {
            return true;
        }
        Log.e(TAG, "translateView: " + mRender.getTranslateX() + " ,Y " + mRender.getTranslateY());
        return false;
    }

    /**
     * True if any single corner lies inside the view, using the same per-corner test, or if the
     * four corners lie at or beyond all four view edges so the map covers the screen.
     */
    public boolean isMapPointInside3(int[] p1, int[] p2, int[] p3, int[] p4) {
        int dx = (int) (Math.abs(p3[0] - p1[0]) * 0.95);
        int dy = (int) (Math.abs(p3[1] - p1[1]) * 0.95);
        Log.i(TAG, "  isMapPointInside: dx=" + dx + " ,dy= " + dy);
        int[] p = new int[8];
        //左下
        p[0] = p1[0];
        p[1] = p1[1];
        //左上
        p[2] = p2[0];
        p[3] = p2[1];
        //右上
        p[4] = p3[0];
        p[5] = p3[1];
       //右下
        p[6] = p4[0];
        p[7] = p4[1];
        Log.i(TAG, "  isMapPointInside: " + Arrays.toString(p));

        int window_w = mRender.mWidth;
        int window_h = mRender.mHeight;

        int[] s0 = {0, 0, 0, window_h, window_w, window_h, window_w, 0};
        Log.i(TAG, "  isMapPointInside: s0  " + Arrays.toString(s0));
        //如果相交返回true
        if ((p[0] >= s0[0] && p[0] <= s0[0] + window_w && p[1] >= s0[1] && p[1] <= s0[1] + window_h)
                || (p[2] >= s0[2] && p[2] <= s0[2] + window_w && p[3] <= s0[3] && p[3] >= s0[3] - window_h)
                || (p[4] <= s0[4] && p[4] >= s0[4] - window_w && p[5] <= s0[5] && p[5] >= s0[5] - window_h)
                || (p[6] <= s0[6] && p[6] >= s0[6] - window_w && p[7] >= s0[7] && p[7] <= s0[7] + window_h)) {
            return true;
        }

        //地图完全覆盖屏幕
        if (p[0] <= s0[0] && p[1] <= s0[1] && p[2] <= s0[2] && p[3] >= s0[3]
                && p[4] >= s0[4] && p[5] >= s0[5] && p[6] >= s0[6] && p[7] <= s0[7]) {
            return true;
        }

        Log.e(TAG, "translateView: " + mRender.getTranslateX() + " ,Y " + mRender.getTranslateY());
        return false;
    }

    /**
     * dx and dy are 95% of the span between the first and third corners. Each corner is tested
     * against a view-sized box shifted by them: the first corner needs x in [-dx, w - dx] and y in
     * [-dy, h - dy]. For example, a 400 x 600 px span gives dx = 380 and dy = 570.
     */
    public boolean isMapPointInside2(int[] p1, int[] p2, int[] p3, int[] p4) {
        int[] p = new int[8];
        p[0] = p1[0];
        p[1] = p1[1];
        p[2] = p2[0];
        p[3] = p2[1];
        p[4] = p3[0];
        p[5] = p3[1];
        p[6] = p4[0];
        p[7] = p4[1];
        Log.i(TAG, "  isMapPointInside: " + Arrays.toString(p));

        int window_w = mRender.mWidth;
        int window_h = mRender.mHeight;
        int dx = (int) (Math.abs(p[4] - p[0]) * 0.95);
        int dy = (int) (Math.abs(p[5] - p[1]) * 0.95);
        Log.i(TAG, "  isMapPointInside: dx=" + dx + " ,dy= " + dy);
        int[] s0 = {0 - dx, 0 - dy, 0 - dx, dy + window_h, dx + window_w, dy + window_h, dx + window_w, 0 - dy};
        Log.i(TAG, "  isMapPointInside: s0  " + Arrays.toString(s0));
        if (p[0] >= s0[0] && p[0] <= s0[0] + window_w && p[1] >= s0[1] && p[1] <= s0[1] + window_h
                && p[2] >= s0[2] && p[2] <= s0[2] + window_w && p[3] <= s0[3] && p[3] >= s0[3] - window_h
                && p[4] <= s0[4] && p[4] >= s0[4] - window_w && p[5] <= s0[5] && p[5] >= s0[5] - window_h
                && p[6] <= s0[6] && p[6] >= s0[6] - window_w && p[7] >= s0[7] && p[7] <= s0[7] + window_h) {
            return true;
        }
        Log.e(TAG, "translateView: " + mRender.getTranslateX() + " ,Y " + mRender.getTranslateY());
        return false;
    }

    // 清空选择的区域
    public void setDeleteAreaMap() {
        mRender.setDeleteAreaMap();
        requestRender();
    }

    public void onDestroy() {
        // All five listeners are cleared before the renderer is destroyed, so no callback reaches
        // the owner after teardown starts.
        if (mRender != null) {
            setMapDataParseListener(null);
            setRobotPoseDetectListener(null);
            setSpotDetectListener(null);
            setChargeBaseDetectListener(null);
            setDeleteVWallRectListener(null);
            mRender.onDestroy();
        }
    }

}
