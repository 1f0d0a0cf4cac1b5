/*
 * Fills a four-cornered area with a translucent colour by stretching a one-pixel texture over it.
 * There are two colours: one for normal display and a more opaque one for editing. createTexture
 * must run on the GL thread before either draw shows anything. processPose fills the corner buffer
 * that both draws share. onDestroy zeroes the ids, so draws are skipped until createTexture runs
 * again.
 */
package com.dorrorix.v1.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.FloatBuffer;

/**
 * Translucent fill of an area; corners {TL, BL, BR, TR} as x, y pairs in GL units.
 */
public class AreaTexture {
    private final int mNormalColor;
    private final int mEditColor;
    private int mNormalTextureId;
    private int mEditTextureId;
    private final FloatBuffer mPositionBuffer = SpriteMap.floatBuffer(new float[8]);
    private final FloatBuffer mCoordinateBuffer = SpriteMap.floatBuffer(SpriteMap.QUAD_COORDINATE);

    public AreaTexture(Context context) {
        // The default blue has alpha 70 for normal display and 130 for editing, so an area being
        // edited looks darker.
        this(context, Color.argb(70, 30, 136, 229), Color.argb(130, 30, 136, 229));
    }

    protected AreaTexture(Context context, int normalColor, int editColor) {
        mNormalColor = normalColor;
        mEditColor = editColor;
    }

    public void createTexture() {
        mNormalTextureId = colorTexture(mNormalColor);
        mEditTextureId = colorTexture(mEditColor);
    }

    /**
     * One pixel is enough because the texture is nearest-filtered and clamped, so that colour
     * covers the whole quad; the bitmap can be recycled once it is uploaded.
     */
    private static int colorTexture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        int id = SpriteMap.loadTexture(bitmap);
        bitmap.recycle();
        return id;
    }

    /**
     * poses needs at least eight floats. Swapping the last two corners keeps the strip's two
     * triangles from crossing into a bow tie.
     */
    public void processPose(float[] poses) {
        // Strip order TL, BL, TR, BR.
        mPositionBuffer.put(new float[]{poses[0], poses[1], poses[2], poses[3],
                poses[6], poses[7], poses[4], poses[5]}).position(0);
    }

    public void drawNormalMap(int positionHandle, int coordinateHandle) {
        // An id of zero means createTexture has not run since construction or since onDestroy, so
        // nothing is drawn.
        if (mNormalTextureId != 0) {
            SpriteMap.drawTexture(mNormalTextureId, mPositionBuffer, mCoordinateBuffer, positionHandle, coordinateHandle);
        }
    }

    public void drawEditMap(int positionHandle, int coordinateHandle) {
        if (mEditTextureId != 0) {
            SpriteMap.drawTexture(mEditTextureId, mPositionBuffer, mCoordinateBuffer, positionHandle, coordinateHandle);
        }
    }

    public void onDestroy() {
        mNormalTextureId = 0;
        mEditTextureId = 0;
    }
}
