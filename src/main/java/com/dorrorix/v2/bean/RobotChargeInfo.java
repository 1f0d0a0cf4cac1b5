package com.dorrorix.v2.bean;

import java.nio.ByteBuffer;

/**
 * Charging base pose: float x, y (metres), phi (radians) read from the buffer's position.
 */
public class RobotChargeInfo {
    private final float mPoseX, mPoseY, mPosePhi;

    public RobotChargeInfo(ByteBuffer buffer) {
        mPoseX = buffer.getFloat();
        mPoseY = buffer.getFloat();
        mPosePhi = buffer.getFloat();
    }

    public float getPoseX() {
        return mPoseX;
    }

    public float getPoseY() {
        return mPoseY;
    }

    public float getPosePhi() {
        return mPosePhi;
    }

    @Override
    public String toString() {
        return "RobotChargeInfo{" + mPoseX + ", " + mPoseY + ", " + mPosePhi + "}";
    }
}
