package com.ralrevan.common.text;

import androidx.annotation.NonNull;

import com.ralrevan.common.log.MessageFormatter;

import java.util.Random;

/*
 * TextUtils
 */
public class ComTextUtils {
    /**
     * Format the string
     *
     * @param format
     * @return
     */
    public static String format(String format, Object ... args) {
        // Only the formatted message is returned.
        return MessageFormatter.arrayFormat(format, args).message;
    }

    /**
     * Check if the string is empty custom only
     *
     * @param s
     * @return
     */
    public static boolean isEmptyOrWhitespace(String s) {
        // Null counts as empty, and trim() removes leading and trailing chars up to U+0020, so "
        // \t " is empty too.
        return null == s || s.trim().isEmpty();
    }

    /**
     * Join the strings with the given delimiter
     *
     * @param src
     * @param delim
     * @return
     */
    public static String merge(@NonNull final String delim, @NonNull String ... src) {
        // src needs at least one element: with none, src[0] throws ArrayIndexOutOfBoundsException.
        // merge(",", "a", "b", "c") gives "a,b,c".
        StringBuilder sb = new StringBuilder(src[0]);
        for (int i = 1; i < src.length; i++) {
            sb.append(delim).append(src[i]);
        }

        return sb.toString();
    }

    /**
     * Let string to capitalize only first
     *
     * @param src
     * @return
     */
    public static String capitalize(String src) {
        // Whitespace-only input gives "", not the original spaces.
        if (isEmptyOrWhitespace(src)) {
            return "";
        }

        char first = src.charAt(0);
        // The rest is lowercased, so "hELLO" becomes "Hello". A one-char input gives just its
        // upper-case form.
        return Character.toUpperCase(first) + src.substring(1).toLowerCase();
    }

    /**
     * Replace the string letters by CamelCase
     *
     * @param s
     * @param delim
     * @return
     */
    public static String camelCase(String s, String delim) {
        // delim is a regular expression, so "." or "|" must be escaped. Trailing empty parts are
        // dropped, and empty inner parts add nothing. camelCase("foo_bar", "_") gives "FooBar".
        String [] parts = s.split(delim);
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(ComTextUtils.capitalize(part));
        }

        return sb.toString();
    }

    /**
     * Character string to SnakeCase
     *
     * @param str
     * @return
     */
    public static String snakeCase(String str) {
        // Remove the whitespace.
        if (str.contains(" ")) {
            // Words are first joined as capitalized runs, e.g. "user id" -> "UserId" -> "user_id".
            str = camelCase(str, " ");
        }

        // isFirst is true only for index 0, so a leading capital never gets an underscore.
        boolean isFirst = true;
        boolean prevUpper = false;
        StringBuilder sbd = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isUpperCase(c)) {
                if (isFirst) {
                    sbd.append(c);
                } else if (prevUpper) {
                    // Inside a run of capitals, only the one followed by a lower-case char starts
                    // a new word: "HTTPServer" -> "http_server".
                    if ((i + 1) < str.length()) {
                        if (Character.isUpperCase(str.charAt(i + 1))) {
                            sbd.append(c);
                        } else {
                            sbd.append('_').append(c);
                        }
                    } else {
                        // A final capital stays in its run: "getURL" -> "get_url".
                        sbd.append(c);
                    }
                } else {
                    sbd.append('_').append(c);
                }
                prevUpper = true;
            } else {
                sbd.append(c);
                prevUpper = false;
            }

            isFirst = false;
        }

        return sbd.toString().toLowerCase();
    }

    /**
     * Generate a alphanumerics as many as count
     *
     * @param characterCount
     * @return
     */
    public static String generateRandomAlphanumerics(int characterCount) {
        // 36 symbols, each drawn uniformly. A count of 0 gives "", and a negative count makes the
        // StringBuilder constructor throw.
        final String A_S = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random rng = new Random();
        StringBuilder sbd = new StringBuilder(characterCount);
        for (int i = 0; i < characterCount; i++) {
            sbd.append(A_S.charAt(rng.nextInt(A_S.length())));
        }

        return sbd.toString();
    }
}
