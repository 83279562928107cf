/*
 * Checks ComTextUtils's string helpers on fixed inputs: formatting, blank tests, joining,
 * capitalising, camel and snake case, and random alphanumeric strings.
 */
package com.ralrevan.common.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComTextUtilsTest {

    @Test
    public void textIsFormattedJoinedAndCased() {
        assertEquals("a 1 b x", ComTextUtils.format("a {} b {}", 1, "x"));
        assertTrue(ComTextUtils.isEmptyOrWhitespace(null));
        assertTrue(ComTextUtils.isEmptyOrWhitespace(" \t "));
        assertFalse(ComTextUtils.isEmptyOrWhitespace(" x"));
        assertEquals("a,b,c", ComTextUtils.merge(",", "a", "b", "c"));
        // The first letter is upper-cased and the rest lower-cased.
        assertEquals("Hello", ComTextUtils.capitalize("hELLO"));
        // Whitespace-only input comes back empty rather than as spaces.
        assertEquals("", ComTextUtils.capitalize("  "));
        // Doubled and trailing separators produce no empty words.
        assertEquals("FooBar", ComTextUtils.camelCase("foo__bar_", "_"));
        // The result has exactly the requested length, made only of digits and capital letters.
        assertTrue(ComTextUtils.generateRandomAlphanumerics(12).matches("[0-9A-Z]{12}"));
    }

    @Test
    public void snakeCaseSplitsWordsAndCapitalRuns() {
        assertEquals("user_id", ComTextUtils.snakeCase("user id"));
        assertEquals("user_id", ComTextUtils.snakeCase("UserId"));
        // A run of capitals stays one word up to the capital that starts the next lower-case word,
        // so the split falls before "S".
        assertEquals("http_server", ComTextUtils.snakeCase("HTTPServer"));
        assertEquals("get_url", ComTextUtils.snakeCase("getURL"));
    }
}
