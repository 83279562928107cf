/*
 * Tests GsonBase's JSON handling. toJson drops fields marked by the exclusion annotations, checked
 * in a fixed order, while toExpJson keeps omitted fields. The tests also check reading back
 * through fromJson, toMap and fromMap, update's copying of non-null fields between beans of one
 * class, and MapUnWrapper's typed reads with defaults.
 */
package com.ralrevan.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralrevan.common.annotation.ExcludeEmpty;
import com.ralrevan.common.annotation.ExcludeNull;
import com.ralrevan.common.annotation.ExcludeNumber;
import com.ralrevan.common.annotation.ExcludeString;
import com.ralrevan.common.annotation.Omit;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class GsonBaseTest {

    /**
     * Each annotated field starts at its excluded value, so a fresh Bean serialises to only name
     * and count.
     */
    static class Bean extends GsonBase {
        String name = "ann";
        @Omit String secret = "s";
        @ExcludeEmpty String note = "";
        @ExcludeEmpty List<String> tags = new ArrayList<>();
        @ExcludeString("none") String mode = "none";
        @ExcludeNumber(0) Double score = 0d;
        int count = 3;
    }

    /**
     * Each field holds two annotations; only emptyFirst survives, since its "x" is not empty even
     * though it equals the excluded string.
     */
    static class Ranked extends GsonBase {
        @Omit @ExcludeString("x") String omitted = "y";
        @ExcludeEmpty @ExcludeString("x") String emptyFirst = "x";
        @ExcludeNull @ExcludeString("x") String nullThenString = "x";
    }

    /**
     * Omit works on a primitive field too, and an empty note is dropped, leaving only name.
     */
    static class Pin extends GsonBase {
        @Omit int pin = 1234;
        @ExcludeEmpty String note = "";
        String name = "ann";
    }

    /**
     * An ExcludeString on an int field makes toJson write every field, including the omitted one.
     */
    static class Misused extends GsonBase {
        @Omit String secret = "s";
        @ExcludeString("x") int n = 1;
    }

    @Test
    public void toJsonDropsExcludedFieldsAndReadsBack() {
        Bean bean = new Bean();
        assertEquals("{\"name\":\"ann\",\"count\":3}", bean.toJson());
        assertEquals("s", bean.secret);
        // toExpJson keeps the omitted secret that toJson left out.
        assertTrue(bean.toExpJson().contains("\"secret\":\"s\""));

        bean.tags.add("a");
        bean.mode = "fast";
        bean.score = 0.5;
        String json = bean.toJson();
        assertEquals("{\"name\":\"ann\",\"tags\":[\"a\"],\"mode\":\"fast\",\"score\":0.5,\"count\":3}", json);
        Bean back = GsonBase.fromJson(json, Bean.class);
        assertEquals(0.5, back.score, 0);
        // toMap yields numbers as Double, 3.0 for count; fromMap converts them back into the
        // bean's int field.
        assertEquals(3.0, GsonBase.toMap(json).get("count"));
        assertEquals(3, GsonBase.fromMap(GsonBase.toMap(json), Bean.class).count);
    }

    @Test
    public void omitComesFirstThenEmptyThenNullThenStringAndAMisuseFallsBackToAllFields() {
        assertEquals("{\"emptyFirst\":\"x\"}", new Ranked().toJson());
        assertEquals("{\"name\":\"ann\"}", new Pin().toJson());
        assertEquals("{\"secret\":\"s\",\"n\":1}", new Misused().toJson());
    }

    @Test
    public void updateCopiesNonNullFieldsOfTheSameClassOnly() {
        Bean target = new Bean();
        Bean source = new Bean();
        // A null in the source is skipped, so the target keeps "ann" while mode is copied.
        source.name = null;
        source.mode = "slow";
        target.update(source);
        assertEquals("ann", target.name);
        assertEquals("slow", target.mode);
        try {
            target.update(new Ranked());
            fail();
        } catch (RuntimeException e) {
            assertEquals("Update with a bean which is from a different class", e.getMessage());
        }
    }

    @Test
    public void mapUnWrapperReadsTypedValuesWithDefaults() {
        GsonBase.MapUnWrapper m = new GsonBase.MapUnWrapper(
                GsonBase.toList("[{\"s\":\"v\",\"n\":3.9,\"b\":true,\"t\":\"true\",\"l\":[1]}]").get(0));
        assertEquals("v", m.getString("s"));
        // A missing key reads as the string "NULL", getInt truncates 3.9 to 3, a non-number gives
        // the default, and the string "true" is not read as a boolean.
        assertEquals("NULL", m.getString("x"));
        assertEquals(3, (int) m.getInt("n", -1));
        assertEquals(-1, (int) m.getInt("s", -1));
        assertTrue(m.getBoolean("b", false));
        assertFalse(m.getBoolean("t", false));
        assertEquals(1, m.getList("l").size());
        assertTrue(m.getList("x").isEmpty());
        assertFalse(m.containsKey("x"));
        try {
            new GsonBase.MapUnWrapper("text");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Not a map", e.getMessage());
        }
    }
}
