/*
 * Builds a minimal camera screen, PreviewActivity, under Robolectric and pushes images into it
 * through CameraFeedStandIn, catching each frame with a one-shot single-frame callback in
 * nextFrame. Camera hardware is described through Robolectric shadows: either a Camera2
 * characteristics entry or an API 1 camera info. The controller class the preview actually picked
 * is then checked. Other tests cover pausing and resuming around the orientation listener,
 * retrying an open that failed, and the NV12-to-BGR conversion in PreviewFrame. Colours are judged
 * by per-channel means in assertColour.
 */
package com.ralrevan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Build;
import android.os.Looper;
import android.util.Size;
import android.view.ViewGroup;

import com.ralrevan.face_cam.R;
import com.ralrevan.testing.SdkScreens;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Camera frames from the sensor stand-in reach a CamPreview's single-frame callbacks, sized and
 * in colour, through Camera2 and through camera API 1.
 */
@RunWith(RobolectricTestRunner.class)

public class CameraPathTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The lightest SDK camera screen: BaseCameraActivity with a plain CamPreview.
     */
    public static class PreviewActivity extends BaseCameraActivity {
        /** Calls of cameraInOperation: one per openCamera while no camera has opened. */
        int openCalls;

        @Override
        CamPreview createCamPreview() {
            // The anonymous FaceCamConfig turns the preview orientation listener on, which gives
            // the sensor tests listeners to count. It overrides cameraInOperation only to count
            // its calls.
            return new CamPreview(new FaceCamConfig(this) {
                @Override
                boolean enablePreviewOrientationListener() {
                    return true;
                }

                @Override
                void cameraInOperation(boolean set) {
                    // The set argument is ignored, so calls with true and with false are both
                    // counted.
                    openCalls++;
                }
            }, (ViewGroup) findViewById(R.id.previewContainer)) {
            };
        }
    }

    @Test
    public void camera2FramesReachCallbacks() throws Exception {
        // Describes one front camera, id 0, with sensor orientation 270, full hardware level and
        // two YUV_420_888 output sizes, 1280x720 and 640x480, then registers it with the shadow
        // CameraManager.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class))
                .addCamera("0", characteristics);

        assertFramesArrive(CamController2.class);
    }

    @Test
    public void cameraApi1FramesReachCallbacks() throws Exception {
        String model = Build.MODEL;
        // The static MODEL field is restored in finally, so later tests see the original value
        // even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "ASUS_X00KD");
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 270;
            // Registers a front API 1 camera at index 0 with orientation 270; this test adds no
            // Camera2 camera.
            ShadowCamera.addCameraInfo(0, info);

            assertFramesArrive(CamController1.class);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        }
    }

    @Test
    public void quickPauseAndResumeReopenTheCameraWithOneOrientationListener() throws Exception {
        SdkScreens.addFrontCamera(RuntimeEnvironment.getApplication());
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Adds an accelerometer so the shadow SensorManager has a sensor for listeners to register
        // on; the test then counts those listeners.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<PreviewActivity> screen = Robolectric.buildActivity(PreviewActivity.class).setup();
        PreviewActivity activity = screen.get();
        CameraFeedStandIn.showPreview(activity);
        nextFrame(activity, image("red", new Scalar(0, 0, 255)));
        assertEquals(1, shadowOf(sensors).getListeners().size());

        // resumed while the camera is still closing
        screen.pause().resume();
        // An immediate pause and resume must still yield frames from the reopened camera, here
        // blue with channel 0 high. It must also leave one orientation listener, not two.
        assertColour(nextFrame(activity, image("blue", new Scalar(255, 0, 0))), 0);
        assertEquals(1, shadowOf(sensors).getListeners().size());

        screen.pause();
        // Idling the main looper runs the posted tasks before the listener list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void aCameraThatFailsToOpenIsTriedAgainASecondLater() throws Exception {
        // no camera: every open fails
        ActivityController<PreviewActivity> screen = Robolectric.buildActivity(PreviewActivity.class).setup();
        PreviewActivity activity = screen.get();
        CameraFeedStandIn.showPreview(activity);
        // There are two idle rounds of about half a second each. The open-call count must not
        // change during the second one, so the retry is not immediate.
        idleWhileTheCameraThreadWorks();
        int calls = activity.openCalls;
        idleWhileTheCameraThreadWorks();
        assertEquals(calls, activity.openCalls);

        // Advancing the main looper's clock by one second runs the delayed retry, which adds
        // exactly one open call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(calls + 1, activity.openCalls);
        screen.pause();
        // Pausing and then idling lets posted camera work finish before the test ends.
        idleWhileTheCameraThreadWorks();
    }

    @Test
    public void nv12FramesComeOutInTheirColours() {
        nu.pattern.OpenCV.loadLocally();
        // red in NV12: Y 76, then U 85 and V 255 in turn
        Mat nv12 = new Mat(720, 640, CvType.CV_8UC1, new Scalar(76));
        byte[] uv = new byte[640];
        // Even offsets hold U and odd offsets hold V, so each 640-byte chroma row carries 320
        // pairs.
        for (int i = 0; i < uv.length; i++) {
            uv[i] = (byte) (i % 2 == 0 ? 85 : 255);
        }
        for (int row = 480; row < 720; row++) {
            nv12.put(row, 0, uv);
        }
        // colorBgr must give a mean red channel, index 2, above 200 and a blue channel below 80.
        assertColour(new PreviewFrame(nv12, 640, 480).colorBgr(), 2);
    }

    private static void idleWhileTheCameraThreadWorks() throws InterruptedException {
        // Ten rounds of a 50 ms sleep followed by a main-looper idle, about half a second in all.
        // This lets work from the camera thread post back and run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A red and then a blue image come out as 480x640 portrait frames of those colours.
     */
    private void assertFramesArrive(Class<?> controllerClass) throws Exception {
        // setup drives the activity through create, start and resume, so the preview exists before
        // showPreview.
        ActivityController<PreviewActivity> screen = Robolectric.buildActivity(PreviewActivity.class).setup();
        PreviewActivity activity = screen.get();
        CameraFeedStandIn.showPreview(activity);
        Mat red = nextFrame(activity, image("red", new Scalar(0, 0, 255)));
        Mat blue = nextFrame(activity, image("blue", new Scalar(255, 0, 0)));

        // The controller is checked after both frames arrived, when it must already exist.
        assertEquals(controllerClass, activity.camPreview.camController.getClass());
        for (Mat frame : new Mat[]{red, blue}) {
            // The source images are 640 rows by 480 columns, and frames must come out with that
            // same portrait size.
            assertEquals(480, frame.cols());
            assertEquals(640, frame.rows());
        }
        assertColour(red, 2);
        assertColour(blue, 0);

        // leaving the screen closes the camera
        screen.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // After the pause and an idle, the preview is expected to have dropped its controller.
        assertNull(activity.camPreview.camController);
    }

    private static void assertColour(Mat frame, int channel) {
        // Core.mean gives per-channel means in BGR order, and 2 - channel picks the opposite
        // channel. So red (2) needs a mean above 200 with blue below 80, and blue (0) needs the
        // reverse.
        double[] mean = Core.mean(frame).val;
        assertTrue(java.util.Arrays.toString(mean), mean[channel] > 200 && mean[2 - channel] < 80);
    }

    private File image(String name, Scalar bgr) throws Exception {
        nu.pattern.OpenCV.loadLocally();
        File file = new File(folder.getRoot(), name + ".png");
        // Mat(640, 480) is 640 rows by 480 columns, a portrait image filled with the given BGR
        // colour. PNG is lossless, so the colour is written exactly.
        Imgcodecs.imwrite(file.getPath(), new Mat(640, 480, CvType.CV_8UC3, bgr));
        return file;
    }

    /**
     * Feeds the image, as a streaming camera would, until a newly queued callback has its frame.
     */
    private static Mat nextFrame(PreviewActivity activity, File image) throws Exception {
        final Mat[] frame = new Mat[1];
        // A fresh callback and latch are set on each call, so only a frame delivered after this
        // point counts.
        final CountDownLatch latch = new CountDownLatch(1);
        activity.camPreview.setSingleFrameCallback(new PreviewFrame.SingleFrameCallback() {
            @Override
            public void onSingleFrame(Mat singleFrame) {
                frame[0] = singleFrame;
                latch.countDown();
            }
        });
        // The whole wait gives up after 20 seconds, failing with "no frame".
        long end = System.currentTimeMillis() + 20000;
        while (latch.getCount() > 0) {
            assertTrue("no frame", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Feeding repeats on every pass, so a frame fed before the camera or the callback
                // was ready does not stall the loop.
                CameraFeedStandIn.feed(activity, image);
            } catch (IllegalStateException e) {
                // the camera is still opening
            }
            // Waits up to a second per pass before idling and feeding again.
            latch.await(1, TimeUnit.SECONDS);
        }
        return frame[0];
    }
}
