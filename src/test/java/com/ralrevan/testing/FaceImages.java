package com.ralrevan.testing;

import java.io.File;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Portrait 480x640 test pictures for the camera stand-in, in the face engine stand-in's terms: a
 * dark background and, for a face, a bright skin oval with dark eyes and mouth. Face B has its
 * eyes and mouth elsewhere, so its features are far from face A's. FAKE is face A glaring white, as
 * on a screen (the stand-in's screen check judges it fake). NO_FACE is the background alone.
 */
public enum FaceImages {
    FACE_A, FACE_B, NO_FACE, FAKE;

    static {
        nu.pattern.OpenCV.loadLocally();
    }

    public static final int WIDTH = 480;
    public static final int HEIGHT = 640;

    /** The picture, BGR. */
    public Mat mat() {
        Mat image = new Mat(HEIGHT, WIDTH, CvType.CV_8UC3, new Scalar(40, 40, 40));
        if (this == NO_FACE) {
            return image;
        }
        Scalar skin = this == FAKE ? new Scalar(255, 255, 255) : new Scalar(150, 190, 220);
        Scalar dark = new Scalar(20, 20, 20);
        if (this == FACE_B) {
            Imgproc.ellipse(image, new Point(240, 320), new Size(150, 170), 0, 0, 360, skin, -1);
            Imgproc.circle(image, new Point(240, 250), 30, dark, -1);
            Imgproc.rectangle(image, new Point(150, 370), new Point(200, 400), dark, -1);
            Imgproc.rectangle(image, new Point(280, 370), new Point(330, 400), dark, -1);
        } else {
            Imgproc.ellipse(image, new Point(240, 320), new Size(130, 180), 0, 0, 360, skin, -1);
            Imgproc.circle(image, new Point(190, 270), 16, dark, -1);
            Imgproc.circle(image, new Point(290, 270), 16, dark, -1);
            Imgproc.rectangle(image, new Point(200, 390), new Point(280, 402), dark, -1);
        }
        return image;
    }

    /** Writes the picture as a PNG file in dir. */
    public File write(File dir) {
        File file = new File(dir, name().toLowerCase() + ".png");
        Imgcodecs.imwrite(file.getPath(), mat());
        return file;
    }
}
