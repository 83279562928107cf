/*
 * Checks MatUtils's image helpers on small OpenCV matrices. Three rotations are compared against a
 * 2x3 byte grid worked out by hand, and the input is released before any result is read. A JPEG
 * encode and decode round trip must keep the dimensions and channel count. The native library is
 * loaded once, before any test runs.
 */
package com.ralrevan.common.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class MatUtilsTest {

    @BeforeClass
    public static void loadOpenCv() {
        // OpenCV's Java classes need the native library loaded before any Mat is built, and
        // loadLocally does this for the whole class.
        nu.pattern.OpenCV.loadLocally();
    }

    /** 2 rows x 3 columns: 1 2 3 / 4 5 6. */
    private static Mat landscape() {
        Mat mat = new Mat(2, 3, CvType.CV_8UC1);
        mat.put(0, 0, new byte[]{1, 2, 3, 4, 5, 6});
        return mat;
    }

    private static byte[] bytes(Mat mat) {
        // total() is rows times columns, one byte per element for a single-channel 8-bit mat, so
        // the buffer takes the whole matrix in row order.
        byte[] out = new byte[(int) mat.total()];
        mat.get(0, 0, out);
        return out;
    }

    @Test
    public void rotationsTurnTheFrameAndLeaveTheInputUsable() {
        Mat in = landscape();
        assertTrue(MatUtils.isLandscape(in));
        Mat cw = MatUtils.rotate90(in);
        Mat ccw = MatUtils.rotateM90(in);
        Mat half = MatUtils.rotate180(in);
        // The input is released before the results are read, so the assertions below check that
        // each result stays usable on its own.
        in.release();
        assertFalse(MatUtils.isLandscape(cw));
        assertEquals(3, cw.rows());
        // Clockwise, each output row is an input column read bottom up: column 0 gives 4,1, then
        // 5,2, then 6,3.
        assertArrayEquals(new byte[]{4, 1, 5, 2, 6, 3}, bytes(cw));
        assertArrayEquals(new byte[]{3, 6, 2, 5, 1, 4}, bytes(ccw));
        assertArrayEquals(new byte[]{6, 5, 4, 3, 2, 1}, bytes(half));
    }

    @Test
    public void jpegRoundTripKeepsTheSize() {
        Mat color = new Mat(40, 60, CvType.CV_8UC3);
        color.setTo(new org.opencv.core.Scalar(10, 200, 30));
        // JPEG is lossy, so only the size and the channel count are compared, never pixel values.
        Mat back = MatUtils.jpeg2Mat(MatUtils.getJpgData(color));
        assertEquals(40, back.rows());
        assertEquals(60, back.cols());
        assertEquals(3, back.channels());
    }
}
