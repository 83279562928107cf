/*
 * Converts between byte arrays and ints, floats and strings with ByteBuffer, using little-endian
 * order unless an order is passed, and reshapes float arrays between one and two dimensions. The
 * dictionary encoder and decoder rely on these methods for their 4-byte lengths, type tags and
 * values.
 */
package com.ralrevan.common.bytes;

import androidx.annotation.NonNull;

import com.google.common.primitives.Floats;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Converter {

    public static String toString(@NonNull byte[] data, int offset, int length) {
        byte[] dt = new byte[length];
        System.arraycopy(data, offset, dt, 0, length);
        // Decodes with the platform default charset, the same one String.getBytes() uses for
        // encoding.
        return new String(dt);
    }

    //int -> byte[]

    /**
     * default byte order: LITTLE_ENDIAN
     */
    public static byte[] toBytes(int x) {
        // e.g. 1 becomes {1, 0, 0, 0}.
        return ByteBuffer
                .allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(x)
                .array();
    }

    //byte[] -> int

    /**
     * default byte order: LITTLE_ENDIAN
     */
    public static int toInt(@NonNull byte[] data) {
        // Reads only the first four bytes; fewer than four throws BufferUnderflowException.
        return ByteBuffer
                .wrap(data)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getInt();
    }

    /**
     * default byte order: LITTLE_ENDIAN
     */
    public static int toInt(@NonNull byte[] data, int offset, int len) {
        // wrap sets the position to offset, so the int comes from data[offset] through data[offset
        // + 3]; a len below 4 throws BufferUnderflowException.
        return ByteBuffer
                .wrap(data, offset, len)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getInt();
    }

    //int[] -> byte[]

    /**
     * default byte order: LITTLE_ENDIAN
     */
    public static byte[] toBytes(@NonNull int[] x) {
        // Four bytes per value, e.g. {1, 2} gives the 8 bytes 1,0,0,0,2,0,0,0.
        ByteBuffer bb = ByteBuffer
                .allocate(x.length * 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        for (int v : x) bb.putInt(v);
        return bb.array();
    }

    //byte[] -> int[]

    /**
     * default byte order: LITTLE_ENDIAN
     */
    public static int[] toInts(@NonNull byte[] data) {
        ByteBuffer bb = ByteBuffer
                .wrap(data)
                .order(ByteOrder.LITTLE_ENDIAN);

        // Bytes past the last whole group of four are ignored, e.g. 10 bytes give 2 ints.
        int[] v = new int[data.length / 4];
        // Absolute getInt reads by index and ignores the buffer position.
        for (int i = 0; i < v.length; i++) v[i] = bb.getInt(i * 4);

        return v;
    }

    /**
     * default byte order: LITTLE_ENDIAN
     */
    public static int[] toInts(@NonNull byte[] data, int offset, int len) {
        ByteBuffer bb = ByteBuffer
                .wrap(data)
                .order(ByteOrder.LITTLE_ENDIAN);

        // len is a byte count starting at offset, e.g. offset 8 and len 12 read three ints at
        // bytes 8, 12 and 16.
        int[] v = new int[len / 4];
        for (int i = 0; i < v.length; i++) v[i] = bb.getInt(offset + i * 4);

        return v;
    }

    //byte[] sub-array

    public static byte[] toBytes(@NonNull byte[] data, int offset, int len) {
        // The result is a copy, so changing it does not touch data.
        byte[] v = new byte[len];
        System.arraycopy(data, offset, v, 0, len);

        return v;
    }

    //float[] -> byte[]

    /**
     * default byte order: LITTLE_ENDIAN
     */
    public static byte[] toBytes(@NonNull float[] x) {
        ByteBuffer bb = ByteBuffer
                .allocate(x.length * 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        for (float v : x) bb.putFloat(v);

        return bb.array();
    }

    //byte[] -> float[]

    /**
     * default byte order: LITTLE_ENDIAN
     */
    public static float[] toFloats(@NonNull byte[] data) {
        ByteBuffer bb = ByteBuffer
                .wrap(data)
                .order(ByteOrder.LITTLE_ENDIAN);

        // Bytes past the last whole group of four are ignored, the same as in toInts.
        float[] v = new float[data.length / 4];
        for (int i = 0; i < v.length; i++) v[i] = bb.getFloat(i * 4);

        return v;
    }

    /**
     * default byte order: LITTLE_ENDIAN
     */
    public static float[] toFloats(@NonNull byte[] data, int offset, int len) {
        ByteBuffer bb = ByteBuffer
                .wrap(data)
                .order(ByteOrder.LITTLE_ENDIAN);

        // Like toInts with an offset: len / 4 floats are read from len bytes starting at offset.
        float[] v = new float[len / 4];
        for (int i = 0; i < v.length; i++) v[i] = bb.getFloat(offset + i * 4);

        return v;
    }

    /**
     * 将二维数据转为一维
     */
    public static float[] convert1d(@NonNull float[][] v) {
        // Rows are joined in order, e.g. {{1, 2}, {3}} gives {1, 2, 3}.
        return Floats.concat(v);
    }

    /**
     * 将一维数据转为二维
     */
    public static float[][] convert2d(@NonNull float[] v, int w, int h) {
        // w rows of h values each, where row i takes v[i*h] through v[i*h + h - 1], e.g. 6 values
        // with w 2 and h 3 give {{v0, v1, v2}, {v3, v4, v5}}; v needs at least w*h values.
        float[][] v2 = new float[w][h];
        int k = 0;
        for (float[] f2 : v2) {
            System.arraycopy(v, k, f2, 0, h);
            k += h;
        }

        return v2;
    }

    /**
     * @param order BIG_ENDIAN or LITTLE_ENDIAN
     */
    public static byte[] toBytes(int x, ByteOrder order) {
        // e.g. 1 with BIG_ENDIAN gives {0, 0, 0, 1}.
        return ByteBuffer
                .allocate(4)
                .order(order)
                .putInt(x)
                .array();
    }

    /**
     * @param order BIG_ENDIAN or LITTLE_ENDIAN
     */
    public static int toInt(@NonNull byte[] data, ByteOrder order) {
        return ByteBuffer
                .wrap(data)
                .order(order)
                .getInt();
    }

    /**
     * reverses the byte order of every 4-byte int in place; the length must be a multiple of 4
     */
    public static void swapIntBytesEndian(@NonNull byte[] data) {
        for (int i = 0; i < data.length; i += 4) {
            // Swaps the outer pair, then the inner pair, e.g. {1, 2, 3, 4} becomes {4, 3, 2, 1}.
            byte temp = data[i];
            data[i] = data[i + 3];
            data[i + 3] = temp;
            temp = data[i + 1];
            data[i + 1] = data[i + 2];
            data[i + 2] = temp;
        }
    }
}
