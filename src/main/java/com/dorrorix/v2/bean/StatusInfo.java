/*
 * Holds the status part of a map frame as ten ints. The constructor reads them once, and
 * afterwards the getters only return them, so an instance never changes.
 */
package com.dorrorix.v2.bean;

import java.nio.ByteBuffer;

/**
 * Status part of frame 4015: ten int32 read from the buffer's position in this order.
 */
public class StatusInfo {
    private final int mWorkingMode, mChargeState, mBatteryPercent, mCleanTime, mCleanSize;
    private final int mCleanPreference, mRepeatClean, mHasHistoryMap, mFaultType, mFaultCode;

    /**
     * Advances the buffer by exactly 40 bytes in whatever byte order the caller set. With fewer
     * than 40 bytes remaining, getInt throws BufferUnderflowException partway through and no
     * object is made, while the buffer keeps the position of the ints already read.
     */
    public StatusInfo(ByteBuffer buffer) {
        mWorkingMode = buffer.getInt();
        mChargeState = buffer.getInt();
        mBatteryPercent = buffer.getInt();
        mCleanTime = buffer.getInt();
        mCleanSize = buffer.getInt();
        mCleanPreference = buffer.getInt();
        mRepeatClean = buffer.getInt();
        mHasHistoryMap = buffer.getInt();
        mFaultType = buffer.getInt();
        mFaultCode = buffer.getInt();
    }

    public int getWorkingMode() {
        return mWorkingMode;
    }

    public int getChargeState() {
        return mChargeState;
    }

    public int getBatteryPercent() {
        return mBatteryPercent;
    }

    public int getCleanTime() {
        return mCleanTime;
    }

    public int getCleanSize() {
        return mCleanSize;
    }

    public int getCleanPreference() {
        return mCleanPreference;
    }

    public int getRepeatClean() {
        return mRepeatClean;
    }

    public int getHasHistoryMap() {
        return mHasHistoryMap;
    }

    public int getFaultType() {
        return mFaultType;
    }

    public int getFaultCode() {
        return mFaultCode;
    }
}
