/*
 * Base for the map icons. A subclass paints a 64-pixel bitmap, createTexture uploads it, and
 * processPose stores a pose. drawMap rebuilds the four corners on every call from that pose,
 * mResolution and GlobalView.mScreenResolution. The static helpers floatBuffer, loadTexture and
 * drawTexture are also used by the area, grid, path and wall layers in this package. drawMap draws
 * nothing until both a pose and a texture exist.
 */
package com.dorrorix.v1.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.dorrorix.v1.glview.GlobalView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An icon of the map: a square textured quad centred on a pose {x, y, phi} in metres and radians. The
 * icon is painted upright and turned by phi - π/2; its half side is fixed in screen units. Only
 * createTexture and drawMap touch GL; onDestroy only forgets the texture (it runs on the UI thread).
 */
public abstract class SpriteMap {
    private static final int SIZE = 64;
    /**
     * Unit-square corners in strip order TL, BL, TR, BR, paired one to one with QUAD_COORDINATE.
     * There, t = 0 is the bitmap's top row, so the painted icon appears upright.
     */
    private static final float[] CORNERS = {-1, 1, -1, -1, 1, 1, 1, -1};
    static final float[] QUAD_COORDINATE = {0, 0, 0, 1, 1, 0, 1, 1};

    /**
     * Metres per grid cell; drawMap divides by it, and the default of 0.02 holds until
     * setResolution is called.
     */
    protected float mResolution = 0.02f;
    protected float[] mPose;
    /**
     * Half side in screen units; drawMap multiplies it by GlobalView.mScreenResolution,
     * independently of mResolution.
     */
    private final float mHalfSize;
    private int mTextureId;
    private final FloatBuffer mPositionBuffer = floatBuffer(new float[8]);
    private final FloatBuffer mCoordinateBuffer = floatBuffer(QUAD_COORDINATE);

    protected SpriteMap(Context context, float halfSize) {
        mHalfSize = halfSize;
    }

    /**
     * Paints the upright icon on a size x size canvas.
     */
    protected abstract void paint(Canvas canvas, Paint paint, float size);

    public void setResolution(float resolution) {
        mResolution = resolution;
    }

    public void processPose(float[] pose) {
        // Only the first three values are copied, so later changes to the caller's array do not
        // move the icon; pose needs at least three floats.
        mPose = new float[]{pose[0], pose[1], pose[2]};
    }

    public void createTexture() {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        paint(new Canvas(bitmap), new Paint(Paint.ANTI_ALIAS_FLAG), SIZE);
        mTextureId = loadTexture(bitmap);
        bitmap.recycle();
    }

    public void drawMap(int positionHandle, int coordinateHandle) {
        if (mPose == null || mTextureId == 0) return;
        // Metres to GL units. For example, x = 1 m at a resolution of 0.02 with mScreenResolution
        // 1 gives 50.
        float scale = GlobalView.mScreenResolution / mResolution;
        float half = mHalfSize * GlobalView.mScreenResolution;
        // Turning by phi - π/2 points the icon's painted top along heading phi. phi = π/2 leaves
        // it upright; phi = 0 sends TL to (half, half), so the top faces +x.
        float cos = (float) Math.cos(mPose[2] - Math.PI / 2) * half;
        float sin = (float) Math.sin(mPose[2] - Math.PI / 2) * half;
        for (int i = 0; i < 8; i += 2) {
            // Each unit corner is rotated by the standard 2D rotation, then moved to the scaled
            // pose centre.
            mPositionBuffer.put(i, mPose[0] * scale + CORNERS[i] * cos - CORNERS[i + 1] * sin);
            mPositionBuffer.put(i + 1, mPose[1] * scale + CORNERS[i] * sin + CORNERS[i + 1] * cos);
        }
        drawTexture(mTextureId, mPositionBuffer, mCoordinateBuffer, positionHandle, coordinateHandle);
    }

    public void onDestroy() {
        mTextureId = 0;
    }

    /**
     * GL reads vertex data from a direct buffer in native byte order. Resetting the position to 0
     * makes reads start at the first value.
     */
    static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Needs a current GL context. Nearest filtering keeps cell edges sharp when the texture is
     * magnified, and clamping stops edge texels from wrapping. The new texture is left bound.
     */
    static int loadTexture(Bitmap bitmap) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return texture[0];
    }

    /**
     * Draws a 4-vertex triangle strip with the texture (premultiplied alpha, as GLUtils uploads it).
     */
    static void drawTexture(int textureId, FloatBuffer position, FloatBuffer coordinate,
                            int positionHandle, int coordinateHandle) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Attributes are enabled only for this draw and disabled afterwards, so later draws with
        // other handles do not read these buffers.
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(coordinateHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, position);
        GLES20.glVertexAttribPointer(coordinateHandle, 2, GLES20.GL_FLOAT, false, 0, coordinate);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(coordinateHandle);
        // Blending is turned off again, so draws that follow this one are not blended.
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
