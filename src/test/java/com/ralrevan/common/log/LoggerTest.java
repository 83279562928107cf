/*
 * Checks how Logger fills "{}" placeholders and passes each message to a static, pluggable
 * handler. A recording handler writes each call as a level letter, tag and message, and keeps the
 * exception last handed to log. The tag comes out as the calling class's simple name. The handler
 * is shared static state, so it is cleared after each test.
 */
package com.ralrevan.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LoggerTest {

    private final List<String> lines = new ArrayList<>();
    private Exception logged;

    /**
     * Each level writes a one-letter prefix, and "x" marks the exception path.
     */
    private final Logger.IHandler handler = new Logger.IHandler() {
        public void v(String tag, String msg) { lines.add("v " + tag + " " + msg); }
        public void d(String tag, String msg) { lines.add("d " + tag + " " + msg); }
        public void i(String tag, String msg) { lines.add("i " + tag + " " + msg); }
        public void w(String tag, String msg) { lines.add("w " + tag + " " + msg); }
        public void e(String tag, String msg) { lines.add("e " + tag + " " + msg); }
        public void log(String tag, String msg, Exception e) { lines.add("x " + tag + " " + msg); logged = e; }
    };

    @After
    public void tearDown() {
        // Without this reset, a handler set in one test would keep recording in the next,
        // including the test that expects no output.
        Logger.setHandler(null);
    }

    @Test
    public void placeholdersAreFilledInOrderAndHandedToTheHandler() {
        Logger.setHandler(handler);
        Logger logger = LogUtils.getLogger();
        logger.debug("a {} b {}", 1, "two");
        // Arguments left over after the placeholders run out are dropped.
        logger.info("on_create", "extra");
        // Two values for three placeholders: the unmatched third "{}" stays literal, giving "x 2
        // {}".
        logger.warnBig("{} {} {}", new Object[]{"x", 2});
        // Only the exact pair "{}" is replaced, so "(initial {}}" becomes "(initial 3}".
        logger.error("(initial {}}", 3);
        assertEquals("d LoggerTest a 1 b two", lines.get(0));
        assertEquals("i LoggerTest on_create", lines.get(1));
        assertEquals("w LoggerTest x 2 {}", lines.get(2));
        assertEquals("e LoggerTest (initial 3}", lines.get(3));
    }

    @Test
    public void aThrowableWithoutPlaceholderGoesToTheHandlerAsTheException() {
        Logger.setHandler(handler);
        Logger logger = LogUtils.getLogger();
        Exception first = new IllegalStateException("first");
        // The exception argument fills no placeholder. It sends the call to log, and the following
        // "message" fills the "{}".
        logger.error("exists#onError {}", first, "message");
        Exception last = new RuntimeException("last");
        logger.error("failed", last);
        assertEquals("x LoggerTest exists#onError message", lines.get(0));
        assertEquals("x LoggerTest failed", lines.get(1));
        // logged holds only the latest exception, so it is last, not first.
        assertSame(last, logged);
        logger.error("value {}", 5);
        assertEquals("e LoggerTest value 5", lines.get(2));
    }

    @Test
    public void withoutHandlerNothingIsLogged() {
        // With no handler set, the call neither throws nor records anything.
        LogUtils.getLogger().error("dropped {}", 1);
        assertEquals(0, lines.size());
    }
}
