package com.quadanex.cleanrobot.view;

/**
 * Keeps the one swipe row that is open, so that opening another closes it first.
 */
public class SwipeLayoutManager {
    private static final SwipeLayoutManager sInstance = new SwipeLayoutManager();
    private RobotDelView mCurrentLayout;

    public static SwipeLayoutManager getInstance() {
        return sInstance;
    }

    void setSwipeLayout(RobotDelView layout) {
        mCurrentLayout = layout;
    }

    /** A row may swipe when no other row is open. */
    boolean isShouldSwipe(RobotDelView layout) {
        return mCurrentLayout == null || mCurrentLayout == layout;
    }

    public void closeCurrentLayout() {
        if (mCurrentLayout != null) {
            mCurrentLayout.close();
        }
    }

    public void clearCurrentLayout() {
        mCurrentLayout = null;
    }
}
