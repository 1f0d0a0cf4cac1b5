/*
 * Keeps one editable boundary in screen units and feeds its geometry to the wall, area, wall-line,
 * corner-handle and delete-button drawables it owns. The boundary is either an axis-aligned
 * rectangle stored as four corners or a segment stored as two endpoints. A shape enters through
 * init, which places a new one near the origin and may shift a rectangle clear of the robot, or
 * through initFromServer, which scales loaded coordinates. Both then push the shape to the
 * drawables via changeRectPose or changeLinePose. Touch handling calls isInCircle to pick a corner
 * or the delete button and detectPressPoint to test for a body hit. It then calls dragCorner or
 * dragAreaMap, which edit the pose array in place and push it again.
 */
package com.dorrorix.v1.main;

import android.content.Context;

import com.dorrorix.v1.glview.GlobalView;
import com.dorrorix.v1.utils.LogUtils;

import java.util.Arrays;
import java.util.Random;

/**
 * @desc : 边界处理类
 */
public class AreaMap {
    private static final String TAG = "AreaMap";
    /**
     * Life-cycle marks for the boundary; init and initFromServer set FLAG_DEFAULT, and a hit on
     * the delete button sets FLAG_NONE.
     */
    public static final int FLAG_NONE = -1;
    public static final int FLAG_DEFAULT = 0;
    public static final int FLAG_EDIT = 1;
    public static final int FLAG_EDITED = 2;

    public static final int ID_DEFAULT = -1;

    /**
     * The POSE_SIZE values are float counts for each layout: a rectangle has four x,y corners and
     * a line has two x,y endpoints. initFromServer picks the type from the array length.
     */
    public static final int TYPE_RECT = 1;
    public static final int TYPE_LINE = 2;
    public static final int TYPE_RECT_POSE_SIZE = 8;
    public static final int TYPE_LINE_POSE_SIZE = 4;

    /**
     * Hit codes returned by isInCircle. Line endpoints and rectangle corners both use 0 and 1, so
     * a code only has meaning together with mType. Each rectangle id equals that corner's pair
     * index in mPose.
     */
    public static final int CORNER_ID_DEFAULT = -1;
    public static final int CORNER_ID_LINE_LEFT = 0;
    public static final int CORNER_ID_LINE_RIGHT = 1;
    public static final int CORNER_ID_TOP_LEFT = 0;
    public static final int CORNER_ID_BOTTOM_LEFT = 1;
    public static final int CORNER_ID_BOTTOM_RIGHT = 2;
    public static final int CORNER_ID_TOP_RIGHT = 3;
    public static final int CORNER_ID_DELETE = 5;

    /**
     * Both are in mPose units. MIN_SIZE is the smallest rectangle side or line length a corner
     * drag can leave, and MAX_TOUCH is how far a press may be from a line and still hit it.
     */
    private static final float MIN_SIZE = 0.2f;
    private static final float MAX_TOUCH = 0.1f;

    private Context mContext;
    private AreaTexture mAreaTexture;
    private WallTexture mWallTexture;
    private WallLine mWallLine;

    /**
     * -1 marks an id not yet assigned; init replaces it with a random id for shapes made on the
     * device.
     */
    private int mId = ID_DEFAULT;
    private int mIndex;
    private int mFlag = FLAG_NONE;
    private int mType;

    /**
     * Set by isInCircle and read by dragCorner, so a corner drag moves nothing until a hit test
     * has picked a corner.
     */
    private int mEditCornerId = CORNER_ID_DEFAULT;
    private boolean mIsEdit;
    private boolean mIsChange;
    private boolean mIsFormServer;
    /**
     * Rectangle layout: [0,1] top-left, [2,3] bottom-left, [4,5] bottom-right, [6,7] top-right,
     * where top is the larger y. Line layout: [0,1] and [2,3] are the endpoints. The drag methods
     * change this array in place.
     */
    private float[] mPose;
    /**
     * Filled only by initFromServer, as a separate copy of the scaled loaded pose, so later drags
     * leave it as loaded.
     */
    private float[] mPoseBak;
    private float mResolution;
    /**
     * Sine and cosine of the line's angle, each multiplied by mScreenResolution. changeLinePose
     * writes them and isInLineCircle reuses them to find the delete button, so they are stale
     * until changeLinePose runs after a pose change.
     */
    private float mSinAngle;
    private float mCosAngle;
    private float[] mRobotPose;

    private MovePointTopL mMovePointTopL;
    private MovePointBottomL mMovePointBottomL;
    private MovePointBottomR mMovePointBottomR;
    private MovePointTopR mMovePointTopR;
    private DeleteRect mDeleteRect;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getFlag() {
        return mFlag;
    }

    public void setFlag(int flag) {
        mFlag = flag;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getEditCornerId() {
        return mEditCornerId;
    }

    public void setEditCornerId(int editCornerId) {
        mEditCornerId = editCornerId;
    }

    public boolean isEdit() {
        return mIsEdit;
    }

    public void setEdit(boolean edit) {
        mIsEdit = edit;
    }

    public boolean isChange() {
        return mIsChange;
    }

    public void setChange(boolean change) {
        mIsChange = change;
    }

    public boolean isFormServer() {
        return mIsFormServer;
    }

    public void setFormServer(boolean formServer) {
        mIsFormServer = formServer;
    }

    /**
     * Returns the live array, not a copy, so writes through it change this boundary.
     */
    public float[] getPose() {
        return mPose;
    }

    public void setPose(float[] pose) {
        mPose = pose;
    }

    public float[] getPoseBak() {
        return mPoseBak;
    }

    public void setPoseBak(float[] poseBak) {
        mPoseBak = poseBak;
    }

    /**
     * Creates every drawable once; createTexture later makes their textures and onDestroy releases
     * them.
     */
    public AreaMap(Context context) {
        mContext = context;

        mMovePointBottomR = new MovePointBottomR(mContext);
        mMovePointBottomL = new MovePointBottomL(mContext);
        mMovePointTopL = new MovePointTopL(mContext);
        mMovePointTopR = new MovePointTopR(mContext);
        mDeleteRect = new DeleteRect(mContext);

        mWallTexture = new WallTexture(mContext);
        mAreaTexture = new AreaTexture(mContext);
        mWallLine = new WallLine(mContext);
    }

    public void setResolution(float resolution) {
        mResolution = resolution;
    }

    public void setRobotPose(float[] pose) {
        mRobotPose = pose;
    }

    /**
     * 编辑界面创建的新边界，并初始化
     *
     * @param type       边界形状(矩形、直线)
     * @param resolution 分辨率
     */
    public void init(int type, float offset, float resolution, float[] robotPose) {
        if (!mIsFormServer && mId == ID_DEFAULT) {
            mId = getRandomId();
            mIsFormServer = false;
        }
        mFlag = FLAG_DEFAULT;
        mType = type;
        mResolution = resolution;
        mRobotPose = robotPose;
        // This runs after the id check, so any boundary passed through init ends with isFormServer
        // false.
        mIsFormServer = false;

        // The handles and delete button receive the resolution before the pose is pushed to them
        // below.
        mMovePointBottomR.setResolution(resolution);
        mMovePointBottomL.setResolution(resolution);
        mMovePointTopL.setResolution(resolution);
        mMovePointTopR.setResolution(resolution);
        mDeleteRect.setResolution(resolution);

        // Start endpoints are placed relative to the offset. The rectangle path may then be
        // pushed away from the robot by initPose.
        if (mType == TYPE_LINE) { // 线型边界
            // With offset 0 the line runs from (0, 0.3) to (-0.25, 0). A larger offset moves both
            // endpoints right and down by that amount.
            float left = offset + 0;
            float top = 0.3f - offset;
            float right = offset - 0.25f;
            float bottom = 0 - offset;
            initLinePose(left, top, right, bottom);
        } else { // 矩形边界
            // With offset 0 the rectangle spans x -0.3 to 0.1 and y -0.1 to 0.3, so it is 0.4 wide
            // and 0.4 tall. The offset moves it right and up.
            float left = offset - 0.3f;
            float top = 0.3f + offset;
            float right = offset + 0.1f;
            float bottom = offset - 0.1f;
            initPose(left, top, right, bottom);
        }
    }

    /**
     * 将从服务器获取的边界坐标转换为屏幕坐标
     */
    public void initFromServer(int id, float[] poses, float resolution, float[] robotPose) {
        mId = id;
        mResolution = resolution;
        mFlag = FLAG_DEFAULT;
        mIsFormServer = true;
        mIsChange = false;
        mRobotPose = robotPose;

        // Fresh arrays, so mPose and mPoseBak share no storage with the caller's array or with
        // each other.
        mPose = new float[poses.length];
        mPoseBak = new float[poses.length];
        mMovePointBottomR.setResolution(resolution);
        mMovePointBottomL.setResolution(resolution);
        mMovePointTopL.setResolution(resolution);
        mMovePointTopR.setResolution(resolution);
        mDeleteRect.setResolution(resolution);

        for (int i = 0; i < poses.length; i++) {
            // Divides by the server resolution and multiplies by the screen resolution. Example:
            // 2.0 at resolution 0.05 with a screen resolution of 0.01 becomes 0.4.
            mPose[i] = poses[i] / resolution * GlobalView.mScreenResolution;
            mPoseBak[i] = mPose[i];
        }

        // Any other length leaves mType unchanged and pushes no geometry to the drawables.
        if (mPose.length == TYPE_RECT_POSE_SIZE) {
            mType = TYPE_RECT;
            changeRectPose(mPose);
        } else if (mPose.length == TYPE_LINE_POSE_SIZE) {
            mType = TYPE_LINE;
            changeLinePose(mPose);
        }
        LogUtils.i(TAG, "mPose : " + Arrays.toString(mPose));
    }

    public void createTexture() {
        mWallTexture.createTexture();
        mAreaTexture.createTexture();
        mWallLine.createTexture();

        mDeleteRect.createTexture();
        mMovePointBottomR.createTexture();
        mMovePointBottomL.createTexture();
        mMovePointTopL.createTexture();
        mMovePointTopR.createTexture();
    }

    /**
     * 矩形 处理图形位置 方向
     */
    private void initPose(float left, float top, float right, float bottom) {
        // Corners are written in mPose rectangle order, so top-left is (left, top).
        float[] poses = new float[8];
        poses[0] = left;
        poses[1] = top;
        poses[2] = left;
        poses[3] = bottom;
        poses[4] = right;
        poses[5] = bottom;
        poses[6] = right;
        poses[7] = top;
        LogUtils.i(TAG, "initPose: " + Arrays.toString(poses));

        // Only x is shifted below, so the width is kept and the height and vertical position stay
        // as built.
        float width = poses[4] - poses[0];
        int code = detectRobotPose(poses);

        // Codes 1 and 2 mean the robot is nearest a left corner, and the left edge is then placed
        // 9 screen units to the robot's right. Example: robot x 0, screen resolution 0.01 and
        // width 0.4 give left 0.09 and right 0.49.
        if (code == 1 || code == 2) {
            float x = mRobotPose[0] + GlobalView.mScreenResolution * 9;
            poses[0] = x;
            poses[2] = x;
            poses[4] = x + width;
            poses[6] = x + width;
        } else if (code == 3 || code == 4) {
            float x = mRobotPose[0] - GlobalView.mScreenResolution * 9;
            poses[0] = x - width;
            poses[2] = x - width;
            poses[4] = x;
            poses[6] = x;
        }
        mPose = poses;
        changeRectPose(mPose);
        mFlag = FLAG_DEFAULT;
    }

    /**
     * 直线 处理图形位置 方向
     */
    private void initLinePose(float x1, float y1, float x2, float y2) {
        mPose = new float[TYPE_LINE_POSE_SIZE];
        mPose[0] = x1;
        mPose[1] = y1;
        mPose[2] = x2;
        mPose[3] = y2;
        changeLinePose(mPose);
        mFlag = FLAG_DEFAULT;
    }

    /**
     * Returns 0 when the robot lies outside the rectangle grown by 8 screen units on each side.
     * Otherwise it returns 1 to 4 for the nearest corner in mPose order: top-left, bottom-left,
     * bottom-right, top-right. It reads mRobotPose[0] and [1], so a robot pose must be set first.
     */
    private int detectRobotPose(float[] poses) {
        float space = GlobalView.mScreenResolution * 8;
        float mx = mRobotPose[0];
        float my = mRobotPose[1];

        if (!(mx >= poses[0] - space && my <= poses[1] + space
                && mx <= poses[4] + space && my >= poses[5] - space)) {
            return 0;
        }

        // Squared distances are enough for comparing, so no square root is taken. On ties the
        // earlier corner wins, because the checks run from 1 to 4.
        double a1 = Math.pow(mx - poses[0], 2) + Math.pow(poses[1] - my, 2);
        double a2 = Math.pow(mx - poses[2], 2) + Math.pow(my - poses[3], 2);
        double a3 = Math.pow(poses[4] - mx, 2) + Math.pow(my - poses[5], 2);
        double a4 = Math.pow(poses[6] - mx, 2) + Math.pow(poses[7] - my, 2);
        double min = Math.min(Math.min(Math.min(a1, a2), a3), a4);
        if (min == a1) {
            return 1;
        } else if (min == a2) {
            return 2;
        } else if (min == a3) {
            return 3;
        } else if (min == a4) {
            return 4;
        }
        // Reached only when no comparison matches, as when a distance is NaN and Math.min returns
        // NaN.
        return 0;
    }

    /**
     * 修改矩形边界坐标
     */
    public void changeRectPose(float[] poses) {
        // The handles and delete button get coordinates scaled by mResolution / mScreenResolution,
        // which undoes the scaling initFromServer applies. The wall, area and wall-line drawables
        // take the screen-unit poses unchanged.
        float ratio = mResolution / GlobalView.mScreenResolution;

        mWallTexture.processPose(poses);
        mAreaTexture.processPose(poses);
        mWallLine.processPose(poses);

        // The delete button sits centred over the top edge, 24 screen units above it;
        // isInRectCircle tests the same point.
        float x = (poses[0] + poses[4]) / 2;
        float y = poses[1] + GlobalView.mScreenResolution * 24;
        float[] points = new float[]{x * ratio, y * ratio, 0};
        mDeleteRect.processPose(points);

        // The third value is an angle, PI/2 for every corner handle.
        points = new float[]{poses[0] * ratio, poses[1] * ratio, (float) (Math.PI / 2)};
        mMovePointTopL.processPose(points);

        points = new float[]{poses[2] * ratio, poses[3] * ratio, (float) (Math.PI / 2)};
        mMovePointBottomL.processPose(points);

        points = new float[]{poses[4] * ratio, poses[5] * ratio, (float) (Math.PI / 2)};
        mMovePointBottomR.processPose(points);

        points = new float[]{poses[6] * ratio, poses[7] * ratio, (float) (Math.PI / 2)};
        mMovePointTopR.processPose(points);
    }

    /**
     * 修改直线边界坐标
     */
    private void changeLinePose(float[] poses) {
        float x;
        float y;
        float[] points;
        float ratio = mResolution / GlobalView.mScreenResolution;
        // atan keeps the angle in (-PI/2, PI/2), so cos is never negative and the normal (-sin,
        // cos) points to the upper side whichever endpoint is on the left. For a vertical line the
        // slope is infinite, atan gives ±PI/2, and this still holds.
        mSinAngle = GlobalView.mScreenResolution * (float) Math.sin(Math.atan((poses[1] - poses[3]) / (poses[0] - poses[2])));
        mCosAngle = GlobalView.mScreenResolution * (float) Math.cos(Math.atan((poses[1] - poses[3]) / (poses[0] - poses[2])));

        // The delete button's centre is the midpoint moved 24 screen units along that normal.
        // Example: a horizontal line has sin 0, so the button sits 24 screen units straight above
        // the midpoint.
        x = (poses[0] + poses[2]) / 2 - 24 * mSinAngle;
        y = (poses[1] + poses[3]) / 2 + 24 * mCosAngle;

        float[] wallPose = new float[8];

        // Each endpoint is offset one screen unit each way along the normal, so the wall is drawn
        // as a strip two screen units wide, with its corners in order around it.
        wallPose[0] = poses[0] - mSinAngle * 1f;
        wallPose[1] = poses[1] + mCosAngle * 1f;
        wallPose[2] = poses[0] + mSinAngle * 1f;
        wallPose[3] = poses[1] - mCosAngle * 1f;
        wallPose[4] = poses[2] + mSinAngle * 1f;
        wallPose[5] = poses[3] - mCosAngle * 1f;
        wallPose[6] = poses[2] - mSinAngle * 1f;
        wallPose[7] = poses[3] + mCosAngle * 1f;
        mWallLine.processPose(wallPose);
        mWallTexture.processPose(wallPose);

        // For a line only the delete button gets a new position; the corner handles keep their old
        // pose, and drawEdit skips them for lines.
        points = new float[]{x * ratio, y * ratio, 0};
        mDeleteRect.processPose(points);
    }

    public void drawWallLine(int positionHandle, int colorHandle,
                             int sizeHandle, float scale) {
        mWallLine.drawNormalMap(positionHandle, colorHandle, sizeHandle, scale);
    }

    public void drawEditWallLine(int positionHandle, int colorHandle,
                                 int sizeHandle, float scale) {
        mWallLine.drawEditMap(positionHandle, colorHandle, sizeHandle, scale);
    }

    public void drawWall(int positionHandle, int coordinateHandle) {
        mWallTexture.drawNormalMap(positionHandle, coordinateHandle);
    }

    public void drawEditWall(int positionHandle, int coordinateHandle) {
        mWallTexture.drawEditMap(positionHandle, coordinateHandle);
    }

    public void drawArea(int positionHandle, int coordinateHandle) {
        mAreaTexture.drawNormalMap(positionHandle, coordinateHandle);
    }

    public void drawEditArea(int positionHandle, int coordinateHandle) {
        mAreaTexture.drawEditMap(positionHandle, coordinateHandle);
    }

    /**
     * The delete button is drawn for both types; the four corner handles are drawn only for
     * rectangles.
     */
    public void drawEdit(int positionHandle, int coordinateHandle) {
        mDeleteRect.drawMap(positionHandle, coordinateHandle);
        if (mType == TYPE_RECT) {
            mMovePointTopL.drawMap(positionHandle, coordinateHandle);
            mMovePointBottomL.drawMap(positionHandle, coordinateHandle);
            mMovePointBottomR.drawMap(positionHandle, coordinateHandle);
            mMovePointTopR.drawMap(positionHandle, coordinateHandle);
        }
    }

    /**
     * A random value from 0 to 255 goes into bits 16 to 23 and is ORed with the clock's low 16
     * bits cast to short. Math.abs keeps the returned id non-negative.
     */
    private static int getRandomId() {
        Random random = new Random();
        long millis = System.currentTimeMillis();
        int high = random.nextInt((int) Math.pow(2, 8));
        high = high << 16;
        int id = (short) millis | high;
        LogUtils.i(TAG, "getRandomId : " + Math.abs(id));
        return Math.abs(id);
    }

    /**
     * 判断触点是否落在角点或删除按钮的圆形区域内
     */
    public int isInCircle(float r, float x, float y) {
        // Not editing returns CORNER_ID_DEFAULT, as no hit does, so the two look the same to
        // callers.
        if (!mIsEdit) {
            return CORNER_ID_DEFAULT;
        }
        if (mType == TYPE_LINE) {
            return isInLineCircle(r, x, y);
        } else {
            return isInRectCircle(r, x, y);
        }
    }

    /**
     * Checks endpoint 0, then endpoint 1, then the delete button; the first circle that holds the
     * point wins, so an endpoint overlapping the button takes priority. A delete hit ends editing
     * and sets FLAG_NONE but leaves the pose alone.
     */
    private int isInLineCircle(float r, float x, float y) {
        float cx;
        float cy;
        double d;

        for (int i = 0; i < 3; i++) {
            if (i == 2) { // 删除圆形
                // The same centre changeLinePose gives the delete drawable, rebuilt here from the
                // cached mSinAngle and mCosAngle.
                cx = (mPose[0] + mPose[2]) / 2 - 24 * mSinAngle;
                cy = (mPose[1] + mPose[3]) / 2 + 24 * mCosAngle;
                d = Math.sqrt(Math.pow(cx - x, 2) + Math.pow(cy - y, 2));
                if (d < r) {
                    mIsEdit = false;
                    mFlag = FLAG_NONE;
                    LogUtils.i(TAG, "isInLineCircle delete");
                    return CORNER_ID_DELETE;
                }
            } else {
                cx = mPose[i * 2];
                cy = mPose[i * 2 + 1];
                d = Math.sqrt(Math.pow(cx - x, 2) + Math.pow(cy - y, 2));
                if (d < r) {
                    // Index i is the endpoint's pair index, which matches CORNER_ID_LINE_LEFT and
                    // CORNER_ID_LINE_RIGHT.
                    mEditCornerId = i;
                    LogUtils.i(TAG, "isInLineCircle mEditLineCornerId : " + mEditCornerId);
                    return mEditCornerId;
                }
            }
        }
        return CORNER_ID_DEFAULT;
    }

    /**
     * Tests the four corners in mPose order, then the delete button. r is compared with the plain
     * distance, so it is in mPose units. A delete hit ends editing and sets FLAG_NONE.
     */
    private int isInRectCircle(float r, float x, float y) {
        float cx;
        float cy;
        double d;

        for (int i = 0; i < 5; i++) {
            if (i == 4) { // 删除圆形
                cx = (mPose[4] + mPose[0]) / 2;
                cy = mPose[1] + GlobalView.mScreenResolution * 24;
                d = Math.sqrt(Math.pow(cx - x, 2) + Math.pow(cy - y, 2));
                if (d < r) {
                    mIsEdit = false;
                    mFlag = FLAG_NONE;
                    LogUtils.i(TAG, "isInRectCircle delete");
                    return CORNER_ID_DELETE;
                }
            } else {
                cx = mPose[i * 2];
                cy = mPose[i * 2 + 1];
                d = Math.sqrt(Math.pow(cx - x, 2) + Math.pow(cy - y, 2));
                if (d < r) {
                    mEditCornerId = i;
                    LogUtils.i(TAG, "isInRectCircle mEditCornerId : " + mEditCornerId);
                    return mEditCornerId;
                }
            }
        }
        return CORNER_ID_DEFAULT;
    }

    /**
     * A rectangle hit is the axis-aligned box from top-left to bottom-right, widened by 0.0001 so
     * touches on an edge still count despite float rounding.
     */
    public boolean detectPressPoint(float x, float y) {
        if (mType == TYPE_LINE) {
            return detectLinePressPoint(x, y);
        }
        float esp = 0.0001f;
        return x >= mPose[0] - esp
                && y <= mPose[1] + esp
                && x <= mPose[4] + esp
                && y >= mPose[5] - esp;
    }

    /**
     * Accepts a point within MAX_TOUCH of the infinite line whose summed distances to the
     * endpoints stay under a limit that trims the ends. Example with endpoints (0,0) and (1,0):
     * (0.5, 0.05) passes, since its sum of about 1.005 is under 1.105, while (1.2, 0) fails with a
     * sum of 1.4.
     */
    private boolean detectLinePressPoint(float x, float y) {
        float dx = mPose[3] - mPose[1];
        float dy = mPose[0] - mPose[2];
        // Uses the line equation through both endpoints. If the endpoints coincide the divisor is
        // 0, d becomes NaN and the test below fails, so the method returns false.
        double d = Math.abs(dx * x + dy * y + (mPose[2] * mPose[1] - mPose[0] * mPose[3]));
        d = d / Math.sqrt(dx * dx + dy * dy);
        if (d < MAX_TOUCH) {
            float length = (float) Math.sqrt(Math.pow(mPose[2] - mPose[0], 2) + Math.pow(mPose[3] - mPose[1], 2));

            float a1 = (float) Math.sqrt(Math.pow(x - mPose[0], 2) + Math.pow(y - mPose[1], 2));
            float a2 = (float) Math.sqrt(Math.pow(x - mPose[2], 2) + Math.pow(y - mPose[3], 2));
            float sum = a1 + a2;
            if (sum < Math.sqrt(length * length + MAX_TOUCH * MAX_TOUCH) + MAX_TOUCH) {
                return true;
            }
        }
        return false;
    }

    /**
     * 拖动更改边界位置
     */
    public void dragAreaMap(float[] start, float[] end) {
        // Works on the live mPose array, so the move is kept without a setPose call.
        float[] mapPose = getPose();
        if (mType == TYPE_LINE) {
            mapPose[0] += end[0] - start[0];
            mapPose[1] += end[1] - start[1];
            mapPose[2] += end[0] - start[0];
            mapPose[3] += end[1] - start[1];
            changeLinePose(mapPose);
        } else {
            // The rectangle is rebuilt from its left, top, right and bottom, so all four corners
            // stay axis-aligned after the shift.
            float poseLeft = mapPose[0] + (end[0] - start[0]);
            float poseTop = mapPose[1] + (end[1] - start[1]);
            float poseRight = mapPose[4] + (end[0] - start[0]);
            float poseBottom = mapPose[5] + (end[1] - start[1]);

            mapPose[0] = poseLeft;
            mapPose[1] = poseTop;
            mapPose[2] = poseLeft;
            mapPose[3] = poseBottom;
            mapPose[4] = poseRight;
            mapPose[5] = poseBottom;
            mapPose[6] = poseRight;
            mapPose[7] = poseTop;

            changeRectPose(mapPose);
        }
    }

    /**
     * 拖动调节边界大小
     */
    public void dragCorner(float[] start, float[] end) {
        // Moves the corner picked by the last isInCircle hit. With CORNER_ID_DEFAULT no corner
        // changes, but the pose is still pushed to the drawables.
        float[] mapPose = getPose();
        if (mType == TYPE_LINE) {
            dragLineCorner(mapPose, start, end);
            changeLinePose(mapPose);
        } else {
            dragRectCorner(mapPose, start, end);
            changeRectPose(mapPose);
        }
    }

    /**
     * Each branch moves one corner's x and y, updates the two other entries that share those
     * values, and leaves the opposite corner fixed.
     */
    private void dragRectCorner(float[] mapPose, float[] start, float[] end) {
        float x1;
        float y1;
        float x2;
        float y2;

        if (mEditCornerId == CORNER_ID_TOP_LEFT) {
            x1 = mapPose[0];
            x1 += end[0] - start[0];
            // The opposite corner stays fixed. A new x within MIN_SIZE of it, or past it, snaps to
            // exactly MIN_SIZE away. Example: right edge 1.0 and dragged left edge 0.9 give 0.8.
            x1 = mapPose[4] - x1 > MIN_SIZE ? x1 : mapPose[4] - MIN_SIZE;
            y1 = mapPose[1];
            y1 += end[1] - start[1];
            y1 = y1 - mapPose[5] > MIN_SIZE ? y1 : mapPose[5] + MIN_SIZE;
            mapPose[0] = x1;
            mapPose[2] = x1;
            mapPose[1] = y1;
            mapPose[7] = y1;
        } else if (mEditCornerId == CORNER_ID_BOTTOM_LEFT) {
            x1 = mapPose[2];
            x1 += end[0] - start[0];
            x1 = mapPose[6] - x1 > MIN_SIZE ? x1 : mapPose[6] - MIN_SIZE;
            y2 = mapPose[3];
            y2 += end[1] - start[1];
            y2 = mapPose[7] - y2 > MIN_SIZE ? y2 : mapPose[7] - MIN_SIZE;
            mapPose[2] = x1;
            mapPose[0] = x1;
            mapPose[3] = y2;
            mapPose[5] = y2;
        } else if (mEditCornerId == CORNER_ID_BOTTOM_RIGHT) {
            x2 = mapPose[4];
            x2 += end[0] - start[0];
            x2 = x2 - mapPose[0] > MIN_SIZE ? x2 : mapPose[0] + MIN_SIZE;
            y2 = mapPose[5];
            y2 += end[1] - start[1];
            y2 = mapPose[1] - y2 > MIN_SIZE ? y2 : mapPose[1] - MIN_SIZE;
            mapPose[5] = y2;
            mapPose[3] = y2;
            mapPose[4] = x2;
            mapPose[6] = x2;
        } else if (mEditCornerId == CORNER_ID_TOP_RIGHT) {
            x2 = mapPose[6];
            x2 += end[0] - start[0];
            x2 = x2 - mapPose[2] > MIN_SIZE ? x2 : mapPose[2] + MIN_SIZE;
            y1 = mapPose[7];
            y1 += end[1] - start[1];
            y1 = y1 - mapPose[3] > MIN_SIZE ? y1 : mapPose[3] + MIN_SIZE;
            mapPose[6] = x2;
            mapPose[4] = x2;
            mapPose[7] = y1;
            mapPose[1] = y1;
        }
    }

    /**
     * Moves the picked endpoint by the drag delta. If that leaves the line shorter than MIN_SIZE,
     * the moved endpoint is put back exactly MIN_SIZE from the fixed one along the new direction.
     */
    private void dragLineCorner(float[] mapPose, float[] start, float[] end) {
        float x;
        float y;

        if (mEditCornerId == CORNER_ID_LINE_LEFT) {
            x = mapPose[0];
            x += end[0] - start[0];
            y = mapPose[1];
            y += end[1] - start[1];
            mapPose[0] = x;
            mapPose[1] = y;
            double distance = Math.sqrt(Math.pow(mapPose[2] - mapPose[0], 2) + Math.pow(mapPose[3] - mapPose[1], 2));
            if (distance < MIN_SIZE) {
                float angle = (float) Math.atan((mapPose[1] - mapPose[3]) / (mapPose[0] - mapPose[2]));
                // atan's direction (cos, sin) always points toward larger x, so it is added when
                // the moved endpoint lies right of the fixed one and subtracted otherwise.
                // Example: with the fixed endpoint at (0,0), moving the other to (0.1, 0.05) gives
                // a length of about 0.11. The angle is atan(0.5), so the endpoint is set to about
                // (0.179, 0.089).
                if (mapPose[0] > mapPose[2]) {
                    mapPose[0] = mapPose[2] + (float) Math.cos(angle) * MIN_SIZE;
                    mapPose[1] = mapPose[3] + (float) Math.sin(angle) * MIN_SIZE;
                } else {
                    mapPose[0] = mapPose[2] - (float) Math.cos(angle) * MIN_SIZE;
                    mapPose[1] = mapPose[3] - (float) Math.sin(angle) * MIN_SIZE;
                }
            }
        } else if (mEditCornerId == CORNER_ID_LINE_RIGHT) {
            x = mapPose[2];
            x += end[0] - start[0];

            y = mapPose[3];
            y += end[1] - start[1];
            mapPose[2] = x;
            mapPose[3] = y;
            double distance = Math.sqrt(Math.pow(mapPose[2] - mapPose[0], 2) + Math.pow(mapPose[3] - mapPose[1], 2));
            if (distance < MIN_SIZE) {
                float angle = (float) Math.atan((mapPose[1] - mapPose[3]) / (mapPose[0] - mapPose[2]));
                if (mapPose[2] > mapPose[0]) {
                    mapPose[2] = mapPose[0] + (float) Math.cos(angle) * MIN_SIZE;
                    mapPose[3] = mapPose[1] + (float) Math.sin(angle) * MIN_SIZE;
                } else {
                    mapPose[2] = mapPose[0] - (float) Math.cos(angle) * MIN_SIZE;
                    mapPose[3] = mapPose[1] - (float) Math.sin(angle) * MIN_SIZE;
                }
            }
        }
    }

    /**
     * 机器位置改变后，边界位置的实时更新
     */
    public boolean updateRectPose(float[] robotPose) {
        // Expects an 8-entry rectangle pose, since it reads mPose[4] and beyond. The width is kept
        // and only x moves.
        float[] mapPose = getPose();
        float width = mapPose[4] - mapPose[0];

        // Stores the new robot pose before detectRobotPose, which reads it.
        this.mRobotPose = robotPose;
        int code = detectRobotPose(mapPose);
        // Same placement rule as initPose: the rectangle goes 9 screen units right of the robot
        // for codes 1 and 2, and left of it for codes 3 and 4.
        if (code == 1 || code == 2) {
            mapPose[0] = robotPose[0] + GlobalView.mScreenResolution * 9;
            mapPose[2] = robotPose[0] + GlobalView.mScreenResolution * 9;
            mapPose[4] = robotPose[0] + GlobalView.mScreenResolution * 9 + width;
            mapPose[6] = robotPose[0] + GlobalView.mScreenResolution * 9 + width;
        } else if (code == 3 || code == 4) {
            mapPose[0] = robotPose[0] - GlobalView.mScreenResolution * 9 - width;
            mapPose[2] = robotPose[0] - GlobalView.mScreenResolution * 9 - width;
            mapPose[4] = robotPose[0] - GlobalView.mScreenResolution * 9;
            mapPose[6] = robotPose[0] - GlobalView.mScreenResolution * 9;
        } else {
            // When the robot is clear of the grown rectangle, the pose is left untouched and false
            // tells the caller that nothing moved.
            return false;
        }
        setPose(mapPose);
        changeRectPose(mapPose);
        return true;
    }

    /**
     * Releases each drawable, the same set that createTexture built.
     */
    public void onDestroy() {
        mMovePointBottomR.onDestroy();
        mMovePointBottomL.onDestroy();
        mMovePointTopL.onDestroy();
        mMovePointTopR.onDestroy();
        mDeleteRect.onDestroy();

        mWallTexture.onDestroy();
        mAreaTexture.onDestroy();
        mWallLine.onDestroy();
    }
}
