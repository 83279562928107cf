package com.ralrevan.common.image;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Rotations and JPEG coding of OpenCV frames. Every rotation returns a new Mat that shares no data
 * with its input, so callers may release the input.
 */
public class MatUtils {

    public static boolean isLandscape(Mat mat) {
        return mat.cols() > mat.rows();
    }

    /**
     * 90 degrees clockwise.
     */
    public static Mat rotate90(Mat mat) {
        return rotate(mat, Core.ROTATE_90_CLOCKWISE);
    }

    /**
     * 90 degrees counter-clockwise.
     */
    public static Mat rotateM90(Mat mat) {
        return rotate(mat, Core.ROTATE_90_COUNTERCLOCKWISE);
    }

    public static Mat rotate180(Mat mat) {
        return rotate(mat, Core.ROTATE_180);
    }

    private static Mat rotate(Mat mat, int rotateCode) {
        Mat out = new Mat();
        Core.rotate(mat, out, rotateCode);
        return out;
    }

    public static Mat jpeg2Mat(byte[] jpeg) {
        return Imgcodecs.imdecode(new MatOfByte(jpeg), Imgcodecs.IMREAD_COLOR);
    }

    public static byte[] getJpgData(Mat mat) {
        MatOfByte buf = new MatOfByte();
        Imgcodecs.imencode(".jpg", mat, buf);
        byte[] data = buf.toArray();
        buf.release();
        return data;
    }
}
