/*
 * Tests YamlBase.append, which writes an object's fields under a key as an indented block with
 * each value in quotes. Lists of primitives are written inline, and nested objects, maps and list
 * items are written one level deeper. Unannotated fields come first in declaration order, then
 * @Order fields in ascending order, and exclusion annotations drop fields. A FlatField is lifted
 * above the key, and only on the object passed in.
 */
package com.ralrevan.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ralrevan.common.annotation.ExcludeNull;
import com.ralrevan.common.annotation.ExcludeNumber;
import com.ralrevan.common.annotation.ExcludeString;
import com.ralrevan.common.annotation.FlatField;
import com.ralrevan.common.annotation.Order;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class YamlBaseTest {

    static class Inner {
        int a = 1;
    }

    /**
     * Per the expected output, gone, skipped and zero are dropped, flat is written as top before
     * the key, and second and last come after the unannotated fields.
     */
    static class Doc {
        @Order(2) String last = "z";
        @Order(1) String second = "y";
        String first = "x";
        @ExcludeNull String gone = null;
        @ExcludeString("skip") String skipped = "skip";
        @ExcludeNumber(0) Double zero = 0d;
        @FlatField(targetFieldName = "top") String flat = "f";
        List<Integer> nums = Arrays.asList(1, 2);
        List<Inner> items = Arrays.asList(new Inner());
        Map<String, Object> map = new TreeMap<>();
        Inner inner = new Inner();
        String none = null;
    }

    static class Nested {
        Doc doc = new Doc();
    }

    @Test
    public void appendWritesOrderedFieldsWithExclusionsAndFlatFieldsOnTop() {
        Doc doc = new Doc();
        doc.map.put("b", 2);
        doc.map.put("a", "1");
        StringBuilder sb = new StringBuilder();
        YamlBase.append(sb, "doc", doc);
        // A null field is written as the quoted text "null", numbers are quoted too, and the
        // TreeMap keeps the map keys sorted.
        assertEquals("\ntop: \"f\"\n"
                + "\ndoc:"
                + "\n    first: \"x\""
                + "\n    nums: \"[1, 2]\""
                + "\n    items:"
                + "\n      -"
                + "\n          a: \"1\""
                + "\n    map:"
                + "\n        a: \"1\""
                + "\n        b: \"2\""
                + "\n    inner:"
                + "\n        a: \"1\""
                + "\n    none: \"null\""
                + "\n    second: \"y\""
                + "\n    last: \"z\""
                + "\n", sb.toString());
    }

    static class Values {
        int[] ints = {1, 2};
        Map<Integer, String> byNumber = new TreeMap<>(Collections.singletonMap(7, "seven"));
        /**
         * The text holds a quote, a backslash and a newline, each of which comes out escaped
         * inside the quotes.
         */
        String text = "say \"hi\\\"\nbye";
    }

    @Test
    public void primitiveArraysKeysOfAnyTypeAndQuotesAreWritten() {
        StringBuilder sb = new StringBuilder();
        YamlBase.append(sb, "v", new Values());
        assertEquals("\nv:"
                + "\n    ints: \"[1, 2]\""
                + "\n    byNumber:"
                + "\n        7: \"seven\""
                + "\n    text: \"say \\\"hi\\\\\\\"\\nbye\""
                + "\n", sb.toString());
    }

    @Test
    public void flatFieldBelowTheTopLevelIsRefused() {
        try {
            // Nested holds a Doc, so its FlatField sits one level down and append throws.
            YamlBase.append(new StringBuilder(), "n", new Nested());
            fail();
        } catch (RuntimeException e) {
            assertEquals("Field annotated with FlatField type can only occure in top level", e.getMessage());
        }
    }
}
