/*
 * A row that swipes sideways: the content fills the row, and the delete button is laid out just
 * past its right edge, so scrolling left by the button's width brings it into view.
 * onInterceptTouchEvent takes a gesture once it moves sideways beyond the touch slop. onTouchEvent
 * follows the finger and settles the row open or closed on release, and open and close report the
 * row's tag to the listener. SwipeLayoutManager records the open row, so touching or opening
 * another row closes it first.
 */
package com.quadanex.cleanrobot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A list row that a swipe to the left slides open to show its delete button. The first child is
 * the row's content, the second the delete button laid out to its right.
 */
public class RobotDelView extends FrameLayout {

    public interface OnSwipeStateChangeListener {
        void onOpen(Object tag);

        void onClose(Object tag);
    }

    private OnSwipeStateChangeListener mListener;
    private final int mTouchSlop;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;
    private boolean mOpen;

    public RobotDelView(Context context) {
        this(context, null);
    }

    public RobotDelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeStateChangeListener(OnSwipeStateChangeListener listener) {
        mListener = listener;
    }

    /**
     * This is the scroll range; with no delete child it is 0, which pins the row shut.
     */
    private int deleteWidth() {
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    /** The row is as tall as its content (none when the content is gone); the delete button matches it. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A first child is required. Its height sets the row's height, and the delete button is
        // measured to exactly that height.
        View content = getChildAt(0);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int height = content.getVisibility() == GONE ? 0 : content.getMeasuredHeight();
        if (getChildCount() > 1) {
            measureChild(getChildAt(1), widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, width, height);
        }
        if (getChildCount() > 1) {
            View delete = getChildAt(1);
            delete.layout(width, 0, width + delete.getMeasuredWidth(), height);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Recording the start here gives onTouchEvent a correct mLastX when it first sees a
            // MOVE, since the DOWN went to a child.
            mDownX = mLastX = event.getX();
            mDragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - mDownX) > mTouchSlop) {
            mDragging = true;
            // Stops a scrolling parent, such as a list, from taking the sideways drag away.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                // If another row is open, it is closed, and returning false leaves this gesture
                // unhandled.
                if (!SwipeLayoutManager.getInstance().isShouldSwipe(this)) {
                    SwipeLayoutManager.getInstance().closeCurrentLayout();
                    return false;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Clamped to 0..deleteWidth. With a width of 200, scrollX 50, last x 300 and new x
                // 220, the target is 130.
                int x = (int) (getScrollX() + mLastX - event.getX());
                scrollTo(Math.max(0, Math.min(deleteWidth(), x)), 0);
                mLastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The row snaps at halfway: with a 200 px button, a scroll of 101 opens it and 100
                // closes it.
                if (getScrollX() > deleteWidth() / 2) {
                    open();
                } else {
                    close();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public void open() {
        if (!SwipeLayoutManager.getInstance().isShouldSwipe(this)) {
            SwipeLayoutManager.getInstance().closeCurrentLayout();
        }
        scrollTo(deleteWidth(), 0);
        mOpen = true;
        SwipeLayoutManager.getInstance().setSwipeLayout(this);
        if (mListener != null) {
            mListener.onOpen(getTag());
        }
    }

    public void close() {
        scrollTo(0, 0);
        // The scroll always resets, but the manager and listener hear only of a real change from
        // open to closed.
        if (mOpen) {
            mOpen = false;
            SwipeLayoutManager.getInstance().clearCurrentLayout();
            if (mListener != null) {
                mListener.onClose(getTag());
            }
        }
    }
}
