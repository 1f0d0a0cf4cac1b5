/*
 * Holds one timed schedule entry: enable, repeat, order id, weekday and day_time integers, plus an
 * edit flag and a backup string. It is Serializable and implements the raw Comparable so lists of
 * entries can be sorted by day_time alone.
 */
package com.quadanex.cleanrobot.bean;

import java.io.Serializable;

public class PlanTimeInfo implements Comparable, Serializable {

    private int enable;

    private static final String TAG = "PlanTimeInfo";

    private int repeat;

    private int orderid;

    private int weekday;

    private int day_time;

    /**
     * isEdit and backup are not included in toString.
     */
    private boolean isEdit;

    private String backup;

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public int getOrderId() {
        return orderid;
    }

    public void setOrderId(int orderid) {
        this.orderid = orderid;
    }

    public int getWeekday() {
        return weekday;
    }

    public void setWeekday(int weekday) {
        this.weekday = weekday;
    }

    public int getDayTime() {
        return day_time;
    }

    public void setDayTime(int day_time) {
        this.day_time = day_time;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    public String getBackup() {
        return backup;
    }

    public void setBackup(String backup) {
        this.backup = backup;
    }

    @Override
    public String toString() {
        return "PlanTimeInfo{" +
                " enable=" + enable +
                ", repeat=" + repeat +
                ", orderid=" + orderid +
                ", weekday=" + weekday +
                ", day_time=" + day_time +
                '}';
    }

    /**
     * Orders by day_time only, so 480 against 600 gives -1 and equal times give 0 even when
     * weekdays differ; an argument that is null or not a PlanTimeInfo also gives 0.
     */
    @Override
    public int compareTo(Object o) {
        PlanTimeInfo info = null;
        if (o instanceof PlanTimeInfo) {
            info = (PlanTimeInfo) o;
        }
        if (info != null) {
            // Explicit comparisons rather than subtraction, which could overflow for day_time
            // values far apart.
            if(day_time > info.day_time)
                return 1;
            else if(day_time == info.day_time)
                return 0;
            else
                return -1;
        }
        return 0;
    }
}
