/*
 * Exercises PrefsManager over a preferences file named "test": plain values, JSON text read back
 * as objects, lists saved as one entry, and maps of objects keyed by string. Missing keys give
 * empty or default results rather than throwing, and map values that are not valid JSON are
 * handled differently by single reads and by whole-map reads.
 */
package com.ralrevan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrefsManagerTest {

    /**
     * Gson can build an Item through the no-argument constructor; the tests compare items only by
     * n.
     */
    static class Item {
        int n;

        Item() {
        }

        Item(int n) {
            this.n = n;
        }
    }

    private final PrefsManager prefs = new PrefsManager(RuntimeEnvironment.getApplication(), "test");

    @Test
    public void valuesJsonAndListsComeBackAsStored() {
        prefs.putValue("s", "v");
        prefs.putValue("b", true);
        prefs.putValue("l", 5L);
        prefs.putValue("f", 1.5f);
        prefs.putValue("set", new HashSet<>(Arrays.asList("p", "q")));
        prefs.putValue("json", "{\"n\":4}");
        // The list holds a duplicate item with n = 1, yet two items come back with n summing to 1
        // + 2 = 3, so equal items are stored once.
        prefs.saveList("items", Arrays.asList(new Item(1), new Item(2), new Item(1)));
        assertEquals("v", prefs.getStringValue("s"));
        assertTrue(prefs.getBooleanValue("b"));
        assertEquals(5L, prefs.getLongValue("l"));
        assertEquals(1.5f, prefs.getFloatValue("f"), 0f);
        assertEquals(new HashSet<>(Arrays.asList("p", "q")), prefs.getStringSet("set"));
        // A JSON string saved with putValue can be read back as an object with getJson.
        assertEquals(4, prefs.getJson("json", Item.class).n);
        List<Item> items = prefs.getList("items", Item.class);
        assertEquals(2, items.size());
        assertEquals(3, items.get(0).n + items.get(1).n);

        prefs.removeAll();
        assertFalse(prefs.contains("s"));
    }

    @Test
    public void missingKeysGiveTheirDefaults() {
        // A missing string reads as an empty string rather than null, and missing sets, lists and
        // maps read as empty.
        assertEquals("", prefs.getStringValue("x"));
        assertFalse(prefs.getBooleanValue("x"));
        assertEquals(7L, prefs.getLongValue("x", 7L));
        assertTrue(prefs.getStringSet("x").isEmpty());
        assertNull(prefs.getJson("x", Item.class));
        assertTrue(prefs.getList("x", Item.class).isEmpty());
        assertTrue(prefs.getMap("x").isEmpty());
        // For a missing map, the TypeToken read returns null, while the Class read returns a
        // default-built Item whose n is 0.
        assertNull(prefs.getObjectFromMap("x", "k", new TypeToken<Item>() {}));
        assertEquals(0, prefs.getObjectFromMap("x", "k", Item.class).n);
    }

    @Test
    public void mapsKeepObjectsByKeyAndReportDuplicateKeys() {
        prefs.putObjectToMap("m", "a", new Item(1));
        // Keys and values pair by position; "a" already exists, so it is reported as a duplicate
        // and keeps n = 1, and "c" has no value, which leaves two entries.
        List<String> dups = prefs.putObjectsToMap("m", Arrays.asList("a", "b", "c"),
                Arrays.asList(new Item(9), new Item(2)));
        assertEquals(Collections.singletonList("a"), dups);
        assertEquals(1, prefs.getObjectFromMap("m", "a", Item.class).n);
        assertEquals(2, prefs.getObjectFromMap("m", "b", new TypeToken<Item>() {}).n);
        assertEquals(2, prefs.getMapToList("m", Item.class).size());
        // A single put overwrites an existing key, unlike the batch put above.
        prefs.putObjectToMap("m", "a", new Item(3));
        assertEquals(3, prefs.getObjectFromMap("m", "a", Item.class).n);
        // a value that is not a number is kept too
        prefs.putObjectToMap("m", "nan", Double.NaN);
        assertTrue(Double.isNaN(prefs.getObjectFromMap("m", "nan", Double.class)));

        // The map value here is not valid JSON: the single read returns null, while converting the
        // whole map throws JsonSyntaxException.
        prefs.putValue("bad", Collections.singletonMap("k", "not json{"));
        assertNull(prefs.getObjectFromMap("bad", "k", Item.class));
        try {
            prefs.getMapToList("bad", Item.class);
            fail();
        } catch (JsonSyntaxException expected) {
        }
    }
}
