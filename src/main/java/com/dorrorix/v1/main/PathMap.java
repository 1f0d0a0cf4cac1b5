/*
 * Keeps the history path decoded from a little-endian float buffer and draws it as a blue line
 * strip. createProgram must run on the GL thread first. drawMap returns early while mProgram is 0
 * (including a failed build), while the path is null, or while it has fewer than two points. Each
 * update replaces the path array whole, and drawMap reads it through a local copy of the
 * reference.
 */
package com.dorrorix.v1.main;

import android.content.Context;
import android.opengl.GLES20;

import com.dorrorix.R;
import com.dorrorix.v1.glview.GlobalView;
import com.dorrorix.v1.prender.GlobalRender;
import com.dorrorix.v1.utils.ShaderUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The history path (4014: x, y float pairs in metres) drawn as a line strip with its own program in
 * colour mode; the caller's handles belong to the renderer's program and are not used.
 */
public class PathMap {
    private Context mContext;
    /**
     * Metres per grid cell, used as a divisor in drawMap. The default of 0.02 holds until
     * setResolution is called.
     */
    private float mResolution = 0.02f;
    private float[] mPath;
    private int mProgram;
    private int mPositionHandle;
    private int mColorHandle;
    private int mSizeHandle;
    private int mMatrixHandle;

    public PathMap(Context context) {
        mContext = context;
    }

    public void createProgram() {
        mProgram = ShaderUtils.createProgram(mContext.getResources(), R.raw.map_vertex, R.raw.map_fragment);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mColorHandle = GLES20.glGetAttribLocation(mProgram, "aColor");
        mSizeHandle = GLES20.glGetUniformLocation(mProgram, "aPointSize");
        mMatrixHandle = GLES20.glGetUniformLocation(mProgram, "aMatrix");
    }

    public void setResolution(float resolution) {
        mResolution = resolution;
    }

    public void updateHistoryCoverPose(byte[] bytes) {
        FloatBuffer floats = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        // The float count is rounded down to an even number so a stray trailing float is dropped.
        // For example, 20 bytes give 5 floats, of which 4 are kept as two points.
        mPath = new float[floats.remaining() / 2 * 2];
        floats.get(mPath);
    }

    public void resetMap() {
        mPath = null;
    }

    public void drawMap(int positionHandle, int sizeHandle, float scale) {
        float[] path = mPath;
        if (path == null || path.length < 4 || mProgram == 0) return;
        // Converts metres to GL units. For example, with mScreenResolution 1 and a resolution of
        // 0.02, a point at 1.5 m lands at 75.
        float ratio = GlobalView.mScreenResolution / mResolution;
        float[] vertices = new float[path.length];
        for (int i = 0; i < path.length; i++) {
            vertices[i] = path[i] * ratio;
        }
        GLES20.glUseProgram(mProgram);
        GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, GlobalRender.sMVPMatrix, 0);
        GLES20.glUniform1f(mSizeHandle, 1f);
        // The colour is a constant attribute, so no colour array is enabled; every vertex gets the
        // same opaque blue.
        GLES20.glVertexAttrib4f(mColorHandle, 30 / 255f, 136 / 255f, 229 / 255f, 1f);
        // The line width grows with the caller's scale but never drops below one pixel.
        GLES20.glLineWidth(Math.max(1f, 2f * scale));
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, SpriteMap.floatBuffer(vertices));
        GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, path.length / 2);
        GLES20.glDisableVertexAttribArray(mPositionHandle);
    }
}
