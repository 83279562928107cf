/*
 * Tests the round trip between DictionaryEncoder and DictionaryDecoder. An encoded buffer starts
 * with a dictionary type tag and a 4-byte total length that counts the header, followed by entries
 * of key, type tag and value. The decoder rejects lengths that run past the buffer and unknown
 * type tags, and the encoder rejects value types it does not handle.
 */
package com.ralrevan.common.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.primitives.Bytes;

import org.junit.Test;

import java.util.Map;

public class DictionaryDecoderTest {

    private static byte[] encoded() {
        DictionaryEncoder encoder = new DictionaryEncoder();
        encoder.add("name", "Zoe");
        encoder.add("n", 5);
        encoder.add("raw", new byte[]{1, 2});
        encoder.add("ints", new int[]{3, -4});
        encoder.add("fs", new float[]{0.5f});
        // Adding "n" a second time leaves five keys, and the decoded value is the later 6.
        encoder.add("n", 6);
        return encoder.get();
    }

    @Test
    public void encodedValuesDecodeToTheSameMap() {
        byte[] data = encoded();
        // The 4 bytes at offset 4 hold the whole buffer's length.
        assertEquals(data.length, Converter.toInt(data, 4, 4));
        Map<String, Object> map = new DictionaryDecoder(data).getMap();
        assertEquals(5, map.size());
        assertEquals("Zoe", map.get("name"));
        assertEquals(6, map.get("n"));
        assertArrayEquals(new byte[]{1, 2}, (byte[]) map.get("raw"));
        assertArrayEquals(new int[]{3, -4}, (int[]) map.get("ints"));
        assertArrayEquals(new float[]{0.5f}, (float[]) map.get("fs"), 0f);
    }

    @Test
    public void nestedDictionaryAndScalarFloatInMillionthsDecode() {
        // A scalar float is stored as an int in millionths, so 1500000 decodes to 1.5f.
        byte[] inner = Bytes.concat(DictionaryEncoder.encode("x"), DictionaryEncoder.BYTES_TYPE_FLOAT,
                DictionaryEncoder.encode(1500000));
        byte[] body = Bytes.concat(DictionaryEncoder.encode("d"), DictionaryEncoder.BYTES_TYPE_DICT,
                DictionaryEncoder.encode(inner));
        // The 8 added to the length covers the 4-byte type tag and the 4-byte length itself.
        byte[] data = Bytes.concat(DictionaryEncoder.BYTES_TYPE_DICT, Converter.toBytes(8 + body.length), body);
        Map<?, ?> nested = (Map<?, ?>) new DictionaryDecoder(data).getMap().get("d");
        assertEquals(1.5f, nested.get("x"));
    }

    @Test
    public void lengthsBeyondTheBufferAndUnknownTypesAreRejected() {
        byte[] data = encoded();
        byte[] longer = data.clone();
        // Raising the declared total length by one makes it run past the buffer.
        longer[4]++;
        assertRejected(longer, "Invalid length in dictionary decoder.");
        // Six zero bytes are too short for any valid dictionary.
        assertRejected(new byte[6], "Invalid length in dictionary decoder.");
        byte[] badValue = data.clone();
        badValue[8 + 8 + 4] = 100; // length of "Zoe" after key "name" and the type tag
        assertRejected(badValue, "Invalid length in dictionary decoder.");
        byte[] badType = data.clone();
        // Offset 16 is the type tag of the first entry, after the 8-byte header and the 8 bytes of
        // the key "name".
        badType[8 + 8] = 9;
        assertRejected(badType, "Invalid type in dictionary encoder.");
        try {
            // A Long value is not handled by the encoder, which throws naming the value and its
            // class.
            new DictionaryEncoder().add("l", 1L);
            fail();
        } catch (RuntimeException e) {
            assertEquals("value: [1] type [class java.lang.Long] is not implemented", e.getMessage());
        }
    }

    private static void assertRejected(byte[] data, String message) {
        try {
            new DictionaryDecoder(data);
            fail();
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
