/*
 * Holds one entry of the cleaning history list, either a date header or a finished task, told
 * apart by flag. It can be passed as a Parcelable or as a Serializable. writeToParcel and the
 * Parcel constructor move nine task fields in one fixed order; flag and dataTime are not written,
 * so a parceled copy comes back as FLAG_INFO with a null dataTime. Java serialization covers every
 * field, including those two.
 */
package com.quadanex.cleanrobot.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class HistoryInfo implements Parcelable, Serializable {

    /**
     * RecordListAdapter draws an entry as a header only when its flag equals FLAG_TITLE; any other
     * value is drawn as a record.
     */
    public static final int FLAG_TITLE = 1;
    public static final int FLAG_INFO  = 0;

    /**
     * Defaults to FLAG_INFO, so a freshly built instance is a record row.
     */
    private int flag = FLAG_INFO; //标记此条目是标题还是具体信息

    private String dataTime;      //只有标题才用

    private long taskId;

    private long beginTime;

    private long endTime;

    /**
     * Stored as an int; RecordListAdapter multiplies it by 0.01 before showing it.
     */
    private int totalArea;

    private int cleanRate;

    private int cleanType;

    private int Status;

    private int ecoMode;

    private int repeatClean;

    public HistoryInfo() {
    }

    /**
     * Reads must follow the exact order of writeToParcel, three longs then six ints; moving one
     * field on either side shifts every later value into the wrong field.
     */
    protected HistoryInfo(Parcel in) {
        taskId = in.readLong();
        beginTime = in.readLong();
        endTime = in.readLong();
        totalArea = in.readInt();
        cleanRate = in.readInt();
        cleanType = in.readInt();
        Status = in.readInt();
        ecoMode = in.readInt();
        repeatClean = in.readInt();
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public int getCleanRate() {
        return cleanRate;
    }

    public void setCleanRate(int cleanRate) {
        this.cleanRate = cleanRate;
    }

    public int getCleanType() {
        return cleanType;
    }

    public void setCleanType(int cleanType) {
        this.cleanType = cleanType;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public int getTotalArea() {
        return totalArea;
    }

    public void setTotalArea(int totalArea) {
        this.totalArea = totalArea;
    }

    public int getEcoMode() {
        return ecoMode;
    }

    public void setEcoMode(int ecoMode) {
        this.ecoMode = ecoMode;
    }

    public int getRepeatClean() {
        return repeatClean;
    }

    public void setRepeatClean(int repeatClean) {
        this.repeatClean = repeatClean;
    }

    public String getDataTime() {
        return dataTime;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * Leaves out flag and dataTime, so header rows print with all task fields at their defaults.
     */
    @Override
    public String toString() {
        return "HistoryInfo{" +
                "beginTime=" + beginTime +
                ", taskId=" + taskId +
                ", endTime=" + endTime +
                ", totalArea=" + totalArea +
                ", cleanRate=" + cleanRate +
                ", cleanType=" + cleanType +
                ", Status=" + Status +
                ", ecoMode=" + ecoMode +
                ", repeatClean=" + repeatClean +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(taskId);
        dest.writeLong(beginTime);
        dest.writeLong(endTime);
        dest.writeInt(totalArea);
        dest.writeInt(cleanRate);
        dest.writeInt(cleanType);
        dest.writeInt(Status);
        dest.writeInt(ecoMode);
        dest.writeInt(repeatClean);
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor; newArray
     * makes typed arrays of the requested size.
     */
    public static final Creator<HistoryInfo> CREATOR = new Creator<HistoryInfo>() {
        @Override
        public HistoryInfo createFromParcel(Parcel in) {
            return new HistoryInfo(in);
        }

        @Override
        public HistoryInfo[] newArray(int size) {
            return new HistoryInfo[size];
        }
    };
}
