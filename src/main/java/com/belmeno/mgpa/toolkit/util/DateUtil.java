/*
 * Formats the current time with a pattern string and gives the Unix time in seconds; DatePattern
 * holds the two patterns the SDK uses.
 */
package com.belmeno.mgpa.toolkit.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public enum DatePattern {
        PATTERN1("yyyyMMddHHmmss"),
        PATTERN2("yyyy-MM-dd HH:mm:ss");

        private final String format;

        DatePattern(String format) {
            this.format = format;
        }

        public String getFormat() {
            return format;
        }
    }

    public static String getCurrentTime(String pattern) {
        // A new SimpleDateFormat on every call avoids sharing that non-thread-safe class between
        // threads. The English locale keeps the output the same on every device.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    /** Seconds since the epoch. */
    public static long getCurrentTimeStamp() {
        return System.currentTimeMillis() / 1000L;
    }
}
