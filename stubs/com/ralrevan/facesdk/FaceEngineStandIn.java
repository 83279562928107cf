package com.ralrevan.facesdk;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.Core.MinMaxLocResult;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nu.pattern.OpenCV;

/**
 * Stands in for the outside face engine library: the {@code @Keep jni*} methods of
 * {@link FaceRecognition} (detection, features, anti-spoofing, gaze). It is a Robolectric shadow
 * (robolectric.properties: shadows=com.ralrevan.facesdk.FaceEngineStandIn) and needs no models.
 * Every result is computed with OpenCV from the frame it is given (gray levels; colour where
 * said):
 * <ul>
 * <li>face: the largest region that stands out from the background, which is what most of the
 * frame's border shows (at least 3 levels and twice the border's spread away from the border's
 * median), between 1% and 90% of the frame and at least faceAspectRatio percent of the frame's width wide; the box is its
 * bounding rectangle in the whole frame;</li>
 * <li>features: the inner 70% of the box at 16 x 16, less its mean, scaled to length 1 (all
 * zero on a flat face);</li>
 * <li>blur: the variance of the box's Laplacian;</li>
 * <li>each check below runs only with a threshold of 0 or more, and gives the score
 * m / (m + threshold), so a score of at least 0.5 (real) means m reached the threshold:
 * cutout m = 1 - region area / box area (a cut-out photo fills its box, an oval face does not);
 * screen m = the share of region pixels under 250 (a screen glares white); print m = the mean
 * colour saturation (HSV S) of the region (a grey print has none), or on a one-channel frame its
 * standard deviation (a print is flat); quality m = the blur value;</li>
 * <li>gaze: the darkest spot inside the face (edges left out); its place in the box gives the
 * gaze ratios X and Y, 0..1, when it is at least fasGazeThr levels under the face's mean.</li>
 * </ul>
 */
@Implements(value = FaceRecognition.class, isInAndroidSdk = false)
public class FaceEngineStandIn {

    @Implementation
    protected static void jniNativeClassInit() {
        OpenCV.loadLocally();
    }

    @Implementation
    protected int jniInit(String landMarkPath, String faceRecModelPath, String gazeModelPath, String cutoutModelPath,
                          String screenModelPath, String printModelPath, String QAModelPath) {
        OpenCV.loadLocally();
        return 0;
    }

    @Implementation
    protected int jniInitMem(byte[] landMarkBuff, byte[] faceRecModelBuff, byte[] gazeModelBuff, byte[] cutoutModelBuff,
                             byte[] screenModelBuff, byte[] printModelBuff, byte[] QAModelBuff) {
        OpenCV.loadLocally();
        return 0;
    }

    @Implementation
    protected int jniDeInit() {
        return 0;
    }

    @Implementation
    protected FaceRecResult jniMatRecognizeRGBa(long matAddr, int faceAspectRatio, int fasGazeThr, float fasCutoutThr,
                                                float fasScreenThr, float fasPrintThr, float fasQAThr) {
        Mat frame = new BorrowedMat(matAddr);
        Mat color = new Mat();
        Imgproc.cvtColor(frame, color, Imgproc.COLOR_RGBA2BGR);
        return recognize(frame, color, faceAspectRatio, fasGazeThr, fasCutoutThr, fasScreenThr, fasPrintThr, fasQAThr);
    }

    @Implementation
    protected FaceRecResult jniMatRecognizeBGR(long matAddr, int faceAspectRatio, int fasGazeThr, float fasCutoutThr,
                                               float fasScreenThr, float fasPrintThr, float fasQAThr) {
        Mat frame = new BorrowedMat(matAddr);
        return recognize(frame, frame.channels() == 3 ? frame : null, faceAspectRatio, fasGazeThr, fasCutoutThr,
                fasScreenThr, fasPrintThr, fasQAThr);
    }

    @Implementation
    protected FaceRecResult jniRecognize(String filePath, int faceAspectRatio, int fasGazeThr, float fasCutoutThr,
                                         float fasScreenThr, float fasPrintThr, float fasQAThr) {
        Mat color = Imgcodecs.imread(filePath);
        return recognize(color, color, faceAspectRatio, fasGazeThr, fasCutoutThr, fasScreenThr, fasPrintThr, fasQAThr);
    }

    /**
     * @param frame the Mat given, whose place in its parent frame offsets the box
     * @param color the frame in BGR, or null for a one-channel frame
     */
    private static FaceRecResult recognize(Mat frame, Mat color, int minFacePercent, int fasGazeThr, float fasCutoutThr,
                                           float fasScreenThr, float fasPrintThr, float fasQAThr) {
        FaceRecResult result = new FaceRecResult();
        if (frame.empty()) {
            return result;
        }
        Mat gray = frame;
        if (color != null) {
            gray = new Mat();
            Imgproc.cvtColor(color, gray, Imgproc.COLOR_BGR2GRAY);
        }
        Mat smooth = new Mat();
        Imgproc.GaussianBlur(gray, smooth, new Size(5, 5), 0);
        // The background is what most of the frame's border shows; a pixel stands out when it is at
        // least 3 levels and twice the border's spread away from the border's median.
        Mat border = Mat.zeros(gray.size(), CvType.CV_8UC1);
        Imgproc.rectangle(border, new Point(0, 0), new Point(gray.cols() - 1, gray.rows() - 1), new Scalar(255), 1);
        Mat standsOut = new Mat();
        Core.absdiff(smooth, new Scalar(median(smooth, border)), standsOut);
        Imgproc.threshold(standsOut, standsOut, 2 + 2 * median(standsOut, border), 255, Imgproc.THRESH_BINARY);
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(standsOut, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        MatOfPoint largest = null;
        double area = 0;
        for (MatOfPoint contour : contours) {
            double a = Imgproc.contourArea(contour);
            if (a > area) {
                area = a;
                largest = contour;
            }
        }
        if (largest == null) {
            return result;
        }
        Mat region = Mat.zeros(gray.size(), CvType.CV_8UC1);
        List<MatOfPoint> one = new ArrayList<>();
        one.add(largest);
        Imgproc.drawContours(region, one, 0, new Scalar(255), -1);
        Rect box = Imgproc.boundingRect(largest);
        if (area < 0.01 * gray.total() || area > 0.9 * gray.total() || box.width * 100 < minFacePercent * gray.cols()) {
            return result;
        }
        double faceMean = Core.mean(gray, region).val[0];
        Size whole = new Size();
        Point offset = new Point();
        frame.locateROI(whole, offset);
        set(result, "mLeft", box.x + (int) offset.x);
        set(result, "mTop", box.y + (int) offset.y);
        set(result, "mRight", box.x + box.width + (int) offset.x);
        set(result, "mBottom", box.y + box.height + (int) offset.y);

        Mat face = new Mat(gray, box);
        Rect inner = new Rect((int) (box.width * 0.15), (int) (box.height * 0.15),
                (int) (box.width * 0.7), (int) (box.height * 0.7));
        Mat small = new Mat();
        Imgproc.resize(new Mat(face, inner), small, new Size(16, 16), 0, 0, Imgproc.INTER_AREA);
        small.convertTo(small, CvType.CV_32F);
        Core.subtract(small, Core.mean(small), small);
        double norm = Core.norm(small);
        float[] features = new float[FaceRecResult.FEATURE_SIZE];
        if (norm > 1e-3) {
            small.reshape(1, 1).get(0, 0, features);
            for (int i = 0; i < features.length; i++) {
                result.setFaceFeatures(i, (float) (features[i] / norm));
            }
        }

        Mat laplacian = new Mat();
        Imgproc.Laplacian(face, laplacian, CvType.CV_64F);
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble deviation = new MatOfDouble();
        Core.meanStdDev(laplacian, mean, deviation);
        double blur = deviation.get(0, 0)[0] * deviation.get(0, 0)[0];
        set(result, "mBlurryValue", (float) blur);

        if (fasCutoutThr >= 0) {
            result.setFASCutout(score(1 - area / box.area(), fasCutoutThr));
        }
        if (fasScreenThr >= 0) {
            Mat glare = new Mat();
            Core.compare(gray, new Scalar(250), glare, Core.CMP_GE);
            Core.bitwise_and(glare, region, glare);
            result.setFASScreen(score(1 - Core.countNonZero(glare) / (double) Core.countNonZero(region), fasScreenThr));
        }
        if (fasPrintThr >= 0) {
            if (color == null) {
                Core.meanStdDev(gray, mean, deviation, region);
                result.setFASPrint(score(deviation.get(0, 0)[0], fasPrintThr));
            } else {
                Mat hsv = new Mat();
                Imgproc.cvtColor(color, hsv, Imgproc.COLOR_BGR2HSV);
                result.setFASPrint(score(Core.mean(hsv, region).val[1], fasPrintThr));
            }
        }
        if (fasQAThr >= 0) {
            result.setQAScore(score(blur, fasQAThr));
        }
        if (fasGazeThr >= 0) {
            // The face's edge is left out, where the background blurs in.
            Mat core = new Mat();
            int edge = Math.max(3, box.width / 10);
            Imgproc.erode(region, core, Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(edge, edge)));
            MinMaxLocResult darkest = Core.minMaxLoc(smooth, core);
            if (faceMean - darkest.minVal >= fasGazeThr) {
                result.setGazeScreenRatioX((float) ((darkest.minLoc.x - box.x) / box.width));
                result.setGazeScreenRatioY((float) ((darkest.minLoc.y - box.y) / box.height));
                result.addLandmark((int) darkest.minLoc.x + (int) offset.x, (int) darkest.minLoc.y + (int) offset.y);
            }
        }
        return result;
    }

    /**
     * The median level of an 8-bit Mat's pixels under the mask.
     */
    private static double median(Mat mat, Mat mask) {
        Mat histogram = new Mat();
        Imgproc.calcHist(Collections.singletonList(mat), new MatOfInt(0), mask, histogram, new MatOfInt(256),
                new MatOfFloat(0, 256));
        double half = Core.sumElems(histogram).val[0] / 2;
        double count = 0;
        for (int level = 0; level < 255; level++) {
            count += histogram.get(level, 0)[0];
            if (count >= half) {
                return level;
            }
        }
        return 255;
    }

    private static float score(double measure, float threshold) {
        return (float) (measure / (measure + threshold));
    }

    /**
     * Sets a field the engine fills and the result has no setter for.
     */
    private static void set(FaceRecResult result, String name, Object value) {
        try {
            Field field = FaceRecResult.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(result, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A Mat over a native address the caller owns: it never frees it.
     */
    private static final class BorrowedMat extends Mat {
        BorrowedMat(long addr) {
            super(addr);
        }

        @Override
        protected void finalize() {
        }
    }
}
