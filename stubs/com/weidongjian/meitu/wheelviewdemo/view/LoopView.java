/*
 * Draws five rows of the item list centred on the selected index, wrapping past either end. On
 * touch release, the drag distance divided by the row height (twice the text size) and rounded
 * gives the row shift. The selection then wraps modulo the list size, and the listener hears only
 * a nonzero shift.
 */
package com.weidongjian.meitu.wheelviewdemo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a wheel picker library that no registry serves under this package: a looping
 * list of items with the selected one in the middle; a vertical drag moves the selection by
 * whole rows and tells the listener the new index.
 */
public class LoopView extends View {
    private static final int VISIBLE_ROWS = 5;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> mItems = new ArrayList<>();
    private OnItemSelectedListener mListener;
    private int mSelected;
    private float mDownY;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
    }

    public void setListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    public void setItems(List<String> items) {
        mItems = items;
        invalidate();
    }

    public void setInitPosition(int position) {
        if (position >= 0 && position < mItems.size()) {
            mSelected = position;
            invalidate();
        }
    }

    public void setTextSize(float size) {
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()));
        requestLayout();
    }

    public void setViewPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    private float rowHeight() {
        return mPaint.getTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (rowHeight() * VISIBLE_ROWS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !mItems.isEmpty()) {
            int rows = Math.round((mDownY - event.getY()) / rowHeight());
            if (rows != 0) {
                int size = mItems.size();
                mSelected = ((mSelected + rows) % size + size) % size;
                invalidate();
                if (mListener != null) {
                    mListener.onItemSelected(mSelected);
                }
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mItems.isEmpty()) {
            return;
        }
        float centreY = getHeight() / 2f;
        for (int row = -VISIBLE_ROWS / 2; row <= VISIBLE_ROWS / 2; row++) {
            int index = ((mSelected + row) % mItems.size() + mItems.size()) % mItems.size();
            mPaint.setColor(row == 0 ? Color.BLACK : Color.GRAY);
            canvas.drawText(mItems.get(index), getWidth() / 2f, centreY + row * rowHeight() + mPaint.getTextSize() / 3, mPaint);
        }
    }
}
