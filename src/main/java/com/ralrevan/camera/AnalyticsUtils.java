/*
 * Collects analytics in two ways: log-level entries for a session, and named stats events that go
 * to a pluggable handler. Each log call builds a string map and appends it to one static list
 * shared by all callers. endLog turns the whole list into a JSON array, writes it to a
 * millisecond-named file in the LGS directory, then empties the list. So entries gather across
 * calls until the next endLog. Stats events skip the list and go straight to whichever
 * StatsHandler was last set, or are dropped when none is set.
 */
package com.ralrevan.camera;

import com.ralrevan.common.base.GsonBase;
import com.ralrevan.common.io.FileUtils;
import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.ralrevan.common.text.ComTextUtils;
import com.ralrevan.common.text.TimeTextUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AnalyticsUtils {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * This list is static and is never synchronized here. It gathers log entries until endLog
     * writes it out and clears it.
     */
    private static List<Map<String, String>> lgsEvents = new ArrayList<>();
    static final String LGS_LV_FATAL = "LGS_LV_FATAL";
    static final String LGS_LV_ERROR = "LGS_LV_ERROR";
    static final String LGS_LV_WARN = "LGS_LV_WARN";
    static final String LGS_LV_INFO = "LGS_LV_INFO";
    static final String LGS_LV_DEBUG = "LGS_LV_DEBUG";
    static final String LGS_LV_TRACE = "LGS_LV_TRACE";

    /**
     * @param level   LGS_LV_FATAL | LGS_LV_ERROR | LGS_LV_WARN | LGS_LV_INFO | LGS_LV_DEBUG | LGS_LV_TRACE
     * @param event   event name, e.g. VERIFY
     * @param payload message or code describing the event
     * @return the recorded log entry, with a random sessionId
     */
    static Map<String, String> log(String level, String event, String payload) {
        // Each call makes a new 8-character random sessionId, so entries logged through this
        // overload never share a session.
        return log(level, event, payload, ComTextUtils.generateRandomAlphanumerics(8));
    }

    /**
     * Returns the same map object that was added to lgsEvents. Keys a caller puts into it before
     * endLog therefore appear in the written output.
     */
    static Map<String, String> log(String level, String event, String payload, String sessionId) {
        Map<String, String> props = new HashMap<>();
        props.put("event", event);
        props.put("payload", payload);
        props.put("level", level);
        props.put("sessionId", sessionId);
        // The timestamp is stored as decimal text, like every other value in the map.
        props.put("timestamp", Long.toString(TimeTextUtils.getUTC()));
        // without a licence (MAIN_EAK null) the entry has no company code
        props.put("companyCode", CameraInternal.MAIN_EAK == null ? null : CameraInternal.MAIN_EAK.getString("companyCode"));
        lgsEvents.add(props);
        return props;
    }

    // flush lgs events and cleanup
    static void endLog() {
        // The name is the current epoch milliseconds plus the TXT extension, so two flushes in the
        // same millisecond get the same name.
        String fileName = System.currentTimeMillis() + FileExt.TXT.ext;
        File dstFile = FileUtils.getFile(DiskUtils.Dir.LGS.getDir(), fileName);
        // write to filename
        if (!dstFile.exists()) {
            LOGGER.error("LGS file error");
        } else {
            IOUtils.write(new Gson().toJson(lgsEvents).getBytes(), dstFile);
        }
        // The list is cleared whether or not the write happened, so entries from a failed flush
        // are lost.
        lgsEvents.clear();
    }

    abstract static class StatsHandler {
        abstract void record(StatsEvent evt);
    }

    /**
     * The handler is a single static reference. Each call to setStatsHandler replaces it, and
     * passing null turns stats off.
     */
    private static StatsHandler sStatsHandler;

    /**
     * A named event with two maps, one for text and one for numbers, kept apart so each value
     * keeps its type.
     */
    static class StatsEvent extends GsonBase {
        final String name;
        final Map<String, String> text = new HashMap<>();
        final Map<String, Number> number = new HashMap<>();

        StatsEvent(String name) {
            this.name = name;
        }

        void track(String key, String value) {
            // Both the key and the text value are snake-cased. Tracking a key a second time
            // overwrites the earlier value.
            text.put(ComTextUtils.snakeCase(key), ComTextUtils.snakeCase(value));
        }

        void track(String key, Number value) {
            // Only the key is snake-cased; the number is stored as given.
            number.put(ComTextUtils.snakeCase(key), value);
        }
    }

    static void setStatsHandler(StatsHandler handler) {
        sStatsHandler = handler;
    }

    static void log(StatsEvent evt) {
        // With no handler set, the event is dropped after a warning, and none of its contents are
        // logged.
        if (sStatsHandler == null) {
            LOGGER.warnBig("analytics disabled, isDEBUG: {}", false);
            return;
        }
        LOGGER.debug("event: {}", evt.name);
        if (!evt.text.isEmpty()) LOGGER.debug("text: {}", evt.text);
        if (!evt.number.isEmpty()) LOGGER.debug("number: {}", evt.number);
        if (sStatsHandler != null) {
            sStatsHandler.record(evt);
        }
    }
}
