package com.ralrevan.camera;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * FaceAuthController through FaceController: each frame the engine reads is verified against the
 * user's enrolled features; a frame of the user's face verifies, another face moves on to the next
 * holder and, after the last, is not verified.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceControllerTest {

    /**
     * A face screen that records what the controller reports and the holders asking for frames.
     */
    public static class Host extends BaseFaceActivity implements FaceController.AuthCallback {
        final List<String> outcomes = new ArrayList<>();
        final List<PreviewFrame.SingleFrameCallback> waiting = new ArrayList<>();

        @NonNull
        @Override
        ApiController createApiController() {
            throw new UnsupportedOperationException("not started");
        }

        @Override
        public void setSingleFrameCallback(@NonNull PreviewFrame.SingleFrameCallback callback) {
            waiting.add(callback);
        }

        @Override
        public void faceVerified() {
            outcomes.add("verified");
        }

        @Override
        public void faceNotVerified() {
            outcomes.add("not verified");
        }

        @Override
        public void fakeFace() {
            outcomes.add("fake");
        }

        @Override
        public void noFace() {
            outcomes.add("no face");
        }
    }

    @Test
    public void userFaceVerifiesAndOtherFaceDoesNot() {
        Application app = RuntimeEnvironment.getApplication();
        FaceInternal.initFaceRecognition(app);
        ElementFaceSDK.sFaceMeta = BaseModelMeta.initModality("face", "fe_001");
        UserInfo user = UserInfo.enrollUser(app, app.getPackageName(), "u1", "Ada", null, null);
        float[] enrolled = FaceInternal.getFaceRecognition().execFeatures(frame(true)).getFaceFeatures();
        new ServiceDataStore(app).save(SdkUser.getInstance(user), ElementFaceSDK.sFaceMeta, new float[][]{enrolled}, "fe_001");

        // another face first, then the user's on the second holder
        Host host = host(user);
        FaceAuthController controller = new FaceAuthController(host, null, 2);
        controller.onFaceDetected(frame(false));
        assertEquals(Collections.emptyList(), host.outcomes);
        assertEquals(1, host.waiting.size());
        host.waiting.get(0).onSingleFrame(frame(true));
        assertEquals(Collections.singletonList("verified"), host.outcomes);

        // the other face on both holders
        host = host(user);
        controller = new FaceAuthController(host, null, 2);
        controller.onFaceDetected(frame(false));
        host.waiting.get(0).onSingleFrame(frame(false));
        assertEquals(Collections.singletonList("not verified"), host.outcomes);
    }

    private static Host host(UserInfo user) {
        Host host = Robolectric.buildActivity(Host.class).get();
        host.userInfo = user;
        return host;
    }

    /**
     * A 480x640 BGR frame: a skin oval on a dark background with dark eyes, the second face's
     * larger and higher.
     */
    private static Mat frame(boolean userFace) {
        Mat frame = new Mat(640, 480, CvType.CV_8UC3, Scalar.all(40));
        Imgproc.ellipse(frame, new Point(240, 320), new Size(130, 180), 0, 0, 360, new Scalar(150, 190, 220), -1);
        int eyeY = userFace ? 270 : 220;
        int radius = userFace ? 16 : 30;
        Imgproc.circle(frame, new Point(190, eyeY), radius, Scalar.all(20), -1);
        Imgproc.circle(frame, new Point(290, eyeY), radius, Scalar.all(20), -1);
        return frame;
    }
}
