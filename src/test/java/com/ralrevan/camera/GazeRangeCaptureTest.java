/*
 * Runs the enrol, auth and capture screens in gaze, range and original modes and checks the result
 * each one returns. setUp writes the frames: face A, an empty frame, a shrunken face A centred on
 * the empty frame, and four copies of face A with a black pupil drawn in one quarter each.
 * result() streams one frame at a time and steps the main looper until the screen finishes. Its
 * frameFor function reads the controller's state, such as the current dot or holder, and picks the
 * frame to show. Auth tests first enrol face A in original mode, so stored features exist.
 */
package com.ralrevan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevan.face.R;
import com.ralrevan.testing.FaceImages;
import com.ralrevan.testing.SdkScreens;
import com.ralrevan.testing.TestEak;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Gaze and range authentication, gaze enrolment and capture, driven by camera frames of face A:
 * during a gaze dot the face looks at a corner (its darkest spot, the pupil, in that quarter).
 */
@RunWith(RobolectricTestRunner.class)
public class GazeRangeCaptureTest {

    /**
     * The one user id that every screen in these tests is opened for.
     */
    private static final String USER = "user-a";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An app's capture screen. */
    public static class CaptureActivity extends ElementFaceCaptureActivity {
        /**
         * Both fields are volatile so the test thread sees what the capture callback stored.
         */
        volatile Capture[] captures;
        volatile String status;

        @Override
        public void onImageCaptured(@Nullable Capture[] captures, @NonNull String captureStatus) {
            this.captures = captures;
            this.status = captureStatus;
        }
    }

    private Application app;
    private File faceA;
    /**
     * Face A shrunk to 0.55 of its size, used as the distant face in the range tests.
     */
    private File farFaceA;
    private File noFace;
    /**
     * Indexed by corner number: bit 0 picks the pupil's column and bit 1 its row.
     */
    private final File[] looking = new File[4];

    @Before
    public void setUp() throws Exception {
        // animations move with the clock, which only the test moves
        ShadowChoreographer.setPaused(true);
        app = SdkScreens.startSdk();
        TestEak.face().install();
        UserInfo.enrollUser(app, app.getPackageName(), USER, "A", null, null);
        faceA = FaceImages.FACE_A.write(folder.getRoot());
        noFace = FaceImages.NO_FACE.write(folder.getRoot());
        // face A at 0.55 of the size, in the middle of the frame: the far face
        Mat far = FaceImages.NO_FACE.mat();
        Mat small = new Mat();
        // An empty Size makes resize compute the output from the 0.55 factors; INTER_AREA is the
        // usual mode for shrinking.
        Imgproc.resize(FaceImages.FACE_A.mat(), small, new Size(), 0.55, 0.55, Imgproc.INTER_AREA);
        // submat is a view into far, so copyTo writes the small face into far itself. The offset
        // centres it: for a 480-wide frame the 264-wide copy starts at x = (480 - 264) / 2 = 108.
        small.copyTo(far.submat(new Rect((far.cols() - small.cols()) / 2, (far.rows() - small.rows()) / 2,
                small.cols(), small.rows())));
        farFaceA = write("far", far);
        // the pupil (the darkest spot) in the corner's quarter of the face
        for (int corner = 0; corner < 4; corner++) {
            Mat mat = FaceImages.FACE_A.mat();
            // Corner 0 puts the pupil at (180, 260), 1 at (300, 260), 2 at (180, 380) and 3 at
            // (300, 380), in image coordinates.
            Imgproc.circle(mat, new Point((corner & 1) == 0 ? 180 : 300, (corner & 2) == 0 ? 260 : 380), 12,
                    new Scalar(0, 0, 0), -1);
            looking[corner] = write("corner" + corner, mat);
        }
    }

    @After
    public void tearDown() {
        // Removes the key installed in setUp so it does not carry into other tests.
        TestEak.uninstall();
    }

    @Test
    public void gazeEnrolmentThenGazeAuthenticationAtTheDrawnCorners() throws Exception {
        // Gaze enrolment follows each dot with lookAtDot, so the stored gaze matches the corners
        // drawn.
        ElementFaceEnrollActivity enrol = start(ElementFaceEnrollActivity.class, "gaze");
        assertEquals(BaseCameraActivity.USER_ENROLLED, result(enrol, this::lookAtDot));
        assertTrue(ElementFaceSDK.isEnrolled(app, USER));

        ElementFaceAuthActivity auth = start(ElementFaceAuthActivity.class, "gaze");
        // the dot stops at a bottom corner with all of itself on the screen
        int dotSize = auth.getResources().getDimensionPixelSize(R.dimen.gaze_dot_size);
        // The tag holds the dot's y, which equals the screen height minus the dot size so the
        // whole dot stays on screen; for example, 1920 - 60 = 1860.
        assertEquals(auth.getScreenSize().y - dotSize, auth.findViewById(R.id.cornerBR).getTag(R.id.coordinate_y));
        assertEquals(BaseCameraActivity.USER_VERIFIED, result(auth, this::lookAtDot));
    }

    @Test
    public void leavingDuringTheLastDotCancels() throws Exception {
        enrolFaceA();
        ElementFaceAuthActivity auth = start(ElementFaceAuthActivity.class, "gaze");
        // One holder per dot; a holder's mat becomes non-null once that dot has received its
        // frame.
        FaceController.DataHolder[] dots = ((GazeController) auth.fdController).dhArray;
        // left once the last dot has its frame, before its countdown ends
        assertEquals(BaseCameraActivity.AUTH_CANCELLED, result(auth, c -> {
            // Closing as soon as the last holder has a frame makes the screen leave before that
            // dot's countdown ends. lookAtDot still supplies the frame for this pass of the loop.
            if (dots[dots.length - 1].mat != null) {
                SdkScreens.close(auth);
            }
            return lookAtDot(c);
        }));
    }

    @Test
    public void gazeAtTheWrongCornerIsFakeInUltraMode() throws Exception {
        enrolFaceA();
        ElementFaceAuthActivity auth = start(ElementFaceAuthActivity.class, "gaze");
        // ultra: frames sampled during each dot, all processed after the last one
        GazeController.access$100((GazeController) auth.fdController).ultraFrameInterval = 100;
        assertEquals(BaseCameraActivity.USER_FAKE, result(auth, c -> {
            GazeController gaze = (GazeController) c;
            // A negative index means no dot is showing yet, so face A looks straight ahead.
            int dot = gaze.currGazeDotIndex;
            // the opposite corner
            return dot < 0 ? faceA : looking[3 - ((GazeController.DataHolder) gaze.dhArray[dot]).cornerNumber];
        }));
        // UltraGazeVerificationTask's progress, gone when it is done
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Idling lets the verification task finish, and the dialog is no longer showing
        // afterwards.
        SdkScreens.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rangeNearThenFarIsVerified() throws Exception {
        enrolFaceA();
        ElementFaceAuthActivity auth = start(ElementFaceAuthActivity.class, "range");
        // Holders 0 to 2 get the near face and every holder from index 3 on gets the far one, so
        // the face moves from near to far.
        assertEquals(BaseCameraActivity.USER_VERIFIED, result(auth, c -> c.curDh.index < 3 ? faceA : farFaceA));
    }

    @Test
    public void rangeNearOnlyIsNotVerified() throws Exception {
        enrolFaceA();
        ElementFaceAuthActivity auth = start(ElementFaceAuthActivity.class, "range");
        // The same near face on every holder ends in USER_NOT_VERIFIED.
        assertEquals(BaseCameraActivity.USER_NOT_VERIFIED, result(auth, c -> faceA));
    }

    @Test
    public void captureFaceAndGaze() throws Exception {
        CaptureActivity face = start(CaptureActivity.class, "original");
        result(face, c -> faceA);
        assertEquals(ElementFaceCaptureActivity.CAPTURE_RESULT_OK, face.status);
        // An original-mode capture returns two captures, and the second must carry image bytes.
        assertEquals(2, face.captures.length);
        assertTrue(face.captures[1].data.length > 0);

        CaptureActivity gaze = start(CaptureActivity.class, "gaze");
        result(gaze, this::lookAtDot);
        assertEquals(ElementFaceCaptureActivity.CAPTURE_RESULT_GAZE_OK, gaze.status);
        // Gaze capture returns exactly one capture per holder, that is, one per dot.
        assertEquals(((FaceController) gaze.fdController).dhArray.length, gaze.captures.length);
    }

    @Test
    public void captureWithoutFaceAtTheDotIsNoFace() throws Exception {
        CaptureActivity gaze = start(CaptureActivity.class, "gaze");
        // Face A is shown before the dots and an empty frame during them, which gives the NO_FACE
        // status.
        result(gaze, c -> ((GazeController) c).currGazeDotIndex < 0 ? faceA : noFace);
        assertEquals(ElementFaceCaptureActivity.CAPTURE_RESULT_NO_FACE, gaze.status);
    }

    /** Face A looks at the corner of the dot shown, or at the camera before the dots. */
    private File lookAtDot(FaceController controller) {
        // Range and original controllers, and gaze before its first dot, get face A looking
        // straight ahead.
        if (!(controller instanceof GazeController) || ((GazeController) controller).currGazeDotIndex < 0) {
            return faceA;
        }
        GazeController gaze = (GazeController) controller;
        // The current dot's corner number picks the frame whose pupil sits in that quarter.
        return looking[((GazeController.DataHolder) gaze.dhArray[gaze.currGazeDotIndex]).cornerNumber];
    }

    private void enrolFaceA() throws Exception {
        // Enrols face A in original mode so the auth tests have stored features to verify against.
        assertEquals(BaseCameraActivity.USER_ENROLLED, result(start(ElementFaceEnrollActivity.class, "original"), c -> faceA));
    }

    private <T extends BaseFaceActivity> T start(Class<T> type, String mode) {
        // Every screen gets the same user and the mode under test through its intent extras.
        return SdkScreens.open(type, new Intent(app, type)
                .putExtra(BaseCameraActivity.EXTRA_ELEMENT_USER_ID, USER)
                .putExtra(BaseFaceActivity.EXTRA_FACE_MODE, mode));
    }

    /**
     * Streams frames, each the one frameFor picks for the controller's state, 50 ms apart, until
     * the activity finishes; returns its result.
     */
    private String result(BaseFaceActivity activity, Function<FaceController, File> frameFor) throws Exception {
        // A 60-second deadline on the monotonic clock; the loop fails if the screen has not
        // finished by then.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!activity.isFinishing()) {
            assertTrue("no result", System.nanoTime() < end);
            try {
                // The frame is chosen from the controller's state at the moment of feeding. The
                // exception is caught so feeding simply retries on the next pass while the camera
                // opens.
                CameraFeedStandIn.feed(activity, frameFor.apply((FaceController) activity.fdController));
            } catch (IllegalStateException e) {
                // the camera is still opening
            }
            Thread.sleep(20);
            CountDownLatch processed = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs its tasks one at a time in order, so the countdown runs only
            // after tasks queued before it are done.
            AsyncTask.SERIAL_EXECUTOR.execute(processed::countDown);
            // After 10 seconds the loop moves on whether or not the latch was released.
            processed.await(10, TimeUnit.SECONDS);
            // Advancing the main looper by 50 ms runs posted callbacks, timers and, with the
            // paused choreographer, animation frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Reads the EXTRA_RESULTS string from the intent the screen set before finishing.
        return shadowOf(activity).getResultIntent().getStringExtra(BaseCameraActivity.EXTRA_RESULTS);
    }

    private File write(String name, Mat mat) {
        File file = new File(folder.getRoot(), name + ".png");
        Imgcodecs.imwrite(file.getPath(), mat);
        return file;
    }
}
