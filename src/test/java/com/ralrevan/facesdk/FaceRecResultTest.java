/*
 * Drives FaceRecognition on frames drawn with OpenCV and checks the flags of the FaceRecResult it
 * returns. Every frame has a dark background; most hold a filled oval in a given colour with dark
 * filled spots. The variations decide each check: a filled rectangle, a white oval, a grey oval,
 * or a single spot in one quadrant. Each exec method marks only the checks it ran as available. A
 * new engine is built before each test, and the same empty map and Range.ALL go to every call that
 * takes them.
 */
package com.ralrevan.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrevan.camera.Range;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/**
 * The result checks on what the engine finds in drawn frames: a face or none, fake or real for
 * each anti-spoofing kind, the corner a gaze looks at.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceRecResultTest {

    /**
     * Never filled, so each exec call that takes parameters gets an empty map.
     */
    private final Map<String, Object> params = new HashMap<>();
    private FaceRecognition engine;

    @Before
    public void setUp() {
        engine = new FaceRecognition();
    }

    /**
     * In BGR order: blue 148, green 176, red 224, a warm tone used for every real face.
     */
    private static final Scalar SKIN = new Scalar(148, 176, 224);

    /**
     * A dark 240x320 frame with an oval face of the given colour (BGR) and dark spots.
     */
    private static Mat face(Scalar colour, Point... spots) {
        // Mat takes rows then columns, so the frame is 240 wide and 320 tall, with grey 30 in
        // every channel.
        Mat frame = new Mat(320, 240, CvType.CV_8UC3, new Scalar(30, 30, 30));
        // Centred at (120,160), the frame's middle, with semi-axes of 60 across and 80 down;
        // thickness -1 fills the oval.
        Imgproc.ellipse(frame, new Point(120, 160), new Size(60, 80), 0, 0, 360, colour, -1);
        for (Point spot : spots) {
            // Filled circles of radius 8 in grey 20, darker than both the oval and the background.
            Imgproc.circle(frame, spot, 8, Scalar.all(20), -1);
        }
        return frame;
    }

    private static Mat eyedFace(Scalar colour) {
        // Two spots at height 140, 25 px either side of the centre line, above the middle like
        // eyes.
        return face(colour, new Point(95, 140), new Point(145, 140));
    }

    @Test
    public void faceIsDetectedOnlyWhereOneStandsOut() {
        // execFeatures runs detection and features only, so the anti-spoofing flags stay off.
        FaceRecResult face = engine.execFeatures(eyedFace(SKIN));
        assertTrue(face.isFaceDetected());
        assertTrue(face.isFaceFeaturesAvailable());
        // checks not asked for are not available
        assertFalse(face.isFASCutoutAvailable());
        assertFalse(face.isFASGazeAvailable());

        // A uniform grey 90 frame has no contrast for a face to stand out from.
        FaceRecResult none = engine.execFeatures(new Mat(320, 240, CvType.CV_8UC3, Scalar.all(90)));
        assertFalse(none.isFaceDetected());
        assertFalse(none.isFaceFeaturesAvailable());
    }

    @Test
    public void eachAntiSpoofingKindTellsFakeFromReal() {
        // execFASPassive runs the cutout, screen and print checks in one call, so all three flags
        // are available.
        FaceRecResult real = engine.execFASPassive(eyedFace(SKIN), params, Range.ALL);
        assertTrue(real.isFASCutoutAvailable() && real.isFASScreenAvailable() && real.isFASPrintAvailable());
        assertTrue(real.isFaceRealCutout());
        assertTrue(real.isFaceRealScreen());
        assertTrue(real.isFaceRealPrint());

        // a cut-out photo fills its box
        Mat cutout = new Mat(320, 240, CvType.CV_8UC3, Scalar.all(30));
        // The rectangle from (60,80) to (180,240) matches the oval's bounding box but fills its
        // corners, and only one eye spot is drawn.
        Imgproc.rectangle(cutout, new Point(60, 80), new Point(180, 240), SKIN, -1);
        Imgproc.circle(cutout, new Point(95, 140), 8, Scalar.all(20), -1);
        FaceRecResult fakeCutout = engine.execCutout(cutout, params, Range.ALL);
        assertTrue(fakeCutout.isFASCutoutAvailable());
        assertFalse(fakeCutout.isFaceRealCutout());
        // a screen glares white
        FaceRecResult fakeScreen = engine.execScreen(eyedFace(Scalar.all(255)), params, Range.ALL);
        // The oval is 255 in every channel with the same two eyes as a real face, so only its
        // colour differs.
        assertTrue(fakeScreen.isFASScreenAvailable());
        assertFalse(fakeScreen.isFaceRealScreen());
        // a grey print has no colour
        FaceRecResult fakePrint = engine.execPrint(eyedFace(Scalar.all(180)), params, Range.ALL);
        // Grey 180 gives equal B, G and R, unlike SKIN's three different values.
        assertTrue(fakePrint.isFASPrintAvailable());
        assertFalse(fakePrint.isFaceRealPrint());
    }

    @Test
    public void gazeLooksAtTheCornerOfTheDarkestSpot() {
        // Indices 0 to 3 are upper left, upper right, lower left and lower right; each spot sits
        // 40 px above or below the centre and 25 px to one side.
        Point[] spots = {new Point(95, 120), new Point(145, 120), new Point(95, 200), new Point(145, 200)};
        for (int corner = 0; corner < 4; corner++) {
            FaceRecResult result = engine.execGaze(face(SKIN, spots[corner]), params, Range.ALL);
            for (int c = 0; c < 4; c++) {
                // With one spot in corner k, only isFaceRealGaze(k) is true; the message names the
                // spot and corner if this fails.
                assertEquals("spot " + corner + ", corner " + c, c == corner, result.isFaceRealGaze(c));
            }
        }
        // no spot dark enough: no gaze
        FaceRecResult blank = engine.execGaze(face(SKIN), params, Range.ALL);
        // The plain oval is still detected; only the gaze check reports itself unavailable.
        assertTrue(blank.isFaceDetected());
        assertFalse(blank.isFASGazeAvailable());
    }
}
