/*
 * Builds the dictionary byte layout that DictionaryDecoder reads: a DICT type tag, a 4-byte total
 * length, then one entry per add call. Each entry is a length-prefixed key, a 4-byte type tag and
 * a value encoded by the matching encode overload. get fills in the length and returns the bytes,
 * and all ints are little-endian through Converter.
 */
package com.ralrevan.common.bytes;

import com.google.common.primitives.Bytes;

public class DictionaryEncoder {
    static int TAG_TYPE_STRING = 0x0000_0001;
    static int TAG_TYPE_LIST = 0x0000_0002;
    public static int TAG_TYPE_DICT = 0x0000_0003;
    static int TAG_TYPE_INT = 0x0100_0004;
    static int TAG_TYPE_V_INT = 0x0200_0004;
    static int TAG_TYPE_INT16 = 0x0100_0005;
    static int TAG_TYPE_V_INT16 = 0x0200_0005;
    static int TAG_TYPE_INT8 = 0x0100_0006;
    static int TAG_TYPE_V_INT8 = 0x0200_0006;
    static int TAG_TYPE_FLOAT = 0x0100_0007;
    static int TAG_TYPE_V_FLOAT = 0x0200_0007;
    static int TAG_TYPE_FLOAT16 = 0x0100_0008;
    static int TAG_TYPE_V_FLOAT16 = 0x0200_0008;

    /**
     * The decoder compares tags in these 4-byte little-endian forms.
     */
    static byte[] BYTES_TYPE_STRING = Converter.toBytes(TAG_TYPE_STRING);
    static byte[] BYTES_TYPE_LIST = Converter.toBytes(TAG_TYPE_LIST);
    static byte[] BYTES_TYPE_DICT = Converter.toBytes(TAG_TYPE_DICT);
    static byte[] BYTES_TYPE_INT = Converter.toBytes(TAG_TYPE_INT);
    static byte[] BYTES_TYPE_V_INT = Converter.toBytes(TAG_TYPE_V_INT);
    static byte[] BYTES_TYPE_INT16 = Converter.toBytes(TAG_TYPE_INT16);
    static byte[] BYTES_TYPE_V_INT16 = Converter.toBytes(TAG_TYPE_V_INT16);
    static byte[] BYTES_TYPE_INT8 = Converter.toBytes(TAG_TYPE_INT8);
    static byte[] BYTES_TYPE_V_INT8 = Converter.toBytes(TAG_TYPE_V_INT8);
    static byte[] BYTES_TYPE_FLOAT = Converter.toBytes(TAG_TYPE_FLOAT);
    static byte[] BYTES_TYPE_V_FLOAT = Converter.toBytes(TAG_TYPE_V_FLOAT);
    static byte[] BYTES_TYPE_FLOAT16 = Converter.toBytes(TAG_TYPE_FLOAT16);
    static byte[] BYTES_TYPE_V_FLOAT16 = Converter.toBytes(TAG_TYPE_V_FLOAT16);

    static String KEY_DIM = "dim";
    static String KEY_DATA = "data";

    /**
     * Starts as the DICT tag plus four zero bytes reserved for the total length.
     */
    private byte[] data = Bytes.concat(BYTES_TYPE_DICT, new byte[4]);

    /**
     * set LEN
     */
    private void update(byte[] k, byte[] v) {
        // Overwrites data right after k's bytes, which is the length slot following the 4-byte
        // tag.
        System.arraycopy(v, 0, data, k.length, v.length);
    }

    public byte[] get() {
        // The length counts the whole array including the 8 header bytes, e.g. one add("a", 5)
        // gives 8 + 5 + 4 + 4 = 21.
        update(BYTES_TYPE_DICT, Converter.toBytes(data.length));

        // Returns the internal array itself; a later add builds a new array, and the next get
        // writes the new length.
        return data;
    }

    public void add(String k, Object v) {
        byte[] type;
        byte[] typedValue;
        byte[] key = encode(k);

        // Only String, Integer, byte[], int[] and float[] values are supported; other types such
        // as Long or Float throw.
        if (v instanceof String) {
            type = BYTES_TYPE_STRING;
            typedValue = encode((String) v);
        } else if (v instanceof Integer) {
            type = BYTES_TYPE_INT;
            typedValue = encode((int) v);
        } else if (v instanceof byte[]) {
            type = BYTES_TYPE_LIST;
            typedValue = encode((byte[]) v);
        } else if (v instanceof int[]) {
            type = BYTES_TYPE_V_INT;
            typedValue = encode((int[]) v);
        } else if (v instanceof float[]) {
            type = BYTES_TYPE_V_FLOAT;
            typedValue = encode((float[]) v);
        } else {
            throw new RuntimeException(
                    String.format("value: [%s] type [%s] is not implemented", v, v.getClass()));
        }

        // Adding a key twice writes both entries, and the decoder's map keeps the later one.
        data = Bytes.concat(data, key, type, typedValue);
    }

    static byte[] encode(String str) {
        // Uses the platform default charset, the same one Converter.toString decodes with.
        byte[] s = str.getBytes();

        //length, then bytes
        byte[] v = Bytes.concat(encode(s.length), s);

        return v;
    }

    static byte[] encode(int dat) {
        return Converter.toBytes(dat);
    }

    static byte[] encode(byte[] dat) {
        //length, then bytes
        byte[] v = Bytes.concat(encode(dat.length), dat);

        return v;
    }

    static byte[] encode(int[] dat) {
        int n = dat.length;
        // The prefix is a byte count, e.g. {7, 8} writes 8 followed by eight value bytes.
        byte[] d = Converter.toBytes(dat);

        //length in bytes, then values
        byte[] v = Bytes.concat(encode(n * 4), d);

        return v;
    }

    static byte[] encode(float[] dat) {
        int n = dat.length;
        byte[] d = Converter.toBytes(dat);

        //length in bytes, then values
        byte[] v = Bytes.concat(encode(n * 4), d);

        return v;
    }

}
