package com.dorrorix.v2.bean;

import java.nio.ByteBuffer;

/**
 * Spot clean target: float x, y in metres.
 */
public class SpotInfo {
    private final float mPoseX, mPoseY;

    public SpotInfo(ByteBuffer buffer) {
        mPoseX = buffer.getFloat();
        mPoseY = buffer.getFloat();
    }

    public float getPoseX() {
        return mPoseX;
    }

    public float getPoseY() {
        return mPoseY;
    }
}
