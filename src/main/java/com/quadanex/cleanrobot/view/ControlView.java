/*
 * Draws a round four-button pad and turns touches into direction codes for a listener. The quarter
 * under the finger is picked once, at ACTION_DOWN, and kept until the finger lifts or the gesture
 * is cancelled, so sliding across quarters never changes direction. mPressedDir is the shared
 * state: touch handling and onStop set it, and onDraw highlights the matching button.
 */
package com.quadanex.cleanrobot.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The manual-drive pad: a ring whose four quarters are forward (0), right (1), back (2) and
 * left (3). Pressing a quarter reports its direction; lifting the finger reports 4 (stop).
 */
public class ControlView extends View {
    public static final int DIR_STOP = 4;

    public interface RemoteViewClickListener {
        void OnClickListener(int dir);
    }

    private RemoteViewClickListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPressedDir = DIR_STOP;

    public ControlView(Context context) {
        this(context, null);
    }

    public ControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRemoteViewClickListener(RemoteViewClickListener listener) {
        mListener = listener;
    }

    /** The quarter of the point (x, y): 0 top, 1 right, 2 bottom, 3 left. */
    int directionAt(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        // Diagonals go to the vertical codes: dx 10, dy -10 gives 0. A touch at the exact centre
        // has dy 0 and also lands here, giving 2.
        if (Math.abs(dy) >= Math.abs(dx)) {
            return dy < 0 ? 0 : 2;
        }
        return dx > 0 ? 1 : 3;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mPressedDir = directionAt(event.getX(), event.getY());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mPressedDir = DIR_STOP;
        } else {
            // Moves are consumed without redrawing or reporting, which keeps the rest of the
            // gesture coming here.
            return true;
        }
        invalidate();
        if (mListener != null) {
            mListener.OnClickListener(mPressedDir);
        }
        return true;
    }

    /** Releases a held direction, so the robot is told to stop. */
    public void onStop() {
        // A stop is sent only when a direction was held, so repeated calls report nothing more.
        if (mPressedDir != DIR_STOP) {
            mPressedDir = DIR_STOP;
            invalidate();
            if (mListener != null) {
                mListener.OnClickListener(DIR_STOP);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        mPaint.setColor(Color.rgb(0x90, 0xA4, 0xAE));
        canvas.drawCircle(cx, cy, r, mPaint);
        // Centres sit 0.6 r from the middle in direction-code order, so dir indexes this array and
        // matches mPressedDir.
        float[][] centres = {{cx, cy - r * 0.6f}, {cx + r * 0.6f, cy}, {cx, cy + r * 0.6f}, {cx - r * 0.6f, cy}};
        for (int dir = 0; dir < 4; dir++) {
            mPaint.setColor(dir == mPressedDir ? Color.rgb(0x15, 0x65, 0xC0) : Color.WHITE);
            canvas.drawCircle(centres[dir][0], centres[dir][1], r * 0.25f, mPaint);
        }
    }
}
