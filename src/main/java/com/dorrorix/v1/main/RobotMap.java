package com.dorrorix.v1.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The robot: a white disc with a blue rim and a heading mark, 0.34 m across at 0.02 m per cell.
 */
public class RobotMap extends SpriteMap {
    public RobotMap(Context context) {
        super(context, 8.5f);
    }

    @Override
    protected void paint(Canvas canvas, Paint paint, float size) {
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2, size / 2, size / 2 - 2, paint);
        paint.setColor(Color.rgb(30, 136, 229));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size / 12);
        canvas.drawCircle(size / 2, size / 2, size / 2 - size / 12, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(size / 2, size / 4, size / 10, paint);
    }

    public void resetMap() {
        mPose = null;
    }
}
