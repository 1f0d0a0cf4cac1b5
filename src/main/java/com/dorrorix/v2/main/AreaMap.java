package com.dorrorix.v2.main;

/**
 * One clean area or virtual wall in metres: an axis-aligned rectangle {left, top, right, bottom}
 * or a line {x0, y0, x1, y1}. Handles: corners 0-3 of a rectangle (top-left, bottom-left,
 * bottom-right, top-right) or ends 0-1 of a line, and the delete button (4).
 */
public class AreaMap {
    public static final int TYPE_RECT = 1;
    public static final int TYPE_LINE = 2;
    public static final int CORNER_DELETE = 4;
    // Smallest rectangle side or line length, metres.
    private static final float MIN_SIZE = 0.3f;

    private final boolean mIsVWall;
    private final boolean mIsLine;
    private final int mId;
    private final int mType;
    private float[] mPose;
    // Pose as the robot last sent it; null for a shape added here.
    private final float[] mPoseBak;
    private boolean mIsEdit;
    private boolean mIsChange;
    private boolean mIsDeleted;
    private int mCorner = -1;

    public AreaMap(boolean isVWall, int id, int type, boolean isLine, float[] pose, boolean fromServer) {
        mIsVWall = isVWall;
        mId = id;
        mType = type;
        mIsLine = isLine;
        mPose = pose;
        mPoseBak = fromServer ? pose.clone() : null;
        mIsChange = !fromServer;
    }

    /**
     * A shape from the robot: 2 points make a line, 4 points the rectangle around them.
     */
    public static AreaMap fromServer(boolean isVWall, int id, int type, float[] points) {
        if (points.length == 4) {
            return new AreaMap(isVWall, id, type, true, points.clone(), true);
        }
        float l = points[0], r = points[0], t = points[1], b = points[1];
        for (int i = 2; i + 1 < points.length; i += 2) {
            l = Math.min(l, points[i]);
            r = Math.max(r, points[i]);
            b = Math.min(b, points[i + 1]);
            t = Math.max(t, points[i + 1]);
        }
        return new AreaMap(isVWall, id, type, false, new float[]{l, t, r, b}, true);
    }

    public boolean isVWall() {
        return mIsVWall;
    }

    public boolean isLine() {
        return mIsLine;
    }

    public int getId() {
        return mId;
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

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public boolean isFromServer() {
        return mPoseBak != null;
    }

    public void setCorner(int corner) {
        mCorner = corner;
    }

    /**
     * Marks a shape from the robot deleted; it stays listed so the deletion is reported.
     */
    public void delete() {
        mIsDeleted = true;
        mIsEdit = false;
        mIsChange = true;
    }

    public void restore() {
        mPose = mPoseBak.clone();
        mIsDeleted = false;
        mIsEdit = false;
        mIsChange = false;
    }

    /**
     * Corner points: rectangle top-left, bottom-left, bottom-right, top-right; line both ends.
     */
    public float[] getPoints() {
        if (mIsLine) {
            return mPose.clone();
        }
        float[] p = mPose;
        return new float[]{p[0], p[1], p[0], p[3], p[2], p[3], p[2], p[1]};
    }

    /**
     * The delete button, offset metres above a rectangle or off the middle of a line.
     */
    public float[] getDeletePoint(float offset) {
        float[] p = mPose;
        if (!mIsLine) {
            return new float[]{(p[0] + p[2]) / 2, p[1] + offset};
        }
        float dx = p[2] - p[0], dy = p[3] - p[1];
        float len = (float) Math.hypot(dx, dy);
        float nx = -dy / len, ny = dx / len;
        if (ny < 0) {
            nx = -nx;
            ny = -ny;
        }
        return new float[]{(p[0] + p[2]) / 2 + nx * offset, (p[1] + p[3]) / 2 + ny * offset};
    }

    /**
     * The handle within r of (x, y), corners first, or -1. A corner hit is kept for drag.
     */
    public int hit(float x, float y, float r, float deleteOffset) {
        float[] points = getPoints();
        for (int i = 0; i < points.length; i += 2) {
            if (Math.hypot(points[i] - x, points[i + 1] - y) < r) {
                mCorner = i / 2;
                return mCorner;
            }
        }
        float[] d = getDeletePoint(deleteOffset);
        return Math.hypot(d[0] - x, d[1] - y) < r ? CORNER_DELETE : -1;
    }

    /**
     * Inside a rectangle, or within r of a line.
     */
    public boolean contains(float x, float y, float r) {
        float[] p = mPose;
        if (!mIsLine) {
            return x >= p[0] && x <= p[2] && y >= p[3] && y <= p[1];
        }
        float dx = p[2] - p[0], dy = p[3] - p[1];
        float t = ((x - p[0]) * dx + (y - p[1]) * dy) / (dx * dx + dy * dy);
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(p[0] + t * dx - x, p[1] + t * dy - y) < r;
    }

    /**
     * Moves the kept corner, or the whole shape when none is kept, by (dx, dy) metres.
     */
    public void drag(float dx, float dy) {
        float[] p = mPose;
        mIsChange = true;
        if (mCorner < 0) {
            for (int i = 0; i < p.length; i += 2) {
                p[i] += dx;
                p[i + 1] += dy;
            }
        } else if (mIsLine) {
            p[mCorner * 2] += dx;
            p[mCorner * 2 + 1] += dy;
            if (Math.hypot(p[2] - p[0], p[3] - p[1]) < MIN_SIZE) {
                p[mCorner * 2] -= dx;
                p[mCorner * 2 + 1] -= dy;
            }
        } else {
            int xi = mCorner < 2 ? 0 : 2;
            int yi = mCorner == 0 || mCorner == 3 ? 1 : 3;
            p[xi] += dx;
            p[yi] += dy;
            if (p[2] - p[0] < MIN_SIZE) {
                p[xi] = xi == 0 ? p[2] - MIN_SIZE : p[0] + MIN_SIZE;
            }
            if (p[1] - p[3] < MIN_SIZE) {
                p[yi] = yi == 1 ? p[3] + MIN_SIZE : p[1] - MIN_SIZE;
            }
        }
    }

    /**
     * A rectangle within margin of point is moved sideways, keeping its size, until its nearer
     * side is margin away from the point. Returns whether it moved. Lines are left as they are.
     */
    public boolean pushAway(float[] point, float margin) {
        float[] p = mPose;
        if (mIsLine || point == null || point[0] <= p[0] - margin || point[0] >= p[2] + margin
                || point[1] <= p[3] - margin || point[1] >= p[1] + margin) {
            return false;
        }
        float width = p[2] - p[0];
        p[0] = point[0] <= (p[0] + p[2]) / 2 ? point[0] + margin : point[0] - margin - width;
        p[2] = p[0] + width;
        mIsChange = true;
        return true;
    }

    /**
     * [id, type, count, x0, y0, ...] in metres; a deleted shape has count 0 and no points.
     */
    public float[] getData() {
        float[] points = mIsDeleted ? new float[0] : getPoints();
        float[] data = new float[3 + points.length];
        data[0] = mId;
        data[1] = mType;
        data[2] = points.length / 2;
        System.arraycopy(points, 0, data, 3, points.length);
        return data;
    }
}
