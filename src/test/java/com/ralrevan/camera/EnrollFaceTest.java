/*
 * Drives the face enrol screen through the SdkScreens helpers and checks both what it returns and
 * what it stores. Before each test, setUp starts the SDK, installs the face key and creates user
 * "ann". It also builds one intent naming that user, which all three tests open, and tearDown
 * closes the screens afterwards. The frame test feeds images written into the temporary folder.
 * The licence test removes the key before opening the screen, and the back-key test answers the
 * confirm dialog twice, the second time across a recreate.
 */
package com.ralrevan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.ralrevan.common.io.FileUtils;
import com.ralrevan.testing.FaceImages;
import com.ralrevan.testing.SdkScreens;
import com.ralrevan.testing.TestEak;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Enrolment in original mode: the enrol screen takes face frames, stores the user's features and
 * finishes with USER_ENROLLED; it refuses without a licence; the back key asks before cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollFaceTest {

    /**
     * A fresh folder for each test, where face images are written before they are fed as frames.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private Intent intent;

    @Before
    public void setUp() throws Exception {
        app = SdkScreens.startSdk();
        TestEak.face().install();
        // Only the user record exists at this point; the first test asserts the user is not
        // enrolled until face frames have been handled.
        UserInfo.enrollUser(app, app.getPackageName(), "ann", "Ann", null, null);
        intent = new Intent(app, ElementFaceEnrollActivity.class)
                .putExtra(BaseCameraActivity.EXTRA_ELEMENT_USER_ID, "ann");
    }

    @After
    public void tearDown() {
        // Closes the screens opened in the test, so the next test starts without them.
        SdkScreens.closeAll();
    }

    @Test
    public void faceFramesEnrolTheUser() throws Exception {
        ElementFaceEnrollActivity activity = SdkScreens.open(ElementFaceEnrollActivity.class, intent);

        // no face: the screen waits
        SdkScreens.feed(activity, FaceImages.NO_FACE.write(folder.getRoot()), 5);
        // A null result means the screen has not finished, so frames without a face neither end it
        // nor store features.
        assertNull(SdkScreens.result(activity));
        assertFalse(ElementFaceSDK.isEnrolled(app, "ann"));

        // Keeps feeding face A until the screen finishes, then returns its result intent.
        Intent result = SdkScreens.feedUntilResult(activity, FaceImages.FACE_A.write(folder.getRoot()));
        assertEquals(BaseCameraActivity.USER_ENROLLED, result.getStringExtra(BaseCameraActivity.EXTRA_RESULTS));
        assertEquals("ann", result.getStringExtra(BaseCameraActivity.EXTRA_ELEMENT_USER_ID));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(ElementFaceSDK.isEnrolled(app, "ann"));
        assertEquals(EnrollStatus.ENROLLED, ProviderUtil.getEnrollStatus(app, "ann", ElementFaceSDK.sFaceMeta));
        // one photo per enrolment image, under the enroll bucket
        assertEquals(FaceInternal.MAX_DEFAULT_ENROLL_IMAGES,
                FileUtils.count(SdkUser.getEnrollPhotoDir(app.getPackageName(), "ann", null), FileExt.JPG.ext));
    }

    @Test
    public void withoutLicenceTheScreenFinishesUnauthorized() {
        // With the key removed, the screen finishes as soon as it opens, before any frame is fed.
        TestEak.uninstall();
        ElementFaceEnrollActivity activity = SdkScreens.open(ElementFaceEnrollActivity.class, intent);

        assertEquals(BaseCameraActivity.UNAUTHORIZED_APP_ID,
                SdkScreens.result(activity).getStringExtra(BaseCameraActivity.EXTRA_RESULTS));
        // The result code is RESULT_CANCELED while the extra gives the reason.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(ElementFaceSDK.isEnrolled(app, "ann"));
    }

    @Test
    public void backKeyAsksAndOnlyYesCancels() {
        ElementFaceEnrollActivity activity = SdkScreens.open(ElementFaceEnrollActivity.class, intent);

        activity.onBackPressed();
        SdkScreens.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SdkScreens.idle();
        // After the negative button no result has been set, so the screen is still running.
        assertNull(SdkScreens.result(activity));

        // the question outlives a rotation, and its yes still cancels
        activity.onBackPressed();
        SdkScreens.idle();
        // recreate returns the new instance and the latest dialog is clicked only after it, so the
        // yes has to reach the recreated screen, whose result is read below.
        activity = SdkScreens.recreate(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SdkScreens.idle();
        assertEquals(BaseCameraActivity.ENROLL_CANCELLED,
                SdkScreens.result(activity).getStringExtra(BaseCameraActivity.EXTRA_RESULTS));
    }
}
