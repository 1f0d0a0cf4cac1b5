package com.dorrorix.v1.main;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Outline of an area or wall in plain colour: corners {TL, BL, BR, TR} in GL units, drawn as a line loop
 * with the shader's colour mode (aPointSize > 0), which is reset to texture mode afterwards.
 */
public class WallLine {
    private static final float[] NORMAL_COLOR = {229 / 255f, 57 / 255f, 53 / 255f, 1f};
    private static final float[] EDIT_COLOR = {30 / 255f, 136 / 255f, 229 / 255f, 1f};
    private final FloatBuffer mPositionBuffer = SpriteMap.floatBuffer(new float[8]);

    public WallLine(Context context) {
    }

    /**
     * Nothing to load: the outline has no texture.
     */
    public void createTexture() {
    }

    public void processPose(float[] poses) {
        mPositionBuffer.put(poses, 0, 8).position(0);
    }

    public void drawNormalMap(int positionHandle, int colorHandle, int sizeHandle, float scale) {
        draw(positionHandle, colorHandle, sizeHandle, scale, NORMAL_COLOR);
    }

    public void drawEditMap(int positionHandle, int colorHandle, int sizeHandle, float scale) {
        draw(positionHandle, colorHandle, sizeHandle, scale, EDIT_COLOR);
    }

    private void draw(int positionHandle, int colorHandle, int sizeHandle, float scale, float[] color) {
        GLES20.glUniform1f(sizeHandle, 1f);
        GLES20.glVertexAttrib4f(colorHandle, color[0], color[1], color[2], color[3]);
        GLES20.glLineWidth(Math.max(1f, 3f * scale));
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
        GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glUniform1f(sizeHandle, 0f);
    }

    public void onDestroy() {
    }
}
