/*
 * Draws the spot-clean target through SpriteMap with a half side of 8. The pose set by processPose
 * can be cleared or read back.
 */
package com.dorrorix.v1.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The spot-clean target.
 */
public class PointMap extends SpriteMap {
    public PointMap(Context context) {
        super(context, 8f);
    }

    @Override
    protected void paint(Canvas canvas, Paint paint, float size) {
        paint.setColor(Color.rgb(229, 57, 53));
        canvas.drawCircle(size / 2, size / 2, size / 2 - 2, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2, size / 2, size / 6, paint);
    }

    public void clearPose() {
        mPose = null;
    }

    /**
     * {x, y, phi} in metres, or null when no target is set.
     */
    public float[] getPoseArray() {
        // The pose is cloned so callers cannot change the values drawMap uses.
        return mPose == null ? null : mPose.clone();
    }
}
