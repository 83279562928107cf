/*
 * Checks Converter's byte conversions. Ints and floats default to little-endian, and offsets and
 * lengths are counted in bytes. Strings are cut by offset and length, int byte order can be
 * swapped in place, and a flat float array can be split into rows and flattened back.
 */
package com.ralrevan.common.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.common.primitives.Bytes;

import org.junit.Test;

import java.nio.ByteOrder;

public class ConverterTest {

    @Test
    public void numbersAndRowsRoundTripThroughLittleEndianBytes() {
        assertArrayEquals(new byte[]{1, 0, 0, 0}, Converter.toBytes(1));
        assertArrayEquals(new byte[]{0, 0, 0, 1}, Converter.toBytes(1, ByteOrder.BIG_ENDIAN));
        assertEquals(1, Converter.toInt(new byte[]{0, 0, 0, 1}, ByteOrder.BIG_ENDIAN));

        byte[] ints = Converter.toBytes(new int[]{7, -2});
        assertEquals(7, Converter.toInt(ints));
        // Offset 4 and length 4 select the second int, -2.
        assertEquals(-2, Converter.toInt(ints, 4, 4));
        assertArrayEquals(new int[]{7, -2}, Converter.toInts(ints));
        // Two padding bytes come first, so offset 2 and length 8 cover both ints.
        assertArrayEquals(new int[]{7, -2}, Converter.toInts(Bytes.concat(new byte[2], ints), 2, 8));

        float[] floats = {1.5f, -0.25f};
        byte[] fb = Converter.toBytes(floats);
        assertArrayEquals(floats, Converter.toFloats(fb), 0f);
        // Three padding bytes plus the first 4-byte float give offset 7, leaving only -0.25.
        assertArrayEquals(new float[]{-0.25f}, Converter.toFloats(Bytes.concat(new byte[3], fb), 7, 4), 0f);

        assertEquals("hi", Converter.toString("xhi".getBytes(), 1, 2));
        assertArrayEquals(new byte[]{2, 3}, Converter.toBytes(new byte[]{1, 2, 3}, 1, 2));
        byte[] swapped = {1, 2, 3, 4};
        Converter.swapIntBytesEndian(swapped);
        assertArrayEquals(new byte[]{4, 3, 2, 1}, swapped);

        // Six values with 2 rows of 3 put {4, 5, 6} in row 1.
        float[][] rows = Converter.convert2d(new float[]{1, 2, 3, 4, 5, 6}, 2, 3);
        assertArrayEquals(new float[]{4, 5, 6}, rows[1], 0f);
        assertArrayEquals(new float[]{1, 2, 3, 4, 5, 6}, Converter.convert1d(rows), 0f);
    }
}
