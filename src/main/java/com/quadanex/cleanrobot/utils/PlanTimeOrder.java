package com.quadanex.cleanrobot.utils;

import com.quadanex.cleanrobot.bean.PlanTimeInfo;

import java.util.Comparator;

/**
 * Orders schedules by time of day, as PlanTimeInfo.compareTo does.
 */
public class PlanTimeOrder implements Comparator<PlanTimeInfo> {
    @Override
    public int compare(PlanTimeInfo lhs, PlanTimeInfo rhs) {
        return lhs.compareTo(rhs);
    }
}
