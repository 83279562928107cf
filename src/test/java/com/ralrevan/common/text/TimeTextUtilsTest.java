/*
 * Checks TimeTextUtils's timestamp formats against regular-expression patterns and round trips in
 * the default time zone. It also checks the current-time reading and that text which is not a time
 * is rejected.
 */
package com.ralrevan.common.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeTextUtilsTest {

    @Test
    public void timesFormatInTheirPatternsAndOnlyTimesParseBack() throws ParseException {
        // The 123 ms part shows that the seconds-precision formats drop milliseconds on the way
        // back.
        long t = 1_700_000_000_123L;
        String secs = TimeTextUtils.formatTimeSecs(t);
        assertTrue(secs.matches("\\d{14}"));
        // Parsing the 14-digit form gives milliseconds cut to whole seconds: 1_700_000_000_123
        // comes back as 1_700_000_000_000.
        assertEquals(1_700_000_000_000L, TimeTextUtils.formatTimeSecs(secs));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date(t)),
                TimeTextUtils.formatHumanReadableTimestamp(t));
        String zoned = TimeTextUtils.format_yyyyMMdd_HHmmssZ(t);
        assertTrue(zoned.matches("\\d{8}_\\d{6}[+-]\\d{4}"));
        // The numeric zone offset lets the string parse back to the same instant in whatever the
        // default zone is.
        assertEquals(1_700_000_000_000L, new SimpleDateFormat("yyyyMMdd_HHmmssZ").parse(zoned).getTime());

        long before = System.currentTimeMillis();
        long utc = TimeTextUtils.getUTC();
        // getUTC is bracketed by two clock reads, so it returns the current epoch milliseconds.
        assertTrue(utc >= before && utc <= System.currentTimeMillis());
        try {
            // Text that does not fit the pattern raises ParseException, and reaching fail() would
            // end the test as failed.
            TimeTextUtils.formatTimeSecs("not a time");
            fail();
        } catch (ParseException expected) {
        }
    }
}
