/*
 * One Matrix maps the image into the view. fit rebuilds it from scratch whenever the drawable, the
 * view size or the box changes, and it does nothing until a drawable and a non-zero size are both
 * present. Pinches then scale that same matrix around the fingers' focus, so a later refit drops
 * any zoom.
 */
package com.quadanex.cleanrobot.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view for a cleaning map: it fits the drawn part of the image (the effective box
 * {left, right, top, bottom}, or the whole image when null) into the view, and pinching zooms.
 */
public class ScaleImageView2 extends ImageView {
    private int[] mEffectiveBox;
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;

    public ScaleImageView2(Context context) {
        this(context, null);
    }

    public ScaleImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix takes effect only with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    public void setEffectiveMap(int[] box) {
        mEffectiveBox = box;
        fit();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF source = mEffectiveBox == null
                ? new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight())
                : new RectF(mEffectiveBox[0], mEffectiveBox[2], mEffectiveBox[1] + 1, mEffectiveBox[3] + 1);
        // CENTER keeps the aspect ratio and centres the box, leaving empty margins on one axis
        // when the shapes differ.
        mMatrix.setRectToRect(source, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the scale detector and is claimed, so this view offers no panning or
        // clicks.
        mScaleDetector.onTouchEvent(event);
        return true;
    }
}
