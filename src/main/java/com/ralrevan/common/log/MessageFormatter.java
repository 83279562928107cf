package com.ralrevan.common.log;

/**
 * Fills {@code {}} placeholders with arguments, in order. A placeholder with no argument left stays
 * as it is; arguments with no placeholder left are dropped.
 */
public class MessageFormatter {

    public static class FormattingTuple {
        public final String message;

        FormattingTuple(String message) {
            this.message = message;
        }
    }

    public static FormattingTuple arrayFormat(String format, Object[] args) {
        if (format == null) {
            return new FormattingTuple(null);
        }
        StringBuilder sb = new StringBuilder(format.length() + 16);
        int from = 0;
        int argIndex = 0;
        int at;
        while (args != null && argIndex < args.length && (at = format.indexOf("{}", from)) >= 0) {
            sb.append(format, from, at).append(String.valueOf(args[argIndex++]));
            from = at + 2;
        }
        sb.append(format, from, format.length());
        return new FormattingTuple(sb.toString());
    }

    static int countPlaceholders(String format) {
        int count = 0;
        for (int at = format == null ? -1 : format.indexOf("{}"); at >= 0; at = format.indexOf("{}", at + 2)) {
            count++;
        }
        return count;
    }
}
