package com.dorrorix.v1.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Drag handle on a corner of the edited shape; the other corners' handles look the same.
 */
public class MovePointTopL extends SpriteMap {
    public MovePointTopL(Context context) {
        super(context, 10f);
    }

    @Override
    protected void paint(Canvas canvas, Paint paint, float size) {
        paint.setColor(Color.rgb(30, 136, 229));
        canvas.drawCircle(size / 2, size / 2, size / 2 - 2, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2, size / 2, size / 5, paint);
    }
}
