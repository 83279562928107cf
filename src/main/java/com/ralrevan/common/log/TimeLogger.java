package com.ralrevan.common.log;

import java.util.HashMap;
import java.util.Map;

/**
 * Debug lines prefixed with the time since the previous line of the same tag.
 */
public class TimeLogger {

    private static final Map<String, Long> LAST = new HashMap<>();
    private static final Logger LOGGER = new Logger("TimeLogger");

    public static void log(String tag, String format, Object... args) {
        long now = System.currentTimeMillis();
        Long last;
        synchronized (LAST) {
            last = LAST.put(tag, now);
        }
        LOGGER.debug(tag + " +" + (last == null ? 0 : now - last) + "ms " + MessageFormatter.arrayFormat(format, args).message);
    }
}
