package com.ralrevan.common.text;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The formatters are shared static SimpleDateFormat instances, which are not thread-safe, so
 * concurrent callers need outside synchronization.
 */
public class TimeTextUtils {
    /**
     * Date formatter
     */
    private static final DateFormat secFormatter = SimpleDateFormat.getDateTimeInstance();
    /**
     * getDateTimeInstance uses the default locale and time zone, so every pattern here formats and
     * parses in the device's zone.
     */
    private static final DateFormat timestampFormatter = SimpleDateFormat.getDateTimeInstance();

    static {
        ((SimpleDateFormat) secFormatter).applyPattern("yyyyMMddHHmmss");
        ((SimpleDateFormat) timestampFormatter).applyPattern("yyyy-MM-dd HH:mm:ss z");
    }

    /**
     * Format the time with the format : 'yyyyMMddHHmmss'
     *
     * @param timeInMillis
     * @return
     */
    public static String formatTimeSecs(long timeInMillis) {
        // Gives 14 digits at whole-second precision. Milliseconds are dropped.
        return secFormatter.format(new Date(timeInMillis));
    }

    /**
     * Parse the date time string based on the format : 'yyyyMMddHHmmss'
     *
     * @param timeStr
     * @return
     * @throws ParseException
     */
    public static long formatTimeSecs(String timeStr) throws ParseException {
        // Parses in the default zone, leniently by default, so out-of-range fields roll over.
        // Round-tripping with the formatter loses milliseconds.
        return secFormatter.parse(timeStr).getTime();
    }

    /**
     * Format the time with the format : 'yyyy-MM-dd HH:mm:ss z'
     *
     * @param timeInMillis
     * @return
     */
    public static String formatHumanReadableTimestamp(long timeInMillis) {
        // "z" prints the zone's short name, such as "UTC".
        return timestampFormatter.format(new Date(timeInMillis));
    }

    /**
     * Date/time format
     */
    private static final DateFormat TF_yyyyMMdd_HHmmssZ = SimpleDateFormat.getDateTimeInstance();

    static {
        ((SimpleDateFormat) TF_yyyyMMdd_HHmmssZ).applyPattern("yyyyMMdd_HHmmssZ");
    }

    /**
     * To format the time with the format : 'yyyyMMdd_HHmmssZ'
     *
     * @param timeInMillis
     * @return
     */
    public static String format_yyyyMMdd_HHmmssZ(long timeInMillis) {
        // "Z" prints a numeric offset, such as +0900.
        return TF_yyyyMMdd_HHmmssZ.format(new Date(timeInMillis));
    }

    public static long getUTC() {
        // The Calendar's zone does not change getTime(): the result is plain epoch milliseconds,
        // the same in every zone.
        final Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return rightNow.getTime().getTime();
    }
}
