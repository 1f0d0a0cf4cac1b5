package com.dorrorix.v2.bean;

import java.nio.ByteBuffer;

/**
 * One point of the history path: float x, y in metres and int32 update (0 breaks the path).
 */
public class HistoryPoseInfo {
    private final float mPoseX, mPoseY;
    private final int mUpdate;

    public HistoryPoseInfo(ByteBuffer buffer) {
        mPoseX = buffer.getFloat();
        mPoseY = buffer.getFloat();
        mUpdate = buffer.getInt();
    }

    public float getPoseX() {
        return mPoseX;
    }

    public float getPoseY() {
        return mPoseY;
    }

    public int getUpdate() {
        return mUpdate;
    }
}
