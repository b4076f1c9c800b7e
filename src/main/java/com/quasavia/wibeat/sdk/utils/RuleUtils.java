/*
 * Decides whether the current moment falls inside a rule's daily time window and, when days are
 * given, on one of its scheduled weekdays, after shifting the device clock by a minute offset.
 */
package com.quasavia.wibeat.sdk.utils;

import com.quasavia.wibeat.sdk.cloud.model.CMSRule;

import java.util.Calendar;

/**
 * Useful methods for campaign rules filtering.
 */
public final class RuleUtils {

    private RuleUtils() {}

    public static boolean checkScheduleAndTimeRestriction(CMSRule.DayOfWeek[] scheduleDays,
                                                          int startTime,
                                                          int endTime,
                                                          int UTCOffsetDiff) {
        boolean result = true;
        Calendar currentTime = Calendar.getInstance();
        // Shift current time back by the UTC offset difference (device minus server) in minutes
        currentTime.add(Calendar.MINUTE, -UTCOffsetDiff);
        // Check time restriction
        Calendar startOfDay = (Calendar)currentTime.clone();
        startOfDay.set(Calendar.MILLISECOND, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        // Milliseconds since midnight of the shifted time, so 09:30 gives 34,200,000; startTime
        // and endTime are in the same unit and both ends are inclusive, so a window with startTime
        // above endTime never passes.
        long millisecondSinceStartOfDay = currentTime.getTimeInMillis() - startOfDay.getTimeInMillis();
        if (millisecondSinceStartOfDay < startTime || millisecondSinceStartOfDay > endTime) {
            result = false;
        } else {
            // Check day of week restriction
            if (scheduleDays != null) {
                // Calendar numbers days from SUNDAY = 1 to SATURDAY = 7, and the match is by that
                // number.
                int currentDay = currentTime.get(Calendar.DAY_OF_WEEK);
                for (CMSRule.DayOfWeek dayOfWeek : scheduleDays) {
                    if (currentDay == dayOfWeek.getNumberOfDay()) {
                        return result;
                    }
                }
                result = false;
            }
        }
        return result;
    }
}
