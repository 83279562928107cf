/*
 * Drives the face authentication screen under Robolectric. Each test starts the SDK with a face
 * licence and a record for user ann, and may enrol ann by feeding a face image to the enrolment
 * screen. It then opens authentication for a user id and feeds images until a result comes back.
 * Outcomes are read from the result intent's EXTRA_RESULTS, the activity result code, the sessions
 * SessionDataStore lists and the text of the analytics log files.
 */
package com.ralrevan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ralrevan.testing.FaceImages;
import com.ralrevan.testing.SdkScreens;
import com.ralrevan.testing.TestEak;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Authentication in original mode against a user enrolled from face A: face A is verified, face B
 * is not after the allowed attempts, leaving early cancels; each verdict leaves a session with its
 * frames. Users without features, or unknown, are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthFaceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = SdkScreens.startSdk();
        TestEak.face().install();
        // Registers ann without enrolling a face. Authenticating ann before enrolAnnFromFaceA is
        // expected to return USER_NOT_ENROLLED.
        UserInfo.enrollUser(app, app.getPackageName(), "ann", "Ann", null, null);
    }

    private void enrolAnnFromFaceA() throws Exception {
        Activity enrol = SdkScreens.open(ElementFaceEnrollActivity.class, intent(ElementFaceEnrollActivity.class, "ann"));
        // Face images are written into the per-test temporary folder, which the JUnit rule deletes
        // after each test.
        SdkScreens.feedUntilResult(enrol, FaceImages.FACE_A.write(folder.getRoot()));
        assertTrue(ElementFaceSDK.isEnrolled(app, "ann"));
    }

    private Intent intent(Class<?> screen, String userId) {
        return new Intent(app, screen).putExtra(BaseCameraActivity.EXTRA_ELEMENT_USER_ID, userId);
    }

    private ElementFaceAuthActivity openAuth(String userId) {
        return SdkScreens.open(ElementFaceAuthActivity.class, intent(ElementFaceAuthActivity.class, userId));
    }

    private static String result(Activity activity) {
        return SdkScreens.result(activity).getStringExtra(BaseCameraActivity.EXTRA_RESULTS);
    }

    @After
    public void tearDown() {
        SdkScreens.closeAll();
    }

    /** The text of every LGS file. */
    private static String lgs() throws Exception {
        StringBuilder text = new StringBuilder();
        // Files are appended in whatever order listFiles gives. The callers only search the joined
        // text for a substring, so that order does not matter.
        for (File file : DiskUtils.Dir.LGS.getDir().listFiles()) {
            text.append(new String(Files.readAllBytes(file.toPath())));
        }
        return text.toString();
    }

    @Test
    public void faceAIsVerifiedAndLeavesASession() throws Exception {
        enrolAnnFromFaceA();
        ElementFaceAuthActivity auth = openAuth("ann");

        SdkScreens.feedUntilResult(auth, FaceImages.FACE_A.write(folder.getRoot()));
        assertEquals(BaseCameraActivity.USER_VERIFIED, result(auth));
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());

        List<Session> sessions = new SessionDataStore(app).list();
        assertEquals(1, sessions.size());
        Session session = sessions.get(0);
        assertEquals("ann", session.userId);
        assertEquals(BaseCameraActivity.USER_VERIFIED, session.status);
        assertEquals("V", session.verified);
        assertEquals(SessionType.AUTHENTICATE.name(), session.type);
        // Every photo key of the session must name a non-empty file under the STORAGE directory,
        // showing that the frames were written to disk.
        assertTrue(session.photoKeyExtras.size() > 0);
        for (String key : session.photoKeyExtras) {
            assertTrue(key, new File(DiskUtils.Dir.STORAGE.getDir(), key).length() > 0);
        }
        assertTrue(lgs().contains("\"payload\":\"USER_VERIFIED\""));
    }

    @Test
    public void faceBIsNotVerifiedAfterTheAttempts() throws Exception {
        enrolAnnFromFaceA();
        ElementFaceAuthActivity auth = openAuth("ann");

        SdkScreens.feedUntilResult(auth, FaceImages.FACE_B.write(folder.getRoot()));
        assertEquals(BaseCameraActivity.USER_NOT_VERIFIED, result(auth));

        Session session = new SessionDataStore(app).list().get(0);
        assertEquals("N", session.verified);
        // The session is expected to hold one photo key per attempt, MAX_VERIFICATION_ATTEMPTS in
        // all, before USER_NOT_VERIFIED comes back.
        assertEquals(FaceInternal.MAX_VERIFICATION_ATTEMPTS, session.photoKeyExtras.size());
    }

    @Test
    public void leavingTheScreenEarlyCancels() throws Exception {
        enrolAnnFromFaceA();
        ElementFaceAuthActivity auth = openAuth("ann");

        // Closing before any image is fed must cancel and must store no session.
        SdkScreens.close(auth);
        assertEquals(BaseCameraActivity.AUTH_CANCELLED, result(auth));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
        assertTrue(new SessionDataStore(app).list().isEmpty());
    }

    @Test
    public void userWithoutFeaturesOrUnknownIsRefused() {
        // Both refusals come on opening the screen, with no image fed.
        assertEquals(BaseCameraActivity.USER_NOT_ENROLLED, result(openAuth("ann")));
        assertEquals(BaseCameraActivity.USER_NOT_FOUND, result(openAuth("nobody")));
    }
}
