/*
 * Draws one map icon as a textured quad. The constructor fixes the texture coordinates and setPose
 * stores the pose, while drawMap rebuilds the four corners from that pose on each frame. drawMap
 * draws nothing until createTexture has run on the GL thread and a non-zero resolution has been
 * set.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.dorrorix.v2.glview.GlobalView;

import java.nio.Buffer;

/**
 * Robot, charging base or spot target: an icon of a fixed size in metres centred on a pose
 * {x, y, phi} in metres and radians. Only the robot icon turns with phi.
 */
public class PoseMap extends BaseMap {
    public static final int ROBOT = 0;
    public static final int CHARGER = 1;
    public static final int SPOT = 2;
    // Icon side in metres, about the robot's diameter.
    private static final float SIZE = 0.35f;
    /**
     * One of ROBOT, CHARGER or SPOT; any other value gets the spot icon and no rotation.
     */
    private final int mKind;
    private float[] mPose;

    public PoseMap(Context context, int kind) {
        super(context);
        mKind = kind;
        // Corners top-left, bottom-left, top-right, bottom-right; bitmap row 0 is at t = 0.
        mCoordinateBuffer = newBuffer(8);
        mCoordinateBuffer.put(new float[]{0, 0, 0, 1, 1, 0, 1, 1});
        ((Buffer) mCoordinateBuffer).position(0);
    }

    /**
     * Keeps a copy; null hides the icon.
     */
    public void setPose(float[] pose) {
        mPose = pose == null ? null : pose.clone();
    }

    public float[] getPose() {
        return mPose;
    }

    @Override
    public void resetMap() {
        mPose = null;
    }

    @Override
    public int createTexture() {
        // The icon is drawn once into a 64 px bitmap and stretched to SIZE metres on screen; the
        // bitmap is recycled after the upload because GL keeps its own copy of the pixels.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (mKind == ROBOT) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(32, 32, 30, paint);
            paint.setColor(0xFF3C8CE7);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            canvas.drawCircle(32, 32, 28, paint);
            // Heading mark along +x, the direction of phi = 0.
            canvas.drawLine(32, 32, 60, 32, paint);
        } else if (mKind == CHARGER) {
            paint.setColor(0xFF2EB872);
            canvas.drawRoundRect(new RectF(6, 6, 58, 58), 10, 10, paint);
            paint.setColor(Color.WHITE);
            canvas.drawRect(26, 16, 38, 48, paint);
        } else {
            paint.setColor(0xFFE74C3C);
            canvas.drawCircle(32, 32, 10, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            canvas.drawCircle(32, 32, 26, paint);
        }
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        mTextureId = texture[0];
        return mTextureId;
    }

    @Override
    public void drawMap(int glPosition, int glCoord) {
        // Guards the division below, and also skips drawing while the pose is cleared or no
        // texture exists yet.
        if (mPose == null || mTextureId == 0 || mResolution == 0) {
            return;
        }
        // GL units per metre; with resolution 0.05 this is 20 times mScreenResolution.
        float k = GlobalView.mScreenResolution / mResolution;
        float angle = mKind == ROBOT ? mPose[2] : 0;
        // Half the icon side in GL units, split by the angle: for phi 0, c is 0.175 * k and s is
        // 0, so the quad stays axis-aligned.
        float c = (float) Math.cos(angle) * SIZE / 2 * k;
        float s = (float) Math.sin(angle) * SIZE / 2 * k;
        // Unit corners in the same order as the texture coordinates, so the bitmap's top-left
        // lands at (-1, 1).
        float[] corner = {-1, 1, -1, -1, 1, 1, 1, -1};
        for (int i = 0; i < 8; i += 2) {
            // Rotates each unit corner by the angle and moves it to the pose; for pose (1, 2, 0),
            // corner (-1, 1) lands at ((1 - 0.175) * k, (2 + 0.175) * k).
            mPosition[i] = mPose[0] * k + corner[i] * c - corner[i + 1] * s;
            mPosition[i + 1] = mPose[1] * k + corner[i] * s + corner[i + 1] * c;
        }
        // put writes from position 0, where the previous draw or the constructor left it, and the
        // position is then reset so GL reads from the first float.
        mPositionBuffer.put(mPosition);
        ((Buffer) mPositionBuffer).position(0);
        GLES20.glEnable(GLES20.GL_BLEND);
        // The source factor is one because the bitmap's colours are already multiplied by alpha,
        // as Android bitmaps keep them.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnableVertexAttribArray(glPosition);
        GLES20.glEnableVertexAttribArray(glCoord);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glVertexAttribPointer(glPosition, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
        GLES20.glVertexAttribPointer(glCoord, 2, GLES20.GL_FLOAT, false, 0, mCoordinateBuffer);
        // Four vertices in strip order make two triangles that cover the square.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(glPosition);
        GLES20.glDisableVertexAttribArray(glCoord);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
