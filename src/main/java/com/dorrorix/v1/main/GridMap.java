package com.dorrorix.v1.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.dorrorix.v1.common.ViewDataCommon;
import com.dorrorix.v1.glview.GlobalView;
import com.dorrorix.v1.utils.LogUtils;

import java.nio.FloatBuffer;

/**
 * The occupancy grid (cell codes of ViewDataCommon, row 0 at min_y) drawn as one textured quad. Local
 * maps, history cover maps and cover paths change the cells; the texture is rebuilt on the GL thread
 * at the next draw after a change.
 */
public class GridMap {
    private static final String TAG = "GridMap";
    private static final float RADIUS = 0.35f; // cover band width in metres
    private static final byte FREE = 1;
    private static final byte COVER = 2;

    private int mSizeX;
    private int mSizeY;
    private float mMinX;
    private float mMinY;
    private float mMaxX;
    private float mMaxY;
    private float mResolution;
    private byte[] mGridData;
    private boolean mIsDataChange;
    private int mTextureId;
    private final FloatBuffer mPositionBuffer = SpriteMap.floatBuffer(new float[8]);
    // Texture row 0 (t = 0) is grid row 0, at minY.
    private final FloatBuffer mCoordinateBuffer = SpriteMap.floatBuffer(new float[]{0, 1, 0, 0, 1, 1, 1, 0});

    public GridMap(Context context) {
    }

    public boolean isMapInitialized() {
        return mSizeX > 0 && mSizeY > 0;
    }

    public void updateGlobalMap(int sx, int sy, float maxX, float maxY, float minX, float minY,
                                float res, byte[] gridData) {
        LogUtils.i(TAG, "updateGlobalMap -> " + sx + " x " + sy + ", res : " + res);
        mSizeX = sx;
        mSizeY = sy;
        mMaxX = maxX;
        mMaxY = maxY;
        mMinX = minX;
        mMinY = minY;
        mResolution = res;
        mGridData = gridData;
        mIsDataChange = true;
    }

    /**
     * data is a LocalMap buffer (header and cells); its non-zero cells replace the global ones, but a
     * free cell leaves a covered one covered.
     */
    public void updateLocalMap(byte[] data) {
        ViewDataCommon.MapHead head = new ViewDataCommon.MapHead(data);
        if (head.mapData != null) {
            patch(head.size_x, head.size_y, head.min_x, head.min_y, head.mapData, false);
        }
    }

    /**
     * Covered cells (code 2) of the history map mark free global cells as covered.
     */
    public void updateCoverHistoryMap(int sx, int sy, float maxX, float maxY, float minX, float minY,
                                      float res, byte[] data) {
        patch(sx, sy, minX, minY, data, true);
    }

    private void patch(int sx, int sy, float minX, float minY, byte[] cells, boolean coverOnly) {
        if (!isMapInitialized()) return;
        int offsetX = Math.round((minX - mMinX) / mResolution);
        int offsetY = Math.round((minY - mMinY) / mResolution);
        for (int j = 0; j < sy; j++) {
            int y = offsetY + j;
            for (int i = 0; i < sx; i++) {
                int x = offsetX + i;
                if (x < 0 || y < 0 || x >= mSizeX || y >= mSizeY) continue;
                byte cell = cells[i + sx * j];
                int index = x + mSizeX * y;
                byte old = mGridData[index];
                if (coverOnly ? cell == COVER && old == FREE : cell != 0 && !(cell == FREE && old == COVER)) {
                    mGridData[index] = cell;
                    mIsDataChange = true;
                }
            }
        }
    }

    /**
     * Paints a RADIUS wide band of free cells between two poses {x, y} in metres.
     */
    public void updateCoverMapExt(float[] pose0, float[] pose1) {
        if (!isMapInitialized() || mResolution <= 0) return;
        float x0 = (pose0[0] - mMinX) / mResolution;
        float y0 = (pose0[1] - mMinY) / mResolution;
        float x1 = (pose1[0] - mMinX) / mResolution;
        float y1 = (pose1[1] - mMinY) / mResolution;
        int r = (int) (RADIUS / mResolution / 2);
        int steps = (int) Math.ceil(Math.hypot(x1 - x0, y1 - y0) / Math.max(r, 1));
        for (int k = 0; k <= steps; k++) {
            float t = steps == 0 ? 0 : (float) k / steps;
            coverCells(Math.round(x0 + (x1 - x0) * t), Math.round(y0 + (y1 - y0) * t), r);
        }
    }

    /**
     * path holds x, y pairs in metres, painted as a polyline.
     */
    public void updateCoverPath(float[] path) {
        for (int i = 2; i + 1 < path.length; i += 2) {
            updateCoverMapExt(new float[]{path[i - 2], path[i - 1]}, new float[]{path[i], path[i + 1]});
        }
    }

    private void coverCells(int cx, int cy, int r) {
        for (int y = Math.max(cy - r, 0); y <= Math.min(cy + r, mSizeY - 1); y++) {
            for (int x = Math.max(cx - r, 0); x <= Math.min(cx + r, mSizeX - 1); x++) {
                if (mGridData[x + mSizeX * y] == FREE) {
                    mGridData[x + mSizeX * y] = COVER;
                    mIsDataChange = true;
                }
            }
        }
    }

    public void resetMap() {
        mSizeX = 0;
        mSizeY = 0;
        mGridData = null;
        mIsDataChange = false;
    }

    public void drawMap(int positionHandle, int coordinateHandle) {
        if (!isMapInitialized() || mResolution <= 0) return;
        if (mIsDataChange || !GLES20.glIsTexture(mTextureId)) {
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
            int[] colors = new int[mSizeX * mSizeY];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = color(mGridData[i]);
            }
            Bitmap bitmap = Bitmap.createBitmap(colors, mSizeX, mSizeY, Bitmap.Config.ARGB_8888);
            mTextureId = SpriteMap.loadTexture(bitmap);
            bitmap.recycle();
            float scale = GlobalView.mScreenResolution / mResolution;
            mPositionBuffer.put(new float[]{mMinX * scale, mMaxY * scale, mMinX * scale, mMinY * scale,
                    mMaxX * scale, mMaxY * scale, mMaxX * scale, mMinY * scale}).position(0);
            mIsDataChange = false;
        }
        SpriteMap.drawTexture(mTextureId, mPositionBuffer, mCoordinateBuffer, positionHandle, coordinateHandle);
    }

    private static int color(byte code) {
        switch (code) {
            case FREE: return 0xFFFFFFFF; // free
            case 0: return 0xFFE3E3E6; // unknown, as the background
            case -1: return 0xFF7B87AB; // obstacle
            case COVER: return 0xFFCFEAF1; // covered
            default: return 0;
        }
    }

    /**
     * Runs on the UI thread: the texture is only forgotten, and rebuilt at the next draw.
     */
    public void onDestroy() {
        mTextureId = 0;
    }
}
