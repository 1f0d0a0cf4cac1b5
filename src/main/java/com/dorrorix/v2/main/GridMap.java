/*
 * Turns an occupancy grid, one byte per cell (1 free, 0 background, -1 obstacle, 2 covered), into
 * an RGBA byte array, packs it into an ARGB bitmap and draws that as one textured quad with OpenGL
 * ES 2.0. updateGlobalMap sets the geometry and colors, and updateCoverMap takes successive poses
 * and repaints free cells along the path as covered. The mIsDataChange flag links the CPU side to
 * drawMap, which rebuilds the GL texture from the bitmap only when the flag is set; drawMap and
 * createTexture need a current GL context. getValidArea and getValidAreaSide report the bounding
 * box of non-background cells in the same scaled units as the quad.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class GridMap extends BaseMap {
    private static final String TAG = "GridMap";

    public static final int INT_R_BG = 227;
    public static final int INT_G_BG = 227;
    public static final int INT_B_BG = 230;

    private static final byte R_BG = ((byte) 227);
    private static final byte G_BG = ((byte) 227);
    private static final byte B_BG = ((byte) 230);

    private static final byte R_WALL = ((byte) 123);
    private static final byte G_WALL = ((byte) 135);
    private static final byte B_WALL = ((byte) 171);

    private static final byte R_AREA = ((byte) 255);
    private static final byte G_AREA = ((byte) 255);
    private static final byte B_AREA = ((byte) 255);

    private static final byte R_COVER = ((byte) 207);
    private static final byte G_COVER = ((byte) 234);
    private static final byte B_COVER = ((byte) 241);

    private static final byte A_BG = ((byte) 255);
    private static final byte A_WALL = ((byte) 255);
    private static final byte A_AREA = ((byte) 255);
    private static final byte A_COVER = ((byte) 255);

    private Bitmap mBitmap;
    private int mSizeX = 0;
    private int mSizeY = 0;
    private float mMinX = 0;
    private float mMinY = 0;
    private float mMaxX = 0;
    private float mMaxY = 0;
    private byte[] mColorData;
    private byte[] mGridData;
    private boolean mIsDataChange = false;
    private float[] mLastPose;
    /**
     * Pairs with the mPosition vertices in the same order: texture t=0 (bitmap row 0, which is
     * grid row 0) lands on the minY edge, and t=1 lands on the maxY edge.
     */
    private float[] mCoordinate = new float[]{
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            1.0f, 0.0f};

    public GridMap(Context context) {
        super(context);
        // Four bytes per float in a direct, native-order buffer, as glVertexAttribPointer reads
        // it.
        ByteBuffer coordinateByteBuffer = ByteBuffer.allocateDirect(mCoordinate.length * 4);
        coordinateByteBuffer.order(ByteOrder.nativeOrder());
        this.mCoordinateBuffer = coordinateByteBuffer.asFloatBuffer();
        this.mCoordinateBuffer.put(mCoordinate);
        this.mCoordinateBuffer.position(0);
        LogUtils.i(TAG, "mScreenResolution : " + GlobalView.mScreenResolution);
    }

    public boolean isMapInitialized() {
        return mSizeX > 0 && mSizeY > 0;
    }

    public void updateGlobalMap(int sx, int sy, float maxX, float maxY, float minX, float minY, float res, byte[] gridData) {
        LogUtils.i(TAG, "updateGlobalMap -> "
                + "sx : " + sx + ", sy : " + sy
                + ", minX : " + minX + ", minY : " + minY
                + ", maxX : " + maxX + ", maxY : " + maxY
                + ", " + "res : " + res + ", gridData : " + gridData.length);
        // Must be set before updatePosition, which divides by it.
        mResolution = res;
        updatePosition(maxX, maxY, minX, minY);
        // Four RGBA bytes per cell; a cell with any other value stays all zero, which is fully
        // transparent.
        mColorData = new byte[gridData.length * 4];
        for (int i = 0; i < gridData.length; i++) {
            if (gridData[i] == 1) { // free
                mColorData[i * 4] = R_AREA;
                mColorData[i * 4 + 1] = G_AREA;
                mColorData[i * 4 + 2] = B_AREA;
                mColorData[i * 4 + 3] = A_AREA;
            } else if (gridData[i] == 0) { // background
                mColorData[i * 4] = R_BG;
                mColorData[i * 4 + 1] = G_BG;
                mColorData[i * 4 + 2] = B_BG;
                mColorData[i * 4 + 3] = A_BG;
            } else if (gridData[i] == -1) { // obstacle
                mColorData[i * 4] = R_WALL;
                mColorData[i * 4 + 1] = G_WALL;
                mColorData[i * 4 + 2] = B_WALL;
                mColorData[i * 4 + 3] = A_WALL;
            } else if (gridData[i] == 2) { // cover
                mColorData[i * 4] = R_COVER;
                mColorData[i * 4 + 1] = G_COVER;
                mColorData[i * 4 + 2] = B_COVER;
                mColorData[i * 4 + 3] = A_COVER;
            }
        }
        // Set before updateBitmap so its change check passes; it also tells drawMap to rebuild the
        // texture.
        mIsDataChange = true;
        // Runs before mSizeX and mSizeY are assigned, so updateBitmap compares against the old
        // size and allocates a new bitmap when the dimensions differ (on the first call, 0 versus
        // sx).
        updateBitmap(sx, sy, mColorData);
        mSizeX = sx;
        mSizeY = sy;
        mMinX = minX;
        mMinY = minY;
        mMaxX = maxX;
        mMaxY = maxY;
        // Kept by reference and read later by the bounding-box methods.
        mGridData = gridData;
    }

    private void updatePosition(float maxX, float maxY, float minX, float minY) {
        // With zero resolution, as after resetMap, the previous quad positions are kept.
        if (mResolution == 0) return;
        // For example, a screen resolution of 20 with res 0.05 gives a scale of 400, so minX = -2
        // maps to -800.
        float scale = GlobalView.mScreenResolution / mResolution;
        // Vertex order is (minX,maxY), (minX,minY), (maxX,maxY), (maxX,minY), so the four points
        // form a triangle strip covering the rectangle.
        mPosition[0] = minX * scale;
        mPosition[1] = maxY * scale;
        mPosition[2] = minX * scale;
        mPosition[3] = minY * scale;
        mPosition[4] = maxX * scale;
        mPosition[5] = maxY * scale;
        mPosition[6] = maxX * scale;
        mPosition[7] = minY * scale;
        // Rewinding to 0 lets the GL call read from the first vertex and lets the next put
        // overwrite the same slots.
        mPositionBuffer.put(mPosition);
        mPositionBuffer.position(0);
        LogUtils.i(TAG, "mPosition : " + Arrays.toString(mPosition));
    }

    public float[] getValidArea() {
        // Returns null before any map is loaded, after reset, or when the grid length does not
        // match sizeX*sizeY.
        if (mGridData == null || mSizeX == 0 || mSizeY == 0 || mSizeX * mSizeY != mGridData.length)
            return null;

        // Bounds start inverted so that the first non-background cell sets all four of them.
        int trLeft = mSizeX, trRight = 0;
        int trTop = mSizeY, trBottom = 0;

        for (int j = 0; j < mSizeY; j++) {
            for (int i = 0; i < mSizeX; i++) {
                // Cells are stored row-major, column i in row j.
                if (mGridData[i + mSizeX * j] != 0) {
                    if (i < trLeft) trLeft = i;
                    if (i > trRight) trRight = i;
                    if (j < trTop) trTop = j;
                    if (j > trBottom) trBottom = j;
                }
            }
        }
        LogUtils.i(TAG, "getValidArea -> left : " + trLeft
                + ", right : " + trRight
                + ", top : " + trTop
                + ", bottom : " + trBottom);
        // Strict comparisons return null when there are no non-background cells (left stays sizeX
        // and right stays 0) and also when they fill only a single row or column.
        if (trLeft < trRight && trTop < trBottom) {
            // Rows and columns become world positions and then scaled units, so the result is
            // {centerX, centerY, width, height} in the same space as mPosition.
            float left = getGlX(trLeft);
            float right = getGlX(trRight);
            float top = getGlY(trTop);
            float bottom = getGlY(trBottom);
            float centerX = (left + right) / 2;
            float centerY = (top + bottom) / 2;
            float width = right - left;
            float height = bottom - top;
            return new float[]{centerX, centerY, width, height};
        }
        return null;
    }

    public float[] getValidAreaSide() {
        if (mGridData == null || mSizeX == 0 || mSizeY == 0 || mSizeX * mSizeY != mGridData.length)
            return null;

        int trLeft = mSizeX, trRight = 0;
        int trTop = mSizeY, trBottom = 0;

        for (int j = 0; j < mSizeY; j++) {
            for (int i = 0; i < mSizeX; i++) {
                if (mGridData[mSizeX * j + i] != 0) {
                    if (i < trLeft) trLeft = i;
                    if (i > trRight) trRight = i;
                    if (j < trTop) trTop = j;
                    if (j > trBottom) trBottom = j;
                }
            }
        }
        LogUtils.i(TAG, "getValidAreaSide -> left : " + trLeft
                + ", right : " + trRight
                + ", top : " + trTop
                + ", bottom : " + trBottom);
        // Same scan as getValidArea, but the box is returned as corner coordinates.
        if (trLeft < trRight && trTop < trBottom) {
            float rectX1 = getGlX(trLeft);
            float rectX2 = getGlX(trRight);
            float rectY1 = getGlY(trTop);
            float rectY2 = getGlY(trBottom);
            LogUtils.i(TAG, "getValidAreaSide -> mSizeY : " + mSizeY
                    + ", minX : " + mMinX
                    + ", mMaxX : " + mMaxX
                    + ", mMinY : " + mMinY
                    + ", mMaxY : " + mMaxY);
            // Order is x of the lowest column, y of the highest row, x of the highest column, y of
            // the lowest row.
            return new float[]{rectX1, rectY2, rectX2, rectY1};
        }
        return null;
    }

    private float getGlX(int gridX) {
        // Cell width is (max-min)/size, then the same scale as updatePosition applies; for
        // example, sizeX 100, minX -2 and maxX 3 put cell 40 at 40*5/100-2 = 0.
        return (gridX * (mMaxX - mMinX) / mSizeX + mMinX)
                * GlobalView.mScreenResolution / mResolution;
    }

    private float getGlY(int gridY) {
        return (gridY * (mMaxY - mMinY) / mSizeY + mMinY)
                * GlobalView.mScreenResolution / mResolution;
    }

    /**
     * Paints the segment between the previous and current pose only when both have a nonzero third
     * element; otherwise, and on the first pose, the pose is just stored, by reference.
     */
    public void updateCoverMap(float[] pose) {
        if (pose == null) return;
        if (mLastPose == null) {
            mLastPose = pose;
            return;
        }
        if (pose[2] == 0 || mLastPose[2] == 0) {
            mLastPose = pose;
            return;
        }
        updateCoverMapExt(mLastPose, pose);
        mLastPose = pose;
    }

    private static final float RADIUS = 0.35f; // 覆盖宽度

    public void updateCoverMapExt(float[] lastPose, float[] pose) {
        LogUtils.i(TAG, "updateCoverMapExt -> poseFirst : " + Arrays.toString(lastPose)
                + ", poseSecond : " + Arrays.toString(pose));
        // Half the width in cells, truncated: with res 0.05, 0.35/0.05/2 is 3.5, which becomes 3,
        // so each stamp is a 7x7 square.
        int gridRadius = (int) (RADIUS / mResolution / 2);
        // A world coordinate becomes a cell index by its offset from the map minimum, rounded to
        // the nearest cell.
        int lastX = Math.round((lastPose[0] - mMinX) / mResolution);
        int lastY = Math.round((lastPose[1] - mMinY) / mResolution);
        int currentX = Math.round((pose[0] - mMinX) / mResolution);
        int currentY = Math.round((pose[1] - mMinY) / mResolution);
        // Distance in world units between the two rounded cells.
        float distance = (float) Math.sqrt(Math.pow(lastX - currentX, 2) + Math.pow(lastY - currentY, 2)) * mResolution;
        // When the cells are farther apart than the width, a third square at the midpoint is also
        // stamped; for example, 10 cells at 0.05 gives 0.5 > 0.35.
        if (distance > RADIUS) {
            coverMap(lastX, lastY, gridRadius);
            coverMap(currentX, currentY, gridRadius);
            int middleX = (lastX + currentX) / 2;
            int middleY = (lastY + currentY) / 2;
            coverMap(middleX, middleY, gridRadius);
        } else {
            coverMap(lastX, lastY, gridRadius);
            coverMap(currentX, currentY, gridRadius);
        }
        // The size is unchanged, so the bitmap is reused; the repack is skipped unless
        // mIsDataChange is set, either by coverMap here or by an earlier change not yet drawn.
        updateBitmap(mSizeX, mSizeY, mColorData);
    }

    @Override
    public void resetMap() {
        LogUtils.i(TAG, "resetMap");
        // Zero size makes isMapInitialized false and makes drawMap and the bounding-box methods do
        // nothing; mGridData, mBitmap, mLastPose and the max bounds are left as they were.
        mSizeX = 0;
        mSizeY = 0;
        mMinX = 0;
        mMinY = 0;
        mResolution = 0;
        mIsDataChange = false;
        mColorData = null;
    }

    private void coverMap(int x0, int y0, int r) {
        // Clamps the square of side 2r+1 to the grid edges.
        int startX = x0 - r >= 0 ? x0 - r : 0;
        int startY = y0 - r >= 0 ? y0 - r : 0;
        int endX = x0 + r > (mSizeX - 1) ? (mSizeX - 1) : x0 + r;
        int endY = y0 + r > (mSizeY - 1) ? (mSizeY - 1) : y0 + r;
        for (int i = startX; i <= endX; i++) {
            for (int j = startY; j <= endY; j++) {
                // Four bytes per cell in row-major order, so row j starts at sizeX*4*j.
                int index = i * 4 + mSizeX * 4 * j;
                // Only free (white) cells are recolored, so obstacles, background and cells that
                // are already covered keep their color.
                if (index + 3 < mColorData.length && index >= 0
                        && mColorData[index] == R_AREA
                        && mColorData[index + 1] == G_AREA
                        && mColorData[index + 2] == B_AREA
                        && mColorData[index + 3] == A_AREA) {
                    mColorData[index] = R_COVER;
                    mColorData[index + 1] = G_COVER;
                    mColorData[index + 2] = B_COVER;
                    mColorData[index + 3] = A_COVER;
                    mIsDataChange = true;
                }
            }
        }
    }

    private void updateBitmap(int sx, int sy, byte[] colorData) {
        // A bitmap cannot have a zero dimension.
        if (sx == 0 || sy == 0) {
            LogUtils.i(TAG, "sx == 0 or sy == 0");
            return;
        }
        if (!mIsDataChange) {
            LogUtils.i(TAG, "mIsDataChange is false");
            return;
        }
        // Compared with the stored size, so a bitmap of the same dimensions is reused.
        if (mSizeX != sx || mSizeY != sy) {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            LogUtils.i(TAG, "createBitmap");
            mBitmap = Bitmap.createBitmap(sx, sy, Bitmap.Config.ARGB_8888);
        }
        int len = sx * sy;
        int[] colors = new int[len];
        for (int i = 0; i < len; i++) {
            // The mask undoes sign extension: (byte)227 is -29, and -29 & 0xFF gives 227 again.
            int r = colorData[i * 4] & 0xFF;
            int g = colorData[i * 4 + 1] & 0xFF;
            int b = colorData[i * 4 + 2] & 0xFF;
            int a = colorData[i * 4 + 3] & 0xFF;
            colors[i] = ((a << 24) | (r << 16) | (g << 8) | b); // ARGB_8888
        }
        // Stride sx writes the whole bitmap from its top-left corner.
        mBitmap.setPixels(colors, 0, sx, 0, 0, sx, sy);
    }

    @Override
    public void drawMap(int glPosition, int glCoord) {
        // Nothing is drawn until a map has been loaded.
        if (mSizeX == 0) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // The source factor is ONE with ONE_MINUS_SRC_ALPHA as destination: opaque cells replace
        // what is underneath, and zero-alpha cells, whose RGB is also zero, leave it unchanged.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnableVertexAttribArray(glPosition);
        GLES20.glEnableVertexAttribArray(glCoord);
        // The texture is rebuilt from the bitmap only after a change; the old id is deleted first,
        // and GL ignores deleting id 0.
        if (mIsDataChange) {
            int[] texture = new int[1];
            texture[0] = mTextureId;
            GLES20.glDeleteTextures(texture.length, texture, 0);//删除纹理
            //请求新的纹理
            mTextureId = createTexture();
            mIsDataChange = false;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        // Two tightly packed floats per vertex (stride 0) for both position and texture
        // coordinate.
        GLES20.glVertexAttribPointer(glPosition, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
        GLES20.glVertexAttribPointer(glCoord, 2, GLES20.GL_FLOAT, false, 0, mCoordinateBuffer);
        // Four vertices as a triangle strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(glPosition);
        GLES20.glDisableVertexAttribArray(glCoord);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public int createTexture() {
        int[] texture = new int[1];
        // Without a usable bitmap it returns 0, so drawMap binds the default texture.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            //生成纹理
            GLES20.glGenTextures(1, texture, 0);
            //绑定纹理
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            //设置缩小过滤为使用纹理中坐标最接近的一个像素的颜色作为需要绘制的像素颜色
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            //设置放大过滤为使用纹理中坐标最接近的一个像素的颜色作为需要绘制的像素颜色
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            //设置环绕方向S，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            //设置环绕方向T，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            //根据以上指定的参数，生成一个2D纹理
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
            // The texture is left bound; drawMap binds it again before drawing anyway.
            return texture[0];
        }
        return 0;
    }
}
