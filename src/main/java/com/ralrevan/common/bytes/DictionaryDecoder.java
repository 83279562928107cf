/*
 * Parses the byte layout written by DictionaryEncoder back into a map from key to value. The
 * buffer starts with a 4-byte type tag and a 4-byte total length, followed by entries made of a
 * length-prefixed key, a 4-byte type tag and a typed value. readKeyValuePairs advances mIndex over
 * the entries until it reaches mLen, and a nested dictionary is parsed by a second decoder over a
 * range of the same buffer. All numbers are little-endian ints read through Converter.
 */
package com.ralrevan.common.bytes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DictionaryDecoder {
    private final byte[] mBuffer;
    private final Map<String, Object> mMap = new HashMap<>();
    private int mIndex;
    private int mLen;
    /**
     * Every type tag has the same width of four bytes.
     */
    private static int LENGTH_OF_TYPE = DictionaryEncoder.BYTES_TYPE_STRING.length;

    public DictionaryDecoder(byte[] buffer) {
        mBuffer = buffer;

        // Skips the leading type tag so the length right after it is read next.
        mIndex = 4;
        // mLen starts as the buffer size so that checkLength admits the header read; it is then
        // replaced by the stored length, which counts the whole dictionary including its 8 header
        // bytes.
        mLen = buffer.length;
        mLen = readLen();
        if (mLen < 0 || mLen > buffer.length) {
            throw new RuntimeException("Invalid length in dictionary decoder.");
        }

        readKeyValuePairs();
    }

    /**
     * Here len is an end index, not a count; readMap passes start plus size.
     */
    DictionaryDecoder(byte[] buffer, int index, int len) {
        mBuffer = buffer;

        if (index < 0 || len < index || len > buffer.length) {
            throw new RuntimeException("Invalid length in dictionary decoder.");
        }
        mIndex = index;
        mLen = len;

        readKeyValuePairs();
    }

    public Map<String, Object> getMap() {
        return mMap;
    }

    void readKeyValuePairs() {
        while (mIndex < mLen) {
            String key = readKey();
            if (key == null) continue;

            checkLength(LENGTH_OF_TYPE);
            byte[] type = Arrays.copyOfRange(mBuffer, mIndex, mIndex + LENGTH_OF_TYPE);
            mIndex += LENGTH_OF_TYPE;
            if (Arrays.equals(type, DictionaryEncoder.BYTES_TYPE_STRING)) {
                mMap.put(key, readString());
            } else if (Arrays.equals(type, DictionaryEncoder.BYTES_TYPE_INT) ||
                    Arrays.equals(type, DictionaryEncoder.BYTES_TYPE_INT8) ||
                    Arrays.equals(type, DictionaryEncoder.BYTES_TYPE_INT16)) {
                // Every scalar integer tag reads a full 4-byte int.
                mMap.put(key, readInt());
            } else if (Arrays.equals(type, DictionaryEncoder.BYTES_TYPE_V_INT) ||
                    Arrays.equals(type, DictionaryEncoder.BYTES_TYPE_V_INT8) ||
                    Arrays.equals(type, DictionaryEncoder.BYTES_TYPE_V_INT16)) {
                mMap.put(key, readInts());
            } else if (Arrays.equals(type, DictionaryEncoder.BYTES_TYPE_DICT)) {
                mMap.put(key, readMap());
            } else if (Arrays.equals(type, DictionaryEncoder.BYTES_TYPE_FLOAT)
                    || Arrays.equals(type, DictionaryEncoder.BYTES_TYPE_FLOAT16)) {
                // Scalar floats are stored as an int scaled by a million, e.g. 1500000 reads back
                // as 1.5f.
                mMap.put(key, readInt() / 1e6f);
            } else if (Arrays.equals(type, DictionaryEncoder.BYTES_TYPE_V_FLOAT)
                    || Arrays.equals(type, DictionaryEncoder.BYTES_TYPE_V_FLOAT16)) {
                mMap.put(key, readFloats());
            } else if (Arrays.equals(type, DictionaryEncoder.BYTES_TYPE_LIST)) {
                // LIST entries come back as a raw byte array.
                mMap.put(key, readBytes());
            } else {
                throw new RuntimeException("Invalid type in dictionary encoder.");
            }
        }
    }

    String readKey() {
        int l = readInt();

        // An out-of-range key length yields null after its 4 bytes have been consumed.
        if (l < 0 || l > mLen - mIndex) return null;
        String key = Converter.toString(mBuffer, mIndex, l);
        mIndex += l;

        return key;
    }

    int readLen() {
        return readInt();
    }

    String readString() {
        // checkLength rejects a negative or overlong size before any copy.
        int l = checkLength(readInt());

        String str = Converter.toString(mBuffer, mIndex, l);
        mIndex += l;

        return str;
    }

    int readInt() {
        checkLength(4);
        mIndex += 4;

        return Converter.toInt(mBuffer, mIndex - 4, 4);
    }

    byte[] readBytes() {
        int l = checkLength(readInt());

        byte[] buf = Converter.toBytes(mBuffer, mIndex, l);
        mIndex += l;

        return buf;
    }

    int[] readInts() {
        int l = checkLength(readInt());

        // l is a byte count, so l / 4 ints are read while the index advances by all l bytes.
        int[] v = Converter.toInts(mBuffer, mIndex, l);
        mIndex += l;

        return v;
    }

    float[] readFloats() {
        int l = checkLength(readInt());

        float[] v = Converter.toFloats(mBuffer, mIndex, l);
        mIndex += l;

        return v;
    }

    Object readMap() {
        int l = checkLength(readInt());

        // The nested decoder fills its own map from bytes mIndex up to mIndex + l, and this
        // decoder then moves past them.
        DictionaryDecoder d = new DictionaryDecoder(mBuffer, mIndex, mIndex + l);
        mIndex += l;

        return d.getMap();
    }

    private int checkLength(int l) {
        // Rejects l when fewer than l bytes remain before mLen; returning l lets a caller check
        // and use a length in one call.
        if (l < 0 || l > mLen - mIndex) {
            throw new RuntimeException("Invalid length in dictionary decoder.");
        }
        return l;
    }
}
