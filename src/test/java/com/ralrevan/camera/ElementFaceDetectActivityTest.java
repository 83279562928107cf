package com.ralrevan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevan.testing.SdkScreens;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Detect job: an app's ElementFaceDetectActivity gets one capture once the camera has shown a
 * face on two frames in a row, and none while no face is there.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementFaceDetectActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static class DetectActivity extends ElementFaceDetectActivity {
        final List<Capture[]> captures = new CopyOnWriteArrayList<>();
        final List<String> statuses = new CopyOnWriteArrayList<>();

        @Override
        public void onImageCaptured(@Nullable Capture[] img, @NonNull String status) {
            captures.add(img);
            statuses.add(status);
        }
    }

    @Test
    public void faceOnTwoFramesGivesOneCapture() throws Exception {
        SdkScreens.addFrontCamera(RuntimeEnvironment.getApplication());

        DetectActivity activity = Robolectric.buildActivity(DetectActivity.class).setup().get();
        CameraFeedStandIn.showPreview(activity);
        // the engine loads on a thread of its own
        while (FaceInternal.getFaceRecognition() == null) {
            Thread.sleep(10);
        }
        nu.pattern.OpenCV.loadLocally();
        Mat empty = new Mat(640, 480, CvType.CV_8UC3, Scalar.all(90));
        Mat face = new Mat(640, 480, CvType.CV_8UC3, Scalar.all(30));
        Imgproc.ellipse(face, new Point(240, 320), new org.opencv.core.Size(120, 160), 0, 0, 360, Scalar.all(200), -1);
        Imgproc.circle(face, new Point(190, 280), 14, Scalar.all(20), -1);
        Imgproc.circle(face, new Point(290, 280), 14, Scalar.all(20), -1);

        frames(activity, image("empty", empty), 4);
        assertEquals(0, activity.captures.size());

        File faceImage = image("face", face);
        for (int i = 0; i < 10 && activity.captures.isEmpty(); i++) {
            frames(activity, faceImage, 1);
        }
        assertEquals(1, activity.captures.size());
        assertEquals(ElementFaceDetectActivity.CAPTURE_RESULT_OK, activity.statuses.get(0));
        Mat jpeg = Imgcodecs.imdecode(new MatOfByte(activity.captures.get(0)[0].data), Imgcodecs.IMREAD_UNCHANGED);
        assertEquals(480, jpeg.cols());
        assertEquals(640, jpeg.rows());
        // more frames of the face: detection stays off after the capture
        frames(activity, faceImage, 3);
        assertEquals(1, activity.captures.size());
    }

    private File image(String name, Mat image) {
        File file = new File(folder.getRoot(), name + ".png");
        Imgcodecs.imwrite(file.getPath(), image);
        return file;
    }

    /**
     * Feeds the image until the preview has handled at least count frames of it. A frame is
     * handled when the next one reaches the preview, since the preview takes frames one at a time.
     */
    private static void frames(DetectActivity activity, File image, int count) throws Exception {
        final int[] arrived = {0};
        long end = System.currentTimeMillis() + 30000;
        while (arrived[0] <= count) {
            assertTrue("frames do not arrive", System.currentTimeMillis() < end);
            final int seen = arrived[0];
            activity.fdCamPreview.setSingleFrameCallback(new PreviewFrame.SingleFrameCallback() {
                @Override
                public void onSingleFrame(Mat frame) {
                    arrived[0]++;
                }
            });
            while (arrived[0] == seen) {
                assertTrue("frames do not arrive", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    CameraFeedStandIn.feed(activity, image);
                } catch (IllegalStateException e) {
                    // the camera is still opening
                }
                Thread.sleep(50);
            }
        }
    }
}
