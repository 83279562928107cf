package com.ralrevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;

import com.ralrevan.camera.Capture;
import com.ralrevan.camera.CameraFeedStandIn;
import com.ralrevan.camera.ElementFaceAuthActivity;
import com.ralrevan.camera.ElementFaceEnrollActivity;
import com.ralrevan.testing.SdkScreens;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * Runs the example app under Robolectric, its host here, with a front camera that sees the given
 * image files in turn, and prints what the SDK answers. The command is the system property
 * example.args:
 * <pre>
 * detect IMG...        ElementFaceDetectActivity (DetectActivity)
 * capture IMG...       ElementFaceCaptureActivity (CaptureActivity)
 * enroll USER IMG...   ElementFaceEnrollActivity for the user id
 * auth USER IMG...     ElementFaceAuthActivity for the user id
 * </pre>
 * Each command prints the captures (detect, capture) or the result intent (enroll, auth). No
 * licence is set, so the SDK refuses what needs one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    /** How many frames the camera shows at most before the run gives up. */
    private static final int MAX_FRAMES = 400;
    /** Milliseconds from one frame to the next. */
    private static final long FRAME_MILLIS = 50;

    @Test
    public void run() throws InterruptedException {
        String[] args = System.getProperty("example.args", "").trim().split("\\s+");
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        SdkScreens.addFrontCamera(app);
        switch (args[0]) {
            case "detect":
                show(new Intent(app, DetectActivity.class), images(args, 1));
                break;
            case "capture":
                show(new Intent(app, CaptureActivity.class), images(args, 1));
                break;
            case "enroll":
                show(new Intent(app, ElementFaceEnrollActivity.class)
                        .putExtra(ElementFaceAuthActivity.EXTRA_ELEMENT_USER_ID, args[1]), images(args, 2));
                break;
            case "auth":
                show(new Intent(app, ElementFaceAuthActivity.class)
                        .putExtra(ElementFaceAuthActivity.EXTRA_ELEMENT_USER_ID, args[1]), images(args, 2));
                break;
            default:
                System.out.println("usage: detect IMG... | capture IMG... | enroll USER IMG... | auth USER IMG...");
        }
    }

    static void printCaptures(String command, Capture[] captures, String status) {
        System.out.println(command + ": status " + status);
        for (int i = 0; captures != null && i < captures.length; i++) {
            byte[] jpeg = captures[i].data;
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
            System.out.println(command + ": capture " + i + " tag " + captures[i].tag + ", JPEG " + jpeg.length
                    + " bytes, " + size.outWidth + "x" + size.outHeight);
        }
    }

    private static File[] images(String[] args, int from) {
        File[] files = new File[Math.max(0, args.length - from)];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(args[from + i]);
        }
        return files;
    }

    /**
     * Starts the screen, lets the camera show the images in turn until the screen finishes, and
     * prints its result. The SDK opens the camera and handles the frames on threads of its own, so
     * real time passes between two frames, and the main looper's clock goes on with it.
     */
    private static void show(Intent intent, File[] images) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        if (!activity.isFinishing() && images.length > 0) {
            CameraFeedStandIn.showPreview(activity);
            for (int frame = 0; frame < MAX_FRAMES && !activity.isFinishing(); frame++) {
                try {
                    CameraFeedStandIn.feed(activity, images[frame % images.length]);
                } catch (IllegalStateException e) {
                    // the camera is still opening
                }
                Thread.sleep(FRAME_MILLIS);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
            }
        }
        String name = activity.getClass().getSimpleName();
        if (!activity.isFinishing()) {
            System.out.println(name + ": no answer after " + MAX_FRAMES + " frames");
            return;
        }
        Intent result = shadowOf(activity).getResultIntent();
        if (result == null) {
            // the screen answered through its callback (DetectActivity, CaptureActivity)
            return;
        }
        Bundle extras = result.getExtras();
        System.out.println(name + ": result code " + shadowOf(activity).getResultCode() + ", "
                + ElementFaceAuthActivity.EXTRA_RESULTS + " = "
                + (extras == null ? null : extras.get(ElementFaceAuthActivity.EXTRA_RESULTS))
                + (extras == null ? "" : ", extras " + Arrays.toString(extras.keySet().toArray())));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
