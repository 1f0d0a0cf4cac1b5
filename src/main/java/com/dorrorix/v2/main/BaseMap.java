package com.dorrorix.v2.main;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base of the textured map layers: one quad of four corners (triangle strip) in GL units, with
 * its texture coordinates and texture.
 */
public class BaseMap {
    protected Context mContext;
    protected float[] mPosition = new float[8];
    protected FloatBuffer mPositionBuffer;
    protected FloatBuffer mCoordinateBuffer;
    protected float mResolution;
    protected int mTextureId;

    public BaseMap(Context context) {
        mContext = context;
        mPositionBuffer = newBuffer(mPosition.length);
    }

    /**
     * A direct buffer in native order, as GL reads it.
     */
    protected static FloatBuffer newBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void setResolution(float resolution) {
        mResolution = resolution;
    }

    public void resetMap() {
    }

    /**
     * GL thread only.
     */
    public void drawMap(int glPosition, int glCoord) {
    }

    /**
     * GL thread only. Returns the texture name, 0 for none.
     */
    public int createTexture() {
        return 0;
    }
}
