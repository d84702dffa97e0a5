package com.ralsalia.gallery3d.util;

import java.util.Calendar;

/**
 * Calendar-day comparisons in the device's time zone.
 */
public class TimeUtils {

    /** Whether the time (milliseconds since the epoch) falls on today's date. */
    public static boolean isSameDay(long timeMillis) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }
}
