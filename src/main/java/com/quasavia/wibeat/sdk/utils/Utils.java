/*
 * Byte-level helpers for beacon data: a compact URL encoding where single bytes stand for common
 * prefixes and domain endings, big-endian integer and 8.8 fixed-point decoding, piecewise-linear
 * voltage-to-percent conversion and in-place array reversal.
 */
package com.quasavia.wibeat.sdk.utils;

import java.util.regex.Pattern;

public class Utils {

    private static final String[] URL_PREFIX = new String[]{
            "http://www.",
            "https://www.",
            "http://",
            "https://"
    };

    /**
     * Codes 0 to 13 by index; the forms with a slash come first so ".com/" becomes one byte
     * instead of ".com" plus "/".
     */
    private static final String[] URL_SUFIX = new String[]{
            ".com/",
            ".org/",
            ".edu/",
            ".net/",
            ".info/",
            ".biz/",
            ".gov/",
            ".com",
            ".org",
            ".edu",
            ".net",
            ".info",
            ".biz",
            ".gov"
    };

    private static final int[][] BATTERY_LEVEL = new int[][]{
            {2300, 2310, 2320, 2340, 2360, 2380, 2400, 2420, 2430, 2450, 2470, 2540, 2620, 2700, 2750, 2800, 2840, 2900, 2940, 2960, 3000},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 25, 35, 50, 60, 75, 85, 90, 100}
    };

    private Utils() {
    }

    public static String decodeBeaconURL(byte[] array) {
        if (array == null || array.length == 0) return null;
        int i = 0;
        StringBuilder stringBuilder = new StringBuilder();
        // Only the first byte can be a prefix code; otherwise decoding starts at byte 0 with no
        // prefix.
        if (array[i] >= 0 && array[i] < URL_PREFIX.length) {
            stringBuilder.append(URL_PREFIX[array[i]]);
            i++;
        }
        for (int j = i; j < array.length; j++) {
            if (array[j] >= 0 && array[j] < URL_SUFIX.length) {
                stringBuilder.append(URL_SUFIX[array[j]]);
            } else {
                stringBuilder.append((char) array[j]);
            }
        }
        return stringBuilder.toString();
    }

    public static byte[] encodeBeaconURL(String url) {
        if (url == null) return null;
        byte i = 0;
        for (i = 0; i < URL_PREFIX.length; i++) {
            // A match at the start is replaced by its array index as one character, which becomes
            // one byte below.
            url = url.replaceFirst("^" + Pattern.quote(URL_PREFIX[i]), String.format("%c", i));
        }
        for (i = 0; i < URL_SUFIX.length; i++) {
            url = url.replace(URL_SUFIX[i], String.format("%c", i));
        }
        char[] urlArray = url.toCharArray();
        byte[] resultArray = new byte[urlArray.length];
        for (int j = 0; j < urlArray.length; j++) {
            // Keeps only the low 8 bits of each char.
            resultArray[j] = (byte) urlArray[j];
        }
        return resultArray;
    }

    public static int byteToInt16(byte[] array) {
        if (array.length < 2) return 0;
        // Unsigned big-endian, so {0x01, 0x02} gives 258; shorter arrays give 0 and extra bytes
        // are ignored.
        return (array[0] << 8) & 0xFF00 | (array[1] & 0xFF);
    }

    public static int byteToInt32(byte[] array) {
        if (array.length < 4) return 0;
        // Signed: {0xFF, 0xFF, 0xFF, 0xFE} gives -2, whereas byteToUInt32 gives 4,294,967,294 for
        // the same bytes.
        return (array[0] << 24) & 0XFF000000 | (array[1] << 16) & 0X00FF0000 | (array[2] << 8) & 0X0000FF00 | (array[3]) & 0X000000FF;
    }

    public static long byteToUInt32(byte[] array) {
        long result = 0;
        if (array.length < 4) return 0;
        for (int i = 0; i < 4; i++) {
            result <<= 8;
            result |= array[i] & 0xFF;
        }
        return result;
    }

    public static long byteToLong(byte[] array) {
        long result = 0;
        if (array.length < 8) return 0;
        for (int i = 0; i < 8; i++) {
            result <<= 8;
            result |= array[i] & 0xFF;
        }
        return result;
    }

    public static float byteTo8_8Notation(byte[] array) {
        if (array.length < 2) return 0;
        // Signed integer byte plus unsigned fraction byte times 0.0039, so {20, 128} gives
        // 20.4992.
        return array[0] + (array[1] & 0xFF) * 0.0039f;
    }

    public static float convertVoltageToPercents(int val) {
        int i = 0;
        while (i < BATTERY_LEVEL[0].length && BATTERY_LEVEL[0][i] <= val) i++;
        if (i == 0) {
            return 0;
        }
        if (i == BATTERY_LEVEL[0].length) {
            return 100;
        }
        // Interpolates between neighbours: val 2600 lies between 2540 (15) and 2620 (20), giving
        // 15 + 5 / 80 * 60 = 18.75; below 2300 gives 0 and 3000 or more gives 100.
        return BATTERY_LEVEL[1][i - 1] + (BATTERY_LEVEL[1][i] - BATTERY_LEVEL[1][i - 1]) / (float) (BATTERY_LEVEL[0][i] - BATTERY_LEVEL[0][i - 1]) * (val - BATTERY_LEVEL[0][i - 1]);
    }

    /**
     * Reverses the given array in place and returns that same array.
     */
    public static byte[] reverseArray(byte[] array) {
        if (array == null) return null;
        // Swap only up to the middle so each pair is exchanged once
        for (int i = 0; i < array.length / 2; i++) {
            byte tmp = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = tmp;
        }
        return array;
    }

}
