/*
 * Draws a robot map scene with OpenGL ES 2.0, layering an occupancy grid, a path, the charger, the
 * robot, a target point and up to ten editable area overlays. Update methods, called from outside
 * the GL thread, push data into these layers under mLock, and onDrawFrame draws them under the
 * same lock. Pan and zoom are stored in fields but only take effect once computeMVP rebuilds the
 * static sMVPMatrix, which each frame copies. Touch input goes the other way: screen pixels become
 * normalized device coordinates, pass through the inverted matrix, and for poses sent outward are
 * scaled to meters with mResolution / GlobalView.mScreenResolution. onSurfaceCreated must run
 * before any frame is drawn, because it builds the program and textures.
 */
package com.dorrorix.v1.prender;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.dorrorix.R;
import com.dorrorix.v1.glview.GlobalView;
import com.dorrorix.v1.main.AreaMap;
import com.dorrorix.v1.main.ChargeBase;
import com.dorrorix.v1.main.GridMap;
import com.dorrorix.v1.main.PathMap;
import com.dorrorix.v1.main.PointMap;
import com.dorrorix.v1.main.RobotMap;
import com.dorrorix.v1.utils.LogUtils;
import com.dorrorix.v1.utils.ShaderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlobalRender implements GLSurfaceView.Renderer {
    private static final int VERTEX = R.raw.map_vertex;
    private static final int FRAGMENT = R.raw.map_fragment;
    public static final String TAG = "GlobalRender";

    protected int mWidth;
    protected int mHeight;

    private Context mContext;
    private GridMap mGridMap;
    private PathMap mPathMap;
    private RobotMap mRobot;
    private ChargeBase mChargeBase;
    private PointMap mPointMap;

    private int mProgram;
    private int mMatrixHandle;
    private int mPositionHandle;
    private int mCoordinateHandle;
    private int mColorHandle;
    private int mSizeHandle;

    public static float[] sMVPMatrix;
    private float[] mMVPMatrix;

    private float mScale = 1.0f;
    private float mTranslateX = 0.0f;
    private float mTranslateY = 0.0f;
    /**
     * Size of one grid cell in meters, used for meter-to-map-unit conversion. It stays 0.02 until
     * the first updateGlobalMap call replaces it.
     */
    private float mResolution = 0.02f;
    private int mCleanMode;
    public static final int CLEAN_MODE_AREA = 6;
    public static final int CLEAN_MODE_WALL = 7;
    public static final int CLEAN_MODE_SPOT = 8;

    private List<AreaMap> mAreaMapList;
    private boolean mIsAreaEdit = false;
    /**
     * Running offset that staggers each new area added by addVWallRect. It is reset to 0 by
     * clearAreaMap() and reduced by 0.1 in clearAreaMap(int).
     */
    private float mOffSet = 0;
    /**
     * The area most recently chosen by isInCircle or detectPressPoint. editAreaMap and
     * setDeleteAreaMap act on it. It is not cleared when its slot is freed.
     */
    private AreaMap mEditAreaMap;
    private boolean mIsShowArea = false;

    /**
     * Guards the map layers and sMVPMatrix between the GL thread and the update calls. Several
     * area-editing methods below change slots without taking it.
     */
    private ReentrantLock mLock;

    public GlobalRender(Context context) {
        mMVPMatrix = new float[16];
        mContext = context;
        mLock = new ReentrantLock();

        // Runs first so sMVPMatrix exists before any touch conversion or frame reads it.
        computeMVP();
        mGridMap = new GridMap(mContext);
        mPathMap = new PathMap(mContext);
        mRobot = new RobotMap(mContext);
        mChargeBase = new ChargeBase(mContext);
        mPointMap = new PointMap(mContext);

        mAreaMapList = new ArrayList<>();
        // Allocates a fixed pool of ten slots indexed 0 to 9. A slot whose flag is FLAG_NONE is
        // free, so no more than ten areas can exist at once.
        for (int i = 0; i < 10; i++) {
            AreaMap areaMap = new AreaMap(mContext);
            areaMap.setIndex(i);
            mAreaMapList.add(areaMap);
        }
    }

    private void createProgram() {
        // Needs a current GL context, so it is only called from onSurfaceCreated.
        // glGetAttribLocation and glGetUniformLocation return -1 for a name that is not active in
        // the linked program.
        mProgram = ShaderUtils.createProgram(mContext.getResources(), VERTEX, FRAGMENT);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "aCoordinate");
        mColorHandle = GLES20.glGetAttribLocation(mProgram, "aColor");
        mSizeHandle = GLES20.glGetUniformLocation(mProgram, "aPointSize");
        mMatrixHandle = GLES20.glGetUniformLocation(mProgram, "aMatrix");
    }

    public float getTranslateX() {
        return mTranslateX;
    }

    public float getTranslateY() {
        return mTranslateY;
    }


    /**
     * Only stores the value. The matrix used for drawing and touch conversion keeps the old pan
     * until computeMVP is called. The same applies to setTranslateY and setScale.
     */
    public void setTranslateX(float translateX) {
        this.mTranslateX = translateX;
    }


    public void setTranslateY(float translateY) {
        this.mTranslateY = translateY;
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        this.mScale = scale;
    }

    public void defaultTransform() {
        mScale = 1.0f;
        mTranslateX = 0;
        mTranslateY = 0;
        // v_rotate is static, so this reset affects every renderer instance.
        v_rotate = 0;

        computeMVP();
    }

    /**
     * Angle in radians, since it is passed to Math.cos and Math.sin. Here it only rotates the
     * translation vector and does not rotate the matrix itself.
     */
    public static float v_rotate = 0;

    public void computeMVP() {
        mLock.lock();
        if (sMVPMatrix == null)
            sMVPMatrix = new float[16];

        // sMVPMatrix = S·T, so a point p maps to mScale·p + mScale·t. Dividing t by mScale makes
        // the screen offset equal translate × mScreenResolution at any zoom. Example: mScale 2,
        // mTranslateX 1, v_rotate 0 gives t = r/2 and a final offset of r, where r is
        // mScreenResolution. With v_rotate = π/2, (tx, ty) becomes (ty, −tx).
        Matrix.setIdentityM(sMVPMatrix, 0);
        Matrix.scaleM(sMVPMatrix, 0, mScale, mScale, 1.0f);
        // Rotate the translation by v_rotate before applying it
        Matrix.translateM(sMVPMatrix, 0,
                (float) (mTranslateX * Math.cos(v_rotate) + mTranslateY * Math.sin(v_rotate)) * GlobalView.mScreenResolution / mScale,
                (float) (-mTranslateX * Math.sin(v_rotate) + mTranslateY * Math.cos(v_rotate)) * GlobalView.mScreenResolution / mScale,
                0f);
        // Unlocking only after both steps stops onDrawFrame from copying a matrix that has been
        // scaled but not yet translated.
        mLock.unlock();
    }


    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        mLock.lock();
        LogUtils.i(TAG, "onSurfaceCreated");
        // Sets the light grey background; each component is a 0 to 255 value divided down to 0 to
        // 1.
        GLES20.glClearColor(227 / 255f, 227 / 255f, 230 / 255f, 1);
        createProgram();
        mPathMap.createProgram();
        mRobot.createTexture();
        mChargeBase.createTexture();
        mPointMap.createTexture();
        // Every one of the ten slots gets its texture now, whether or not it holds an area, so
        // slots can be filled later without further GL setup.
        for (AreaMap areaMap : mAreaMapList) {
            areaMap.createTexture();
        }
        mLock.unlock();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {

        mWidth = width;
        mHeight = height;
        Log.e("CommonView", "CommonRenderer  onSurfaceChanged:  mWidth " + mWidth + "   ,mHeight  " + mHeight);
        GlobalView.mViewHeight = mHeight;
        GlobalView.mViewWidth = mWidth;
        // The longer side is stored as mViewMaxOutLine and sViewMax; coverNavigationPoint and
        // convertPoint use it as the side of the square viewport.
        if (mWidth >= mHeight) {
            GlobalView.mViewMaxOutLine = mWidth;
            sViewMax = mWidth;
        } else {
            GlobalView.mViewMaxOutLine = mHeight;
            sViewMax = mHeight;
        }

        LogUtils.i(TAG, "onSurfaceChanged width : " + width + ", height : " + height);
        int x, y;
        // Makes the viewport a square with the longer side's length, centered with a negative
        // offset, so the map keeps its aspect ratio and the overflow is cropped. Example:
        // 1080×1920 gives x = (1080 − 1920) / 2 = −420, y = 0, and a 1920×1920 viewport.
        if (width < height) {
            x = (width - height) / 2;
            y = 0;
            width = height;
        } else {
            y = (height - width) / 2;
            x = 0;
        }
        GLES20.glViewport(x, y, width, width);

    }

    /**
     * Static copy of the surface's longer side, set in onSurfaceChanged.
     */
    public static int sViewMax;

    @Override
    public void onDrawFrame(GL10 gl10) {
        mLock.lock();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        //copy mvp matrix
        System.arraycopy(sMVPMatrix, 0, mMVPMatrix, 0, mMVPMatrix.length);
        //use program
        GLES20.glUseProgram(mProgram);
        //send to shader
        GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMVPMatrix, 0);
        //draw map
        mGridMap.drawMap(mPositionHandle, mCoordinateHandle);
        // This is the only layer that also receives mSizeHandle and mScale.
        mPathMap.drawMap(mPositionHandle, mSizeHandle, mScale);

        // Binds the shared program and matrix again after the path map is drawn, so the following
        // draws do not depend on what state PathMap leaves active.
        GLES20.glUseProgram(mProgram);
        GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMVPMatrix, 0);
        mChargeBase.drawMap(mPositionHandle, mCoordinateHandle);
        mRobot.drawMap(mPositionHandle, mCoordinateHandle);
        // The point marker is drawn only in CLEAN_MODE_SPOT.
        if (mCleanMode == CLEAN_MODE_SPOT) {
            mPointMap.drawMap(mPositionHandle, mCoordinateHandle);
        }

        if (mIsShowArea) {
            // Fills for all active areas are drawn first and outlines in a second pass, so every
            // outline lies on top of every fill. CLEAN_MODE_AREA uses the area style; any other
            // mode uses the wall style.
            for (AreaMap areaMap : mAreaMapList) {
                if (areaMap.getFlag() == AreaMap.FLAG_NONE) continue;
                if (mCleanMode == CLEAN_MODE_AREA) {
                    areaMap.drawArea(mPositionHandle, mCoordinateHandle);
                } else {
                    areaMap.drawWall(mPositionHandle, mCoordinateHandle);
                }
            }
            for (AreaMap areaMap : mAreaMapList) {
                if (areaMap.getFlag() == AreaMap.FLAG_NONE) continue;
                areaMap.drawWallLine(mPositionHandle, mColorHandle, mSizeHandle, mScale);
            }
            if (mIsAreaEdit) {
                // Only the first active slot marked as editing gets the edit overlay; the break
                // stops the loop there.
                for (AreaMap areaMap : mAreaMapList) {
                    if (areaMap.getFlag() == AreaMap.FLAG_NONE
                            || !areaMap.isEdit()) continue;
                    if (mCleanMode == CLEAN_MODE_AREA) {
                        areaMap.drawEditArea(mPositionHandle, mCoordinateHandle);
                    } else {
                        areaMap.drawEditWall(mPositionHandle, mCoordinateHandle);
                    }
                    areaMap.drawEditWallLine(mPositionHandle, mColorHandle, mSizeHandle, mScale);
                    areaMap.drawEdit(mPositionHandle, mCoordinateHandle);
                    break;
                }
            }
        }
        mLock.unlock();
    }

    public boolean isMapInitialized() {
        return mGridMap.isMapInitialized();
    }

    public void updateGlobalMap(int width, int height, float maxX, float maxY,
                                float minX, float minY,
                                float resolution, byte[] data) {
        mLock.lock();
        mGridMap.updateGlobalMap(width, height, maxX, maxY,
                minX, minY, resolution, data);
        // Passes the new cell size to every layer so they all scale poses the same way as the
        // grid. mResolution is updated for the meter conversions in this class.
        mPathMap.setResolution(resolution);
        mRobot.setResolution(resolution);
        mChargeBase.setResolution(resolution);
        mPointMap.setResolution(resolution);
        for (AreaMap areaMap : mAreaMapList) {
            areaMap.setResolution(resolution);
        }
        mResolution = resolution;
        mLock.unlock();
    }

    public void updateLocalMap(byte[] data) {
        mLock.lock();
        mGridMap.updateLocalMap(data);
        mLock.unlock();
    }

    public void updateCoverMap(float[] pose0, float[] pose1) {
        mLock.lock();
        // Does the same as updateCoverMapExt below; both forward to GridMap.updateCoverMapExt.
        mGridMap.updateCoverMapExt(pose0, pose1);
        mLock.unlock();
    }

    public void clearNavigationPose() {
        mLock.lock();
        mPointMap.clearPose();
        mLock.unlock();
    }

    public void UpdateCoverPath(float[] path) {
        mLock.lock();
        mGridMap.updateCoverPath(path);
        mLock.unlock();
    }

    public void updateHistoryCoverMap(int width, int height, float maxX, float maxY, float minX, float minY, float resolution, byte[] data) {
        mLock.lock();
        mGridMap.updateCoverHistoryMap(width, height, maxX, maxY, minX, minY, resolution, data);
        mLock.unlock();
    }

    public void updateHistoryCoverPose(byte[] data) {
        mLock.lock();
        mPathMap.updateHistoryCoverPose(data);
        mLock.unlock();
    }

    public void updateCoverMapExt(float[] pose0, float[] pose1) {
        mLock.lock();
        mGridMap.updateCoverMapExt(pose0, pose1);
        mLock.unlock();
    }

    /**
     * Robot position in map units (meters × mScreenResolution / mResolution). addVWallRect and
     * updateVWallData use it as the robot position for new areas.
     */
    public static float[] sRobotPose = new float[2];

    public void updateRobotPosition(float[] pose) {
        mLock.lock();
        // Example: pose x of 1.0 m with resolution 0.02 gives 50 × mScreenResolution. RobotMap
        // receives the unconverted meter pose.
        sRobotPose[0] = pose[0] * GlobalView.mScreenResolution / mResolution;
        sRobotPose[1] = pose[1] * GlobalView.mScreenResolution / mResolution;
        mRobot.processPose(pose);
        mLock.unlock();
    }

    public void updateChargePosition(float[] pose) {
        mLock.lock();
        // Overwrites the third pose element with the fixed value π/2 (1.5707964f), which writes
        // into the caller's array. The array must hold at least three values.
        pose[2] = 1.5707964f;
        mChargeBase.processPose(pose);
        mLock.unlock();
    }

    public float[] getSettingNavigationPose() {
        return mPointMap.getPoseArray();
    }

    public void setCleanMode(int mode) {
        mCleanMode = mode;
    }

    public void updateNavigationPoint(float[] pose) {
        mLock.lock();
        // Same fixed third element as updateChargePosition, also written into the caller's array.
        pose[2] = 1.5707964f;
        mPointMap.processPose(pose);
        LogUtils.i(TAG, "updateNavigationPoint:---------- " + Arrays.toString(pose));
        mLock.unlock();
    }

    public void coverNavigationPoint(float x, float y) {
        mLock.lock();
        // Screen coordinates to normalized device coordinates
        x = (x + (GlobalView.mViewMaxOutLine - GlobalView.mViewWidth) / 2f) /
                GlobalView.mViewMaxOutLine * 2 - 1.0f;
        // Screen y grows downward, so it is flipped. The half-difference between mViewMaxOutLine
        // and the view size moves the pixel into the centered square viewport. Example for x:
        // width 1080, outline 1920, x = 540 gives (540 + 420) / 1920 × 2 − 1 = 0, the center.
        y = 1.0f - (y + (GlobalView.mViewMaxOutLine - GlobalView.mViewHeight) / 2f) /
                GlobalView.mViewMaxOutLine * 2;
        LogUtils.i(TAG, "coverNavigationPoint: "+"GlobalView.mViewMaxOutLine"+GlobalView.mViewMaxOutLine+" ,GlobalView.mViewWidth="+GlobalView.mViewWidth+" ,GlobalView.mViewHeight="+GlobalView.mViewHeight);

        float[] coord_matrix = new float[16];
        Matrix.invertM(coord_matrix, 0, sMVPMatrix, 0);
        // Applies the inverted matrix to (x, y, 0, 1), keeping only the x and y rows, which gives
        // map units. No perspective divide is done.
        float point_x = x * coord_matrix[0] + y * coord_matrix[4] +
                coord_matrix[8] * 0 + coord_matrix[12] * 1;
        float point_y = x * coord_matrix[1] + y * coord_matrix[5] +
                coord_matrix[9] * 0 + coord_matrix[13] * 1;


        float[] poseMeter = new float[3];
        // Reverses the scaling done in updateRobotPosition, turning map units back into meters
        // before PointMap receives them.
        poseMeter[0] = point_x * mResolution / GlobalView.mScreenResolution;
        poseMeter[1] = point_y * mResolution / GlobalView.mScreenResolution;
        poseMeter[2] = 1.5707964f;

        mPointMap.processPose(poseMeter);
        mLock.unlock();
    }

    public void addVWallRect(float distance, int type) {
        LogUtils.i(TAG, "addVWallRect -> mResolution : " + mResolution
                + ", sRobotPose : " + Arrays.toString(sRobotPose));
        mLock.lock();
        // The offset grows by distance on each call and wraps to 0 once it goes past ten times
        // distance. Example: distance 0.1 gives about 0.1, 0.2 … 1.0, then 0, so new areas are
        // staggered rather than stacked.
        mOffSet += distance;
        if (mOffSet > distance * 10) {
            mOffSet = 0;
        }
        // Stops editing every existing area first, so afterwards only the new area is marked as
        // editing.
        for (AreaMap areaMap : mAreaMapList) {
            if (areaMap.getFlag() != AreaMap.FLAG_NONE) {
                areaMap.setEdit(false);
            }
        }
        // Takes the first free slot. If all ten are in use, nothing is added and no error is
        // reported.
        for (AreaMap areaMap : mAreaMapList) {
            if (areaMap.getFlag() == AreaMap.FLAG_NONE) {
                areaMap.init(type, mOffSet, mResolution, sRobotPose);
                areaMap.setEdit(true);
                areaMap.setChange(true);
                break;
            }
        }
        mLock.unlock();
    }

    public void setVWallResult(boolean result) {
    }

    public void updateVWallData(int count, Vector<Integer> ids,
                                Vector<float[]> poses) {
        // Server data is ignored during editing, so local edits are not overwritten.
        if (getIsAreaEdit()) {
            return;
        }
        // Clears the slots before the input checks run, so invalid or empty input still leaves no
        // areas.
        clearAreaMap();
        if (count <= 0 || ids == null || poses == null || ids.size() != poses.size()) {
            return;
        }
        // The loop runs over ids.size(), and count is only checked to be positive. Each entry goes
        // into the next free slot, and entries beyond ten are dropped. The lock is taken per
        // entry, so a frame can be drawn with only some of the areas loaded.
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            float[] pose = poses.get(i);
            StringBuffer buffer = new StringBuffer();
            buffer.append("[");
            for (float item : pose) {
                buffer.append(item);
                buffer.append(", ");
            }
            buffer.append("]");
            LogUtils.i(TAG, "updateVWallData -> pose : " + buffer);

            mLock.lock();
            for (AreaMap areaMap : mAreaMapList) {
                if (areaMap.getFlag() == AreaMap.FLAG_NONE) {
                    areaMap.initFromServer(id, pose, mResolution, sRobotPose);
                    break;
                }
            }
            mLock.unlock();
        }
    }

    public void setShowArea(boolean isShow) {
        mIsShowArea = isShow;
    }

    public boolean isShowArea() {
        return mIsShowArea;
    }

    public void setAreaEdit(boolean edit) {
        mIsAreaEdit = edit;
    }

    public boolean getIsAreaEdit() {
        return mIsAreaEdit;
    }


    public Vector<float[]> getAreaData() {
        Vector<float[]> areaData = new Vector<>();
        for (AreaMap areaMap : mAreaMapList) {
            // Also reports server-loaded areas that were freed locally. These produce a record
            // with pointCount 0: just id, type and 0.
            if (areaMap.getFlag() != AreaMap.FLAG_NONE
                    || areaMap.isFormServer()) {

                int pointCount;
                if (areaMap.getFlag() == AreaMap.FLAG_NONE
                        && areaMap.isFormServer()) {
                    pointCount = 0;
                } else if (areaMap.getType() == AreaMap.TYPE_LINE) {
                    pointCount = 2;
                } else {
                    pointCount = 4;
                }

                // Record layout is [id, type, pointCount, x0, y0, …], with coordinates converted
                // to meters. A line has 2 points (7 floats); any other type has 4 points (11
                // floats). pose must hold at least pointCount × 2 values.
                float[] record = new float[3 + pointCount * 2];
                float[] pose = areaMap.getPose();
                record[0] = areaMap.getId();
                record[1] = areaMap.getType();
                record[2] = pointCount;
                int index = 3;
                for (int i = 0; i < pointCount * 2; i++, index++) {
                    record[index] = pose[i] * mResolution / GlobalView.mScreenResolution;
                }
                LogUtils.i(TAG, "tempF : " + Arrays.toString(record));
                areaData.add(record);
            }
        }
        return areaData;
    }

    public int getAreaNumber() {
        int number = 0;
        for (AreaMap areaMap : mAreaMapList) {
            if (areaMap.getFlag() != AreaMap.FLAG_NONE) {
                number++;
            }
        }
        return number;
    }

    /**
     * Returns true as soon as one active slot is marked changed; freed slots are never counted.
     */
    public boolean isChangeArea() {
        for (AreaMap areaMap : mAreaMapList) {
            if (areaMap.getFlag() == AreaMap.FLAG_NONE
                    || !areaMap.isChange()) continue;
            return true;
        }
        return false;
    }

    /**
     * Server-loaded areas, deleted ones too, return to their backup pose. Areas added locally are
     * freed.
     */
    public void restoreArea() {
        LogUtils.i(TAG, "restoreArea");
        for (AreaMap areaMap : mAreaMapList) {
            // Skips only slots that are free and were added locally.
            if (areaMap.getFlag() == AreaMap.FLAG_NONE && !areaMap.isFormServer()) continue;
            areaMap.setEdit(false);
            if (areaMap.isFormServer() && areaMap.getPoseBak() != null) {
                areaMap.setFlag(AreaMap.FLAG_DEFAULT);
                // Restores a clone, so later edits to the pose leave the backup untouched. A
                // server area with no backup falls through to the else branch and is freed.
                areaMap.setPose(areaMap.getPoseBak().clone());
            } else {
                areaMap.setFlag(AreaMap.FLAG_NONE);
            }
        }
    }

    public void setDeleteAreaMap() {
        if (mEditAreaMap == null) return;
        // Frees the slot but keeps its id and server mark, so getAreaData still reports it and
        // restoreArea can bring it back.
        mEditAreaMap.setFlag(AreaMap.FLAG_NONE);
    }

    public void clearAreaMapEdit() {
        for (AreaMap areaMap : mAreaMapList) {
            if (areaMap.getFlag() == AreaMap.FLAG_NONE) continue;
            areaMap.setEdit(false);
        }
    }

    public void resetMap() {
        LogUtils.i(TAG, "resetMap");
        mLock.lock();
        mGridMap.resetMap();
        mPathMap.resetMap();
        mRobot.resetMap();
        mChargeBase.resetMap();
        mLock.unlock();
    }

    public void clearAreaMap() {
        mLock.lock();
        for (AreaMap areaMap : mAreaMapList) {
            // Also removes the server mark and the backup, so a restoreArea call made after this
            // one has nothing to restore.
            areaMap.setFlag(AreaMap.FLAG_NONE);
            areaMap.setId(AreaMap.ID_DEFAULT);
            areaMap.setFormServer(false);
            areaMap.setPoseBak(null);
        }
        mOffSet = 0;
        mLock.unlock();
    }

    public void clearAreaMap(int index) {
        mLock.lock();
        // Frees only the flag and leaves the id, server mark and backup. The offset steps back by
        // a fixed 0.1 whatever distance addVWallRect used. An index outside 0 to 9 throws from
        // ArrayList.get.
        mAreaMapList.get(index).setFlag(AreaMap.FLAG_NONE);
        mOffSet -= 0.1f;
        mLock.unlock();
    }

    public void changeRectPose(float[] pose, int index) {
        AreaMap map = mAreaMapList.get(index);
        // This method and changeRectWallPose have identical bodies. Both mark the slot with flag
        // value 1 and pass the pose to AreaMap.changeRectPose.
        map.setFlag(1);
        map.changeRectPose(pose);
    }

    public void changeRectWallPose(float[] pose, int index) {
        AreaMap map = mAreaMapList.get(index);
        map.setFlag(1);
        map.changeRectPose(pose);
    }

    public int isInCircle(float r, float x, float y) {
        // Slots are checked in list order, so when corners overlap the lowest slot wins. The
        // chosen area becomes mEditAreaMap and is marked changed; editAreaMap then drags the
        // corner.
        for (AreaMap areaMap : mAreaMapList) {
            if (areaMap.getFlag() == AreaMap.FLAG_NONE) continue;
            int cornerId = areaMap.isInCircle(r, x, y);
            if (cornerId >= 0) {
                mEditAreaMap = areaMap;
                mEditAreaMap.setChange(true);
                return cornerId;
            }
        }
        return AreaMap.CORNER_ID_DEFAULT;
    }

    public boolean detectPressPoint(float x, float y) {
        boolean isPressPoint = false;
        // First pass: an area already being edited gets priority. A hit on it resets its corner
        // id, so a following drag moves the whole area.
        for (AreaMap areaMap : mAreaMapList) {
            if (areaMap.getFlag() == AreaMap.FLAG_NONE || !areaMap.isEdit()) continue;
            if (areaMap.detectPressPoint(x, y)) {
                areaMap.setEditCornerId(AreaMap.CORNER_ID_DEFAULT);
                mEditAreaMap = areaMap;
                isPressPoint = true;
                break;
            }
        }
        if (!isPressPoint) {
            // Second pass: every active area is taken out of editing and only the first hit is
            // selected. When nothing is hit, all areas end up deselected and mEditAreaMap keeps
            // its earlier value.
            for (AreaMap areaMap : mAreaMapList) {
                if (areaMap.getFlag() == AreaMap.FLAG_NONE) continue;
                areaMap.setEditCornerId(AreaMap.CORNER_ID_DEFAULT);
                areaMap.setEdit(false);
                if (!isPressPoint) {
                    if (areaMap.detectPressPoint(x, y)) {
                        isPressPoint = true;
                        areaMap.setEdit(true);
                        mEditAreaMap = areaMap;
                    }
                    LogUtils.i(TAG, "detectPressPoint index : " + areaMap.getIndex()
                            + ", isPressPoint : " + isPressPoint + ", mIsEdit : " + areaMap.isEdit());
                }
            }
        }
        return isPressPoint;
    }

    public AreaMap getEditAreaMap() {
        return mEditAreaMap;
    }

    public void editAreaMap(float[] last, float[] cur) {
        if (mEditAreaMap == null) return;
        mEditAreaMap.setChange(true);
        LogUtils.i(TAG, "editAreaMap getEditCornerId() : " + mEditAreaMap.getEditCornerId());
        // A corner id of 0 or more, set by isInCircle, moves one corner. CORNER_ID_DEFAULT, set by
        // detectPressPoint, moves the whole area.
        if (mEditAreaMap.getEditCornerId() >= 0) {
            mEditAreaMap.dragCorner(last, cur);
        } else {
            mEditAreaMap.dragAreaMap(last, cur);
        }
    }

    public boolean updateRectPose(float[] robotPose) {
        for (AreaMap areaMap : mAreaMapList) {
            // An edited area of another type does not stop the loop. The result comes from the
            // first edited area that is a rectangle, or false if there is none.
            if (areaMap.getFlag() == AreaMap.FLAG_NONE
                    || !areaMap.isEdit()) continue;
            // Only a type-1 area in edit mode may be moved clear of the robot pose.
            if (areaMap.getType() == AreaMap.TYPE_RECT) {
                return areaMap.updateRectPose(robotPose);
            }
        }
        return false;
    }

    public float[] convertPoint(float x, float y) {
        // Uses the same screen-to-map conversion as coverNavigationPoint, but returns map units,
        // not meters, and takes no lock.
        x = (x + (GlobalView.mViewMaxOutLine - GlobalView.mViewWidth) / 2f) /
                GlobalView.mViewMaxOutLine * 2 - 1.0f;
        y = 1.0f - (y + (GlobalView.mViewMaxOutLine - GlobalView.mViewHeight) / 2f) /
                GlobalView.mViewMaxOutLine * 2;

        float[] coordMatrix = new float[16];
        Matrix.invertM(coordMatrix, 0, sMVPMatrix, 0);
        float point_x = x * coordMatrix[0] + y * coordMatrix[4]
                + coordMatrix[8] * 0 + coordMatrix[12] * 1;
        float point_y = x * coordMatrix[1] + y * coordMatrix[5]
                + coordMatrix[9] * 0 + coordMatrix[13] * 1;
        return new float[]{point_x, point_y};
    }

    public void onDestroy() {
        // Each member is checked for null and its onDestroy is called. Only the grid, robot,
        // charger and area layers are handled here.
        if (mGridMap != null) {
            mGridMap.onDestroy();
        }

        if (mRobot != null) {
            mRobot.onDestroy();
        }

        if (mChargeBase != null) {
            mChargeBase.onDestroy();
        }

        if (mAreaMapList != null) {
            for (AreaMap areaMap : mAreaMapList) {
                if (areaMap != null) {
                    areaMap.onDestroy();
                }
            }
        }
    }
}
