// Stand-in for the platform framework's timestamp helper: parses "yyyy-MM-dd HH:mm:ss" text into java.sql.Timestamp.
package com.ai.abc.util.datatype;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.ai.abc.exception.BaseException;

/**
 * Timestamp conversions.
 */
public final class TimestampUtils {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private TimestampUtils() {
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" (a bare "yyyy-MM-dd" means midnight). Returns null for null or
     * blank text; throws BaseException (unchecked) for text in any other form.
     */
    public static Timestamp dateTimeStringToTimestamp(String dateTime) {
        if (dateTime == null || dateTime.trim().isEmpty()) {
            return null;
        }
        String text = dateTime.trim();
        String pattern = text.length() > DATE_PATTERN.length() ? DATE_TIME_PATTERN : DATE_PATTERN;
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(text, position);
        if (parsed == null || position.getIndex() != text.length()) {
            throw new BaseException("10013", "时间格式错误，应为" + DATE_TIME_PATTERN + "：" + dateTime);
        }
        return new Timestamp(parsed.getTime());
    }
}
