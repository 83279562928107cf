package com.ralrevan.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.util.Size;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.ralrevan.camera.CameraFeedStandIn;
import com.ralrevan.camera.ElementFaceSDK;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the SDK's camera screens as an app would: starts the SDK, opens a screen with an intent and
 * shows pictures to its camera (the camera stand-in), frame after frame.
 */
public final class SdkScreens {

    private static final Map<Activity, ActivityController<?>> OPEN = new HashMap<>();

    private SdkScreens() {
    }

    /**
     * Starts the SDK on the test's application, which has a WorkManager for tests and a front
     * Camera2 camera.
     */
    public static Application startSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // ElementSDK is once per process; each test starts the SDK on its own application.
        ReflectionHelpers.setStaticField(Class.forName("com.ralrevan.camera.ElementSDK"), "elementSDK", null);
        ElementFaceSDK.initSDK(app);
        addFrontCamera(app);
        return app;
    }

    /** A front Camera2 camera with a 640x480 YUV stream. */
    public static void addFrontCamera(Application app) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /**
     * The SDK screen started with the intent and resumed; unless it finished at once, its preview
     * is shown (the camera opens).
     */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        T activity = controller.get();
        OPEN.put(activity, controller);
        if (result(activity) == null) {
            CameraFeedStandIn.showPreview(activity);
        }
        idle();
        return activity;
    }

    /** The screen destroyed and created anew with its saved state, as Android does on rotation. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        ActivityController<T> controller = (ActivityController<T>) OPEN.remove(activity);
        T again = controller.recreate().get();
        OPEN.put(again, controller);
        idle();
        return again;
    }

    /**
     * Ends the screen as Android ends a finished one: paused (the camera closes; one camera is
     * open at a time), stopped, destroyed.
     */
    public static void close(Activity activity) {
        ActivityController<?> controller = OPEN.remove(activity);
        if (controller != null) {
            controller.pause().stop().destroy();
            idle();
        }
    }

    /** Closes every screen still open (for a test's end). */
    public static void closeAll() {
        for (Activity activity : new ArrayList<>(OPEN.keySet())) {
            close(activity);
        }
    }

    /** Shows the picture for the given number of frames (within 30 s). */
    public static void feed(Activity activity, File picture, int frames) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        for (int i = 0; i < frames && System.currentTimeMillis() < end; ) {
            if (show(activity, picture)) {
                i++;
            }
        }
    }

    /**
     * Shows the picture frame after frame until the screen has set its result (at most 30 s), then
     * closes the screen.
     *
     * @return the result intent
     */
    public static Intent feedUntilResult(Activity activity, File picture) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (result(activity) == null && System.currentTimeMillis() < end) {
            show(activity, picture);
        }
        close(activity);
        return result(activity);
    }

    /** The screen's result intent, null while it has none. */
    public static Intent result(Activity activity) {
        return shadowOf(activity).getResultIntent();
    }

    /** Runs what is due on the main looper, with its clock 50 ms on (animations move). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** One frame, then a pause for the frame thread; false while the camera is still opening. */
    private static boolean show(Activity activity, File picture) throws InterruptedException {
        idle();
        boolean shown = true;
        try {
            CameraFeedStandIn.feed(activity, picture);
        } catch (IllegalStateException e) {
            shown = false;
        }
        Thread.sleep(60);
        idle();
        return shown;
    }
}
