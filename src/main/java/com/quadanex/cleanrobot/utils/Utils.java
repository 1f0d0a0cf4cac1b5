package com.quadanex.cleanrobot.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

public class Utils {

    /**
     * Maps a raw power value to a level from 0 to 4: the value less 100, clamped to 0..100, in
     * quarters rounded up (175 gives 3).
     */
    public static int getBatteryLevel(int powerValue) {
        int percent = Math.min(Math.max(powerValue - 100, 0), 100);
        return (int) Math.ceil(percent / 25f);
    }

    /**
     * The time of day in the user's 12/24-hour format.
     */
    public static String getFormatTime(Context context, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }
}
