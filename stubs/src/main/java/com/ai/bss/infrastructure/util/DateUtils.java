// Stand-in for the platform's date helpers: compact timestamp for file names and "yyyy-MM-dd HH:mm:ss" formatting.
package com.ai.bss.infrastructure.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting.
 */
public final class DateUtils {

    private static final String FULL_DATE_PATTERN = "yyyyMMddHHmmss";

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    /** Current time as "yyyyMMddHHmmss", e.g. for file names. */
    public static String getCurFullDateString() {
        return new SimpleDateFormat(FULL_DATE_PATTERN).format(new Date());
    }

    /** "yyyy-MM-dd HH:mm:ss"; null gives null. Accepts any Date, including java.sql.Timestamp. */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
    }
}
