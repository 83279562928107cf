package com.ralrevan.camera;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.annotation.NonNull;

import com.ralrevan.testing.FaceImages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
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
        float[] enrolled = FaceInternal.getFaceRecognition().execFeatures(frame(FaceImages.FACE_A)).getFaceFeatures();
        new ServiceDataStore(app).save(SdkUser.getInstance(user), ElementFaceSDK.sFaceMeta, new float[][]{enrolled}, "fe_001");

        // another face first, then the user's on the second holder
        Host host = host(user);
        FaceAuthController controller = new FaceAuthController(host, null, 2);
        controller.onFaceDetected(frame(FaceImages.FACE_B));
        assertEquals(Collections.emptyList(), host.outcomes);
        assertEquals(1, host.waiting.size());
        host.waiting.get(0).onSingleFrame(frame(FaceImages.FACE_A));
        assertEquals(Collections.singletonList("verified"), host.outcomes);

        // the other face on both holders
        host = host(user);
        controller = new FaceAuthController(host, null, 2);
        controller.onFaceDetected(frame(FaceImages.FACE_B));
        host.waiting.get(0).onSingleFrame(frame(FaceImages.FACE_B));
        assertEquals(Collections.singletonList("not verified"), host.outcomes);
    }

    private static Host host(UserInfo user) {
        Host host = Robolectric.buildActivity(Host.class).get();
        host.userInfo = user;
        return host;
    }

    /** The test picture as a BGR frame, as the camera gives it. */
    private static Mat frame(FaceImages image) {
        int[] argb = image.argb(480, 640);
        byte[] bgr = new byte[argb.length * 3];
        for (int i = 0; i < argb.length; i++) {
            bgr[3 * i] = (byte) argb[i];
            bgr[3 * i + 1] = (byte) (argb[i] >> 8);
            bgr[3 * i + 2] = (byte) (argb[i] >> 16);
        }
        Mat frame = new Mat(640, 480, CvType.CV_8UC3);
        frame.put(0, 0, bgr);
        return frame;
    }
}
