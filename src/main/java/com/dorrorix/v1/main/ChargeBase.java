/*
 * Draws the charging dock icon through SpriteMap with a half side of 7 screen units. resetMap
 * clears the pose, so drawMap skips the dock until processPose gives it a new one.
 */
package com.dorrorix.v1.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The dock: a green rounded square with a white bolt bar.
 */
public class ChargeBase extends SpriteMap {
    public ChargeBase(Context context) {
        super(context, 7f);
    }

    @Override
    protected void paint(Canvas canvas, Paint paint, float size) {
        paint.setColor(Color.rgb(67, 160, 71));
        canvas.drawRoundRect(2, 2, size - 2, size - 2, size / 5, size / 5, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(size * 0.42f, size * 0.2f, size * 0.58f, size * 0.8f, paint);
    }

    public void resetMap() {
        mPose = null;
    }
}
