package com.dorrorix.v2.bean;

import java.nio.ByteBuffer;

/**
 * Robot pose in metres and radians: float x, y, phi and int32 update (0 breaks the cover track).
 */
public class RobotPoseInfo extends RobotChargeInfo {
    private final int mUpdate;

    public RobotPoseInfo(ByteBuffer buffer) {
        super(buffer);
        mUpdate = buffer.getInt();
    }

    public int getUpdate() {
        return mUpdate;
    }

    @Override
    public String toString() {
        return "RobotPoseInfo{" + getPoseX() + ", " + getPoseY() + ", " + getPosePhi() + ", update " + mUpdate + "}";
    }
}
