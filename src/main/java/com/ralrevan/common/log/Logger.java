/*
 * Each logging call reads the shared static handler once into a local, so a handler that
 * setHandler swaps or clears on another thread is used whole or skipped for that call. error also
 * splits a spare Throwable argument off before formatting.
 */
package com.ralrevan.common.log;

import java.util.Arrays;

/**
 * A tagged logger with {@code {}} placeholders. Messages go to the registered {@link IHandler};
 * with none registered they are dropped. A Throwable that fills no placeholder, as the first or the
 * last argument, is handed on as the message's exception.
 */
public class Logger {

    public interface IHandler {
        void v(String tag, String msg);

        void d(String tag, String msg);

        void i(String tag, String msg);

        void w(String tag, String msg);

        void e(String tag, String msg);

        void log(String tag, String msg, Exception e);
    }

    /**
     * Shared by every Logger; volatile so a handler set on one thread is seen by loggers on
     * others.
     */
    private static volatile IHandler handler;

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public static void setHandler(IHandler logHandler) {
        handler = logHandler;
    }

    public void debug(String format, Object... args) {
        IHandler h = handler;
        if (h != null) {
            h.d(tag, MessageFormatter.arrayFormat(format, args).message);
        }
    }

    public void info(String format, Object... args) {
        IHandler h = handler;
        if (h != null) {
            h.i(tag, MessageFormatter.arrayFormat(format, args).message);
        }
    }

    public void warning(String format, Object... args) {
        IHandler h = handler;
        if (h != null) {
            h.w(tag, MessageFormatter.arrayFormat(format, args).message);
        }
    }

    public void warnBig(String format, Object... args) {
        warning(format, args);
    }

    public void error(String format, Object... args) {
        IHandler h = handler;
        if (h == null) {
            return;
        }
        Throwable thrown = null;
        // Only arguments beyond the placeholder count are spare. For example, format "a {}" with
        // args (x, ex) gives 2 > 1, so the trailing ex becomes the exception and "a x" the
        // message. The first argument is checked before the last.
        if (args != null && args.length > MessageFormatter.countPlaceholders(format)) {
            if (args[0] instanceof Throwable) {
                thrown = (Throwable) args[0];
                args = Arrays.copyOfRange(args, 1, args.length);
            } else if (args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
                args = Arrays.copyOf(args, args.length - 1);
            }
        }
        String msg = MessageFormatter.arrayFormat(format, args).message;
        if (thrown == null) {
            h.e(tag, msg);
        } else {
            // IHandler.log takes an Exception, so an Error or other non-Exception Throwable is
            // wrapped as the cause of a new Exception.
            h.log(tag, msg, thrown instanceof Exception ? (Exception) thrown : new Exception(thrown));
        }
    }
}
