package com.ralrevan.common.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {

    /**
     * A logger tagged with the simple name of the class that asks for it.
     */
    public static Logger getLogger() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String name = stack.length > 1 ? stack[1].getClassName() : "Logger";
        return new Logger(name.substring(name.lastIndexOf('.') + 1));
    }

    public static String getStackTrace(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
