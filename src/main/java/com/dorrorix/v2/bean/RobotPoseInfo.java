package com.dorrorix.v2.bean;

import java.nio.ByteBuffer;

/**
 * Robot pose in metres and radians: float x, y, phi and int32 update (0 breaks the cover track).
 */
public class RobotPoseInfo {
    private final float mPoseX, mPoseY, mPosePhi;
    private final int mUpdate;

    public RobotPoseInfo(ByteBuffer buffer) {
        mPoseX = buffer.getFloat();
        mPoseY = buffer.getFloat();
        mPosePhi = buffer.getFloat();
        mUpdate = buffer.getInt();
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

    public int getUpdate() {
        return mUpdate;
    }

    @Override
    public String toString() {
        return "RobotPoseInfo{" + mPoseX + ", " + mPoseY + ", " + mPosePhi + ", update " + mUpdate + "}";
    }
}
