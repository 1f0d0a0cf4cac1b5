/*
 * Draws the delete icon through SpriteMap with a half side of 10 screen units, larger than the
 * dock at 7. createTexture calls paint with a 64-pixel canvas.
 */
package com.dorrorix.v1.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Delete button above the edited shape: a red disc with a white cross.
 */
public class DeleteRect extends SpriteMap {
    public DeleteRect(Context context) {
        super(context, 10f);
    }

    @Override
    protected void paint(Canvas canvas, Paint paint, float size) {
        paint.setColor(Color.rgb(229, 57, 53));
        canvas.drawCircle(size / 2, size / 2, size / 2 - 2, paint);
        paint.setColor(Color.WHITE);
        // The stroke is a tenth of the canvas side, so the cross keeps its proportion to the disc.
        paint.setStrokeWidth(size / 10);
        canvas.drawLine(size * 0.3f, size * 0.3f, size * 0.7f, size * 0.7f, paint);
        canvas.drawLine(size * 0.7f, size * 0.3f, size * 0.3f, size * 0.7f, paint);
    }
}
