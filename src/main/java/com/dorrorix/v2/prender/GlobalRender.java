/*
 * Renders the map layers on the GL thread and holds the area and wall shapes the user edits. The
 * synchronized methods and onDrawFrame share the instance lock, so a frame never sees a
 * half-changed shape list or matrix. onSurfaceCreated has to run before anything is drawn, since
 * it builds the shader program and the icon textures. A touch goes from view pixels through
 * convertPoint into GL units. isInCircle or detectPressPoint then choose a shape and handle,
 * editAreaMap drags it, and getAreaData returns the edited kind in metres.
 */
package com.dorrorix.v2.prender;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.dorrorix.v2.bean.HistoryPoseInfo;
import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.main.AreaMap;
import com.dorrorix.v2.main.GridMap;
import com.dorrorix.v2.main.PathMap;
import com.dorrorix.v2.main.PoseMap;
import com.dorrorix.v2.utils.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the v2 map: grid, history path, charging base, robot, spot target, then areas and walls.
 * Poses and shapes are kept in metres; GL units are metres / resolution * mScreenResolution, and
 * the MVP maps them to the square viewport. Touch positions arrive in GL units (convertPoint).
 * Areas and walls share one list; the clean mode picks the kind that is edited and saved
 * (7 walls, else areas). Walls are drawn in every mode, areas in mode 6. Methods shared with the
 * GL thread are synchronized.
 */
public class GlobalRender implements GLSurfaceView.Renderer {
    private static final String TAG = "GlobalRender";
    /**
     * Values compared with mCleanMode; in any other mode, areas are the edited kind but are not
     * drawn, and the spot icon is hidden.
     */
    public static final int CLEAN_MODE_AREA = 6;
    public static final int CLEAN_MODE_WALL = 7;
    public static final int CLEAN_MODE_SPOT = 8;
    // Screen sizes in units of mScreenResolution GL units at scale 1 (about 4 px at 450 dpi).
    private static final float HIT_RADIUS = 15;
    private static final float DELETE_OFFSET = 30;
    private static final float NEW_SIZE = 60;
    private static final float NEW_STAGGER = 10;
    // A wall closer than this to the robot, spot or dock is pushed aside, metres.
    private static final float PUSH_MARGIN = 0.3f;

    /**
     * One program serves both the textured grid and icons (uUseColor 0) and flat-colour shapes
     * (uUseColor 1); uPointSize matters only for GL_POINTS.
     */
    private static final String VERTEX = "uniform mat4 uMatrix;uniform float uPointSize;"
            + "attribute vec4 aPosition;attribute vec2 aCoordinate;varying vec2 vCoordinate;"
            + "void main(){gl_Position=uMatrix*aPosition;gl_PointSize=uPointSize;vCoordinate=aCoordinate;}";
    private static final String FRAGMENT = "precision mediump float;uniform sampler2D uTexture;"
            + "uniform vec4 uColor;uniform int uUseColor;varying vec2 vCoordinate;"
            + "void main(){gl_FragColor=uUseColor==1?uColor:texture2D(uTexture,vCoordinate);}";

    public int mWidth;
    public int mHeight;

    /**
     * Written only by computeMVP and read by onDrawFrame, convertPoint and glPointToViewPoint,
     * each under the instance lock.
     */
    private final float[] mMVPMatrix = new float[16];
    /**
     * The setters below only store these values; the matrix follows them when computeMVP runs
     * next.
     */
    private float mScale = 1.0f;
    private float mTranslateX = 0;
    private float mTranslateY = 0;
    /**
     * Metres per grid cell, 0.05 until the first grid arrives; it sets how many GL units a metre
     * spans.
     */
    private float mResolution = 0.05f;
    private int mCleanMode;
    private boolean mIsAreaEdit;
    /**
     * While false, onDrawFrame stops after the icons, which hides walls as well as areas.
     */
    private boolean mIsShowArea;

    private final GridMap mGridMap;
    private final PathMap mPathMap = new PathMap();
    private final PoseMap mRobot;
    private final PoseMap mChargeBase;
    private final PoseMap mSpot;
    /**
     * Holds shapes of both kinds; mEditAreaMap is the shape that editAreaMap drags and
     * setDeleteAreaMap deletes.
     */
    private final List<AreaMap> mAreaList = new ArrayList<>();
    private AreaMap mEditAreaMap;

    private int mProgram;
    private int mPositionHandle;
    private int mCoordinateHandle;
    private int mMatrixHandle;
    private int mColorHandle;
    private int mUseColorHandle;
    private int mPointSizeHandle;
    /**
     * Reused across drawShape calls and replaced only when a larger shape arrives.
     */
    private FloatBuffer mVertexBuffer;

    public GlobalRender(Context context) {
        mGridMap = new GridMap(context);
        mRobot = new PoseMap(context, PoseMap.ROBOT);
        mChargeBase = new PoseMap(context, PoseMap.CHARGER);
        mSpot = new PoseMap(context, PoseMap.SPOT);
        // Gives the icons a non-zero resolution; without it, PoseMap.drawMap would skip them until
        // the first grid arrives.
        setResolution(mResolution);
        computeMVP();
    }

    public float getTranslateX() {
        return mTranslateX;
    }

    public float getTranslateY() {
        return mTranslateY;
    }

    public void setTranslateX(float translateX) {
        mTranslateX = translateX;
    }

    public void setTranslateY(float translateY) {
        mTranslateY = translateY;
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public void defaultTransform() {
        mScale = 1.0f;
        mTranslateX = 0;
        mTranslateY = 0;
        computeMVP();
    }

    /**
     * Scale, then a translation divided by the scale: on screen the pan is always
     * translate * mScreenResolution.
     */
    public synchronized void computeMVP() {
        Matrix.setIdentityM(mMVPMatrix, 0);
        Matrix.scaleM(mMVPMatrix, 0, mScale, mScale, 1.0f);
        // With scale 2 and translate 1, this maps x to 2 * (x + S / 2) = 2x + S, where S is
        // mScreenResolution, so the pan is S at any zoom.
        Matrix.translateM(mMVPMatrix, 0, mTranslateX * GlobalView.mScreenResolution / mScale,
                mTranslateY * GlobalView.mScreenResolution / mScale, 0);
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        GLES20.glClearColor(227 / 255f, 227 / 255f, 230 / 255f, 1);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(mProgram);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "aCoordinate");
        mMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMatrix");
        mColorHandle = GLES20.glGetUniformLocation(mProgram, "uColor");
        mUseColorHandle = GLES20.glGetUniformLocation(mProgram, "uUseColor");
        mPointSizeHandle = GLES20.glGetUniformLocation(mProgram, "uPointSize");
        // Icon textures need the GL context, so they are made here; after a new surface they are
        // made again with new names.
        mRobot.createTexture();
        mChargeBase.createTexture();
        mSpot.createTexture();
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * A square viewport with the larger side, centred on the view; convertPoint and
     * glPointToViewPoint depend on it.
     */
    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        mWidth = width;
        mHeight = height;
        GlobalView.mViewWidth = width;
        GlobalView.mViewHeight = height;
        GlobalView.mViewMaxOutLine = Math.max(width, height);
        int side = GlobalView.mViewMaxOutLine;
        // For a 1080 x 1920 view, the side is 1920 and the viewport starts at x = -420. GL x and y
        // therefore share one scale, and the overhang is clipped.
        GLES20.glViewport((width - side) / 2, (height - side) / 2, side, side);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl10) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mProgram);
        GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMVPMatrix, 0);
        // 0 selects the texture for the grid; drawShape leaves the flag at 1, which is why it is
        // reset again before the icons.
        GLES20.glUniform1i(mUseColorHandle, 0);
        mGridMap.drawMap(mPositionHandle, mCoordinateHandle);
        GLES20.glLineWidth(3);
        drawShape(mPathMap.getLines(glPerMetre()), GLES20.GL_LINES, 0xFF3C8CE7);
        GLES20.glUniform1i(mUseColorHandle, 0);
        mChargeBase.drawMap(mPositionHandle, mCoordinateHandle);
        mRobot.drawMap(mPositionHandle, mCoordinateHandle);
        // The spot target shows only in spot mode, though its pose is kept in the other modes.
        if (mCleanMode == CLEAN_MODE_SPOT) {
            mSpot.drawMap(mPositionHandle, mCoordinateHandle);
        }
        if (!mIsShowArea) {
            return;
        }
        float k = glPerMetre();
        // Point size in pixels for the corner and delete handles.
        GLES20.glUniform1f(mPointSizeHandle, 24);
        for (AreaMap area : mAreaList) {
            // Deleted shapes are skipped; areas, as opposed to walls, are drawn only in area mode.
            if (area.isDeleted() || !area.isVWall() && mCleanMode != CLEAN_MODE_AREA) continue;
            // RGB only; the alpha is ORed in below, 0x55 for the translucent rectangle fill and
            // 0xFF for outlines.
            int color = area.isVWall() ? 0xE74C3C : 0x3C8CE7;
            float[] points = scale(area.getPoints(), k);
            if (!area.isLine()) {
                // The corner order top-left, bottom-left, bottom-right, top-right makes a convex
                // fan that fills the rectangle.
                drawShape(points, GLES20.GL_TRIANGLE_FAN, 0x55000000 | color);
            }
            drawShape(points, area.isLine() ? GLES20.GL_LINES : GLES20.GL_LINE_LOOP, 0xFF000000 | color);
            if (area.isEdit() && mIsAreaEdit) {
                drawShape(points, GLES20.GL_POINTS, 0xFF3C8CE7);
                // The button sits DELETE_OFFSET screen units from the shape, the same offset that
                // isInCircle tests, so the drawn button is where a touch hits it.
                drawShape(scale(area.getDeletePoint(DELETE_OFFSET * metresPerUnit()), k),
                        GLES20.GL_POINTS, 0xFFE74C3C);
            }
        }
    }

    /**
     * Flat-colour primitives from GL-unit points; color is ARGB.
     */
    private void drawShape(float[] points, int mode, int color) {
        if (points.length == 0) {
            return;
        }
        // Capacity is counted in floats, matching points.length.
        if (mVertexBuffer == null || mVertexBuffer.capacity() < points.length) {
            mVertexBuffer = ByteBuffer.allocateDirect(points.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        mVertexBuffer.clear();
        mVertexBuffer.put(points);
        ((Buffer) mVertexBuffer).position(0);
        // Colours are premultiplied to suit the GL_ONE blend: 0x55E74C3C gives a = 85 / 255 ≈ 0.33
        // and red = 231 / 255 * 0.33 ≈ 0.30.
        float a = (color >>> 24) / 255f;
        GLES20.glUniform1i(mUseColorHandle, 1);
        GLES20.glUniform4f(mColorHandle, (color >> 16 & 0xFF) / 255f * a, (color >> 8 & 0xFF) / 255f * a,
                (color & 0xFF) / 255f * a, a);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glDrawArrays(mode, 0, points.length / 2);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private static float[] scale(float[] points, float k) {
        float[] out = new float[points.length];
        for (int i = 0; i < points.length; i++) {
            out[i] = points[i] * k;
        }
        return out;
    }

    /**
     * GL units per metre; at resolution 0.05, a metre is 20 * mScreenResolution GL units.
     */
    private float glPerMetre() {
        return GlobalView.mScreenResolution / mResolution;
    }

    /**
     * One screen unit (see HIT_RADIUS) in metres at the current zoom.
     */
    private float metresPerUnit() {
        return mResolution / mScale;
    }

    private void setResolution(float resolution) {
        mResolution = resolution;
        mRobot.setResolution(resolution);
        mChargeBase.setResolution(resolution);
        mSpot.setResolution(resolution);
    }

    public synchronized boolean isMapInitialized() {
        return mGridMap.isMapInitialized();
    }

    /**
     * The grid's cell (0, 0) is at (px, py) metres; yaw and zoom are not used.
     */
    public synchronized void updateGlobalMap(int width, int height, float resolution, float px, float py,
                                             float yaw, float zoom, byte[] data) {
        // The two values before px and py add the grid's size in metres to its origin: width 200,
        // height 100, resolution 0.05 and origin (-5, -2.5) give (5, 2.5).
        mGridMap.updateGlobalMap(width, height, px + width * resolution, py + height * resolution,
                px, py, resolution, data);
        // Set after the grid, so the icons and every conversion between metres and GL units follow
        // the new grid.
        setResolution(resolution);
    }

    public synchronized float[] getValidArea() {
        return mGridMap.getValidArea();
    }

    public synchronized float[] getValidAreaSide() {
        return mGridMap.getValidAreaSide();
    }

    public synchronized void updateHistoryPath(List<HistoryPoseInfo> path) {
        mPathMap.setPath(path);
    }

    public synchronized void updateRobotPosition(float[] pose) {
        mRobot.setPose(pose);
    }

    public synchronized void updateCoverMap(float[] pose) {
        mGridMap.updateCoverMap(pose);
    }

    public synchronized void updateChargePosition(float[] pose) {
        mChargeBase.setPose(pose);
    }

    public synchronized void updateNavigationPoint(float[] pose) {
        mSpot.setPose(pose);
    }

    public synchronized void clearNavigationPose() {
        mSpot.setPose(null);
    }

    /**
     * Metres, or null while no target is set.
     */
    public float[] getSettingNavigationPose() {
        // The array is the one PoseMap holds; setPose replaces it with a copy rather than changing
        // it.
        return mSpot.getPose();
    }

    public float[] getRobotPose() {
        return mRobot.getPose();
    }

    public float[] getSpotPose() {
        return mSpot.getPose();
    }

    public float[] getChargeBasePose() {
        return mChargeBase.getPose();
    }

    public void setCleanMode(int mode) {
        // Not synchronized; the mode decides which kind isEditKind, getAreaData and isChangeArea
        // work on.
        mCleanMode = mode;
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

    public void setVWallResult(boolean result) {
    }

    /**
     * View pixels (origin top-left) to GL units.
     */
    public float[] convertPoint(float x, float y) {
        float side = GlobalView.mViewMaxOutLine;
        // Converts pixels to normalised device coordinates in the square viewport: for a 1080 x
        // 1920 view, pixel (540, 960) becomes (0, 0).
        float nx = (x + (side - GlobalView.mViewWidth) / 2f) / side * 2 - 1.0f;
        float ny = 1.0f - (y + (side - GlobalView.mViewHeight) / 2f) / side * 2;
        float[] inverse = new float[16];
        synchronized (this) {
            // Inverted under the lock so a concurrent computeMVP is never seen half done; callers
            // that already hold the lock re-enter it.
            Matrix.invertM(inverse, 0, mMVPMatrix, 0);
        }
        // Only the 2D part of the inverse is applied, with z 0 and w 1, since the matrix holds no
        // rotation or perspective.
        return new float[]{nx * inverse[0] + ny * inverse[4] + inverse[12],
                nx * inverse[1] + ny * inverse[5] + inverse[13]};
    }

    /**
     * GL units to view pixels (origin top-left), the inverse of convertPoint.
     */
    public synchronized int[] glPointToViewPoint(float glX, float glY) {
        float side = GlobalView.mViewMaxOutLine;
        float nx = mMVPMatrix[0] * glX + mMVPMatrix[4] * glY + mMVPMatrix[12];
        float ny = mMVPMatrix[1] * glX + mMVPMatrix[5] * glY + mMVPMatrix[13];
        // Reverses the pixel mapping of convertPoint and rounds to whole pixels.
        return new int[]{Math.round((nx + 1) / 2 * side - (side - GlobalView.mViewWidth) / 2f),
                Math.round((1 - ny) / 2 * side - (side - GlobalView.mViewHeight) / 2f)};
    }

    /**
     * Sets the spot target at a view point, unless a virtual wall covers it: then true.
     */
    public synchronized boolean coverNavigationPoint(float x, float y) {
        float[] gl = convertPoint(x, y);
        float k = glPerMetre();
        // Converts GL units back to metres; the target always gets heading 0.
        float[] pose = {gl[0] / k, gl[1] / k, 0};
        for (AreaMap area : mAreaList) {
            if (area.isVWall() && !area.isDeleted()
                    && area.contains(pose[0], pose[1], HIT_RADIUS * metresPerUnit())) {
                return true;
            }
        }
        mSpot.setPose(pose);
        LogUtils.i(TAG, "coverNavigationPoint : " + pose[0] + ", " + pose[1]);
        return false;
    }

    private boolean isEditKind(AreaMap area) {
        // Walls in wall mode and areas in every other mode; deleted shapes never count.
        return !area.isDeleted() && area.isVWall() == (mCleanMode == CLEAN_MODE_WALL);
    }

    /**
     * Adds a rectangle (type 1) or line (type 2) in the middle of the view, each further shape of
     * its kind staggered; it becomes the one being edited. Its id is one above the kind's largest.
     */
    public synchronized void addAreaRect(boolean isVWall, int type) {
        int count = 0;
        int id = 0;
        for (AreaMap area : mAreaList) {
            area.setEdit(false);
            if (area.isVWall() != isVWall) continue;
            // The id counts deleted shapes too, so listed ids are not reused, while the stagger
            // counts only live ones: walls with ids 1 and 3, with 3 deleted, give id 4 and one
            // stagger step.
            id = Math.max(id, area.getId());
            if (!area.isDeleted()) count++;
        }
        float unit = metresPerUnit();
        float k = glPerMetre();
        float half = NEW_SIZE * unit / 2;
        // The view centre in metres, which is the GL point the MVP sends to the origin, shifted
        // right and down by NEW_STAGGER units per shape already there.
        float x = -mTranslateX * GlobalView.mScreenResolution / mScale / k + count * NEW_STAGGER * unit;
        float y = -mTranslateY * GlobalView.mScreenResolution / mScale / k - count * NEW_STAGGER * unit;
        boolean isLine = type == AreaMap.TYPE_LINE;
        // A rectangle is {left, top, right, bottom} with y pointing up, so top is y + half; a line
        // starts horizontal.
        float[] pose = isLine ? new float[]{x - half, y, x + half, y}
                : new float[]{x - half, y + half, x + half, y - half};
        // With fromServer false, the shape counts as changed and has no pose to restore, so
        // restoreArea removes it.
        AreaMap area = new AreaMap(isVWall, id + 1, type, isLine, pose, false);
        area.setEdit(true);
        if (isVWall) {
            // Only a new wall is moved off the robot; an area is placed as it is.
            area.pushAway(getRobotPose(), PUSH_MARGIN);
        }
        mAreaList.add(area);
        mEditAreaMap = area;
    }

    /**
     * Replaces the kind's shapes with the robot's list; points are metres, x, y pairs.
     */
    public synchronized void updateAreaData(boolean isVWall, int sum, Vector<Integer> types,
                                            Vector<Integer> ids, Vector<float[]> datas) {
        for (Iterator<AreaMap> it = mAreaList.iterator(); it.hasNext(); ) {
            // Every shape of this kind is removed whatever its state, including unsent and deleted
            // ones; mEditAreaMap is cleared since it may be one of them.
            if (it.next().isVWall() == isVWall) it.remove();
        }
        mEditAreaMap = null;
        if (sum <= 0 || types == null || ids == null || datas == null) {
            return;
        }
        // ids, types and datas are read at the same index, so ids and types must be at least as
        // long as datas; sum is only tested for being positive.
        for (int i = 0; i < datas.size(); i++) {
            mAreaList.add(AreaMap.fromServer(isVWall, ids.get(i), types.get(i), datas.get(i)));
        }
    }

    /**
     * The edited kind's shapes as [id, type, count, x0, y0, ...] metres, deleted ones from the
     * robot with count 0.
     */
    public synchronized Vector<float[]> getAreaData() {
        Vector<float[]> data = new Vector<>();
        for (AreaMap area : mAreaList) {
            // The mode, not an argument, chooses the kind; deleted shapes from the robot are
            // included so their removal is sent.
            if (area.isVWall() == (mCleanMode == CLEAN_MODE_WALL)) {
                data.add(area.getData());
            }
        }
        return data;
    }

    public synchronized int getAreaNumber(boolean isVWall) {
        int number = 0;
        for (AreaMap area : mAreaList) {
            if (area.isVWall() == isVWall && !area.isDeleted()) number++;
        }
        return number;
    }

    public synchronized boolean isChangeArea() {
        for (AreaMap area : mAreaList) {
            // A deletion counts as a change, since delete sets the change flag.
            if (area.isVWall() == (mCleanMode == CLEAN_MODE_WALL) && area.isChange()) return true;
        }
        return false;
    }

    /**
     * Shapes from the robot go back to their last sent pose; shapes added here are dropped.
     */
    public synchronized void restoreArea() {
        for (Iterator<AreaMap> it = mAreaList.iterator(); it.hasNext(); ) {
            AreaMap area = it.next();
            if (area.isFromServer()) {
                area.restore();
            } else {
                it.remove();
            }
        }
        mEditAreaMap = null;
    }

    private void deleteArea(AreaMap area) {
        // A shape from the robot stays listed as deleted so that getAreaData still reports it; a
        // shape added here is simply removed.
        if (area.isFromServer()) {
            area.delete();
        } else {
            mAreaList.remove(area);
        }
        mEditAreaMap = null;
    }

    public synchronized void setDeleteAreaMap() {
        if (mEditAreaMap != null) {
            deleteArea(mEditAreaMap);
        }
    }

    public synchronized void clearAreaMapEdit() {
        for (AreaMap area : mAreaList) {
            area.setEdit(false);
        }
    }

    public synchronized void clearAreaMap() {
        // Both kinds are removed, deleted ones included, so nothing about them can be reported
        // afterwards.
        mAreaList.clear();
        mEditAreaMap = null;
    }

    /**
     * A handle of the shape being edited at a GL point: 0-3 corner, 4 delete button (the shape
     * is deleted at once), -1 none.
     */
    public synchronized int isInCircle(float x, float y) {
        float k = glPerMetre();
        float unit = metresPerUnit();
        for (AreaMap area : mAreaList) {
            if (!isEditKind(area) || !area.isEdit()) continue;
            // The touch point and radii are converted to metres; a corner hit is kept in the shape
            // for the drag that follows.
            int hit = area.hit(x / k, y / k, HIT_RADIUS * unit, DELETE_OFFSET * unit);
            if (hit >= 0) {
                // The shape is marked changed at the touch, before any move.
                area.setChange(true);
                mEditAreaMap = area;
                if (hit == AreaMap.CORNER_DELETE) {
                    // Deleting clears mEditAreaMap, and 4 is still returned.
                    deleteArea(area);
                }
                return hit;
            }
        }
        return -1;
    }

    /**
     * A press on the shape being edited keeps it (to move it whole); otherwise the first shape
     * under the press becomes the one edited and the others are released.
     */
    public synchronized boolean detectPressPoint(float x, float y) {
        float k = glPerMetre();
        float r = HIT_RADIUS * metresPerUnit();
        for (AreaMap area : mAreaList) {
            if (isEditKind(area) && area.isEdit() && area.contains(x / k, y / k, r)) {
                // No kept corner means editAreaMap moves the whole shape. This also drops a corner
                // found by isInCircle, so for a corner drag isInCircle has to come after this
                // call.
                area.setCorner(-1);
                mEditAreaMap = area;
                return true;
            }
        }
        boolean isPress = false;
        for (AreaMap area : mAreaList) {
            // Every shape of both kinds loses its edit flag; only the first shape of the edit kind
            // under the press gets it back.
            area.setCorner(-1);
            area.setEdit(false);
            if (!isPress && isEditKind(area) && area.contains(x / k, y / k, r)) {
                isPress = true;
                area.setEdit(true);
                mEditAreaMap = area;
            }
        }
        return isPress;
    }

    public synchronized void editAreaMap(float[] last, float[] cur) {
        if (mEditAreaMap == null) {
            return;
        }
        float k = glPerMetre();
        // Converts the GL-unit delta to metres: with k = 20 * mScreenResolution, a move of 2 *
        // mScreenResolution GL units is 0.1 m.
        mEditAreaMap.drag((cur[0] - last[0]) / k, (cur[1] - last[1]) / k);
    }

    private boolean pushEditArea(float[] pose) {
        for (AreaMap area : mAreaList) {
            if (isEditKind(area) && area.isEdit()) {
                // Only the first edited shape of the kind is tried; pushAway leaves lines alone
                // and returns false for a null pose.
                return area.pushAway(pose, PUSH_MARGIN);
            }
        }
        return false;
    }

    /**
     * True when the rectangle being edited came within reach of the robot and was moved aside.
     */
    public synchronized boolean updateRectPose(float[] robotPose) {
        return pushEditArea(robotPose);
    }

    public synchronized boolean updateSpotRectPose(float[] spotPose) {
        return pushEditArea(spotPose);
    }

    public synchronized boolean updateChargeBaseRectPose(float[] chargePose) {
        return pushEditArea(chargePose);
    }

    public synchronized void resetMap() {
        LogUtils.i(TAG, "resetMap");
        // Resets the layers only; shapes, resolution and transform stay.
        mGridMap.resetMap();
        mPathMap.resetMap();
        mRobot.resetMap();
        mChargeBase.resetMap();
        mSpot.resetMap();
    }

    /**
     * Drops Java state only; GL objects go with the view's context.
     */
    public void onDestroy() {
        // Clears the layers and both shape kinds without any GL call.
        resetMap();
        clearAreaMap();
    }
}
