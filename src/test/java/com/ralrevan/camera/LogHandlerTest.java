/*
 * Checks that LogHandler, once installed as the static Logger's handler, forwards formatted lines
 * to Android's log as Robolectric's ShadowLog records them. Debug lines are dropped, info lines
 * land under the tag ElementFaceSDK, and error lines land under the tag LogHandlerTest, the
 * logging class's simple name.
 */
package com.ralrevan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogHandlerTest {

    @After
    public void tearDown() {
        // Logger's handler is static, so it is reset after each test to keep this handler from
        // receiving lines logged by later tests.
        Logger.setHandler(null);
    }

    @Test
    public void loggerLinesReachAndroidLogWithoutDebugLines() {
        // Clearing first makes the counts below see only this test's lines.
        ShadowLog.clear();
        Logger.setHandler(new LogHandler());
        Logger logger = LogUtils.getLogger();
        logger.debug("hidden {}", 1);
        logger.info("started {}", 2);
        logger.error("failed {}", 3);
        // A throwable passed after the message is written as its stack trace on the following
        // lines; only the prefix is checked because the frames vary.
        logger.error("broken", new IllegalStateException("boom"));

        List<ShadowLog.LogItem> info = ShadowLog.getLogsForTag("ElementFaceSDK");
        List<ShadowLog.LogItem> errors = ShadowLog.getLogsForTag("LogHandlerTest");
        assertEquals(1, info.size());
        assertEquals(Log.INFO, info.get(0).type);
        assertEquals("started 2", info.get(0).msg);
        assertEquals(2, errors.size());
        assertEquals(Log.ERROR, errors.get(0).type);
        assertEquals("failed 3", errors.get(0).msg);
        assertTrue(errors.get(1).msg.startsWith("broken\njava.lang.IllegalStateException: boom\n"));
    }
}
