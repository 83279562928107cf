/*
 * Reads an Android raw resource into a byte array by copying 8 KB chunks into an in-memory buffer
 * until read reports no more bytes; an IOException while reading or closing yields null.
 */
package com.ralrevan.common.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceIOUtils {

    /**
     * The whole raw resource; null when it cannot be read.
     */
    public static byte[] readRawResource(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
