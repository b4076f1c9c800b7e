/*
 * Converts an ISO 8601 duration string such as "P1DT2H30M" into milliseconds by splitting it into
 * numbers and designator letters and adding value times a fixed unit length for each letter; null
 * gives 0.
 */
package com.quasavia.wibeat.sdk.utils;

import java.util.Arrays;
import java.util.List;

public class ISO8601DurationUtils {

    private static String[] DESIGNATORS = new String[]{ "P", "Y", "M", "W", "D", "T", "H", "S" };

    public static long parse(String durationString) {
        long timeMillis = 0;
        if (durationString != null) {
            // Splits after each designator and before each one except P, so "P1DT2H30M" becomes P,
            // 1, D, T, 2, H, 30, M.
            String[] splitArray = durationString.split("((?<=[PYMWDTHS])|(?=[YMWDTHS]))");
            boolean isTimeMode = false;
            List<String> designators = Arrays.asList(DESIGNATORS);
            int value = 0;
            for (String s : splitArray) {
                try {
                    value = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    switch (designators.indexOf(s)) {
                        case 0:
                            isTimeMode = false;
                            break;
                        case 1:
                            timeMillis += value * 31_540_000_000L;
                            break;
                        case 2:
                            // M means minutes after T and months before it; "P1DT2H30M" totals
                            // 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000.
                            if (isTimeMode) timeMillis += value * 60_000;
                            else timeMillis += value * 2_628_000_000L;
                            break;
                        case 3:
                            timeMillis += value * 604_800_000L;
                            break;
                        case 4:
                            timeMillis += value * 86_400_000L;
                            break;
                        case 5:
                            isTimeMode = true;
                            break;
                        case 6:
                            timeMillis += value * 3_600_000L;
                            break;
                        case 7:
                            timeMillis += value * 1_000;
                            break;
                    }
                    // Resetting makes a designator without a number add nothing; tokens that are
                    // neither, such as "1.5", fall through here and are dropped.
                    value = 0;
                }
            }
        }
        return timeMillis;
    }
}
