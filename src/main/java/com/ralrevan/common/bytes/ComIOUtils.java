/*
 * Reads a whole input stream either as text or as a byte array.
 */
package com.ralrevan.common.bytes;

import androidx.annotation.NonNull;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Scanner;

public class ComIOUtils {
    private static Logger LOGGER = LogUtils.getLogger();

    public static String read(InputStream is) {
        try (Scanner s = new Scanner(is)) {
            // The \A delimiter matches only the start of input, so next() returns all remaining
            // text as one token; an empty stream throws NoSuchElementException, and closing the
            // Scanner closes the stream.
            return s.useDelimiter("\\A").next();
        }
    }

    public static byte[] getDataFromInputStream(@NonNull InputStream is) {
        ByteArrayOutputStream buffer = null;

        try {
            buffer = new ByteArrayOutputStream();
            byte[] data = new byte[1024*10];
            int nRead;

            // Reads in 10 KB chunks until read returns -1.
            while ((nRead = is.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();
            System.gc();
            return buffer.toByteArray();

        } catch (Exception f) {
            LOGGER.error("getDataFromInputStream failed", f);
            // A read failure yields an empty array rather than an exception; the finally block
            // closes the input stream either way.
            return new byte[0];
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (Exception ignored) {
                }
            }

            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

}
