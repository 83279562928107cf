/*
 * Turns a frame's face recognition result into an error on its data holder. Each check method runs
 * its tests in a fixed order, sets the first failure as `NO_FACE`, `INVALID` or `FAKE`, and
 * returns true when it set an error. `handleErrors` chooses which checks run from the holder's run
 * type, and the combined methods chain them: passive anti-spoofing before gaze, anti-spoofing
 * before features. Every method reads `dh.faceRecResult` without a null check, so it must already
 * be set.
 */
package com.ralrevan.camera;

import android.graphics.Point;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.ralrevan.facesdk.FaceRecResult;

import java.util.ArrayList;

class DHErrorHandler {
    protected static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Tests run in this order: face detected, then gaze values present, then (for gaze holders
     * only) whether the gaze is real for the holder's corner number.
     */
    static boolean handleGazeError(FaceController.DataHolder dh) {
        FaceRecResult faceRecResult = dh.faceRecResult;
        if (!faceRecResult.isFaceDetected()) {
            FaceController.LOGGER.debug("gaze on DH{}, Gaze Face Detection failed on the frame",
                    dh.index);
            dh.setError(FaceController.Error.NO_FACE);
            return true;
        }
        if (!faceRecResult.isFASGazeAvailable()) {
            FaceController.LOGGER.debug("gaze on DH{}, Gaze results are not valid: (X, Y) = " + faceRecResult.getGazeX()
                    + ", " + faceRecResult.getGazeY(), dh.index);
            dh.setError(FaceController.Error.INVALID);
            return true;
        }
        // Plain face holders have no corner number, so they skip the realness test and pass once
        // gaze values exist.
        if (dh instanceof GazeController.DataHolder
                && !faceRecResult.isFaceRealGaze(((GazeController.DataHolder) dh).cornerNumber)) {
            FaceController.LOGGER.debug("gaze on DH{}, not real", dh.index);
            dh.setError(FaceController.Error.FAKE);
            return true;
        }
        return false;
    }

    static boolean handleFASPassiveError(FaceController.DataHolder dh) {
        FaceRecResult faceRecResult = dh.faceRecResult;

        // These logs run before any check, so even a frame with no face is logged.
        // `getFaceLandmarks` must return a list, not null.
        FaceController.LOGGER.debug("FAS on DH, Face results: rec left: {}", faceRecResult.getLeft());
        FaceController.LOGGER.debug("FAS on DH, Face results: rec top: {}", faceRecResult.getTop());
        FaceController.LOGGER.debug("FAS on DH, Face results: rec right: {}", faceRecResult.getRight());
        FaceController.LOGGER.debug("FAS on DH, Face results: rec bottom: {}", faceRecResult.getBottom());
        FaceController.LOGGER.debug("FAS on DH, Face results: cutout: {}", faceRecResult.getFASCutout());
        FaceController.LOGGER.debug("FAS on DH, Face results: screen: {}", faceRecResult.getFASScreen());
        FaceController.LOGGER.debug("FAS on DH, Face results: print: {}", faceRecResult.getFASPrint());

        ArrayList<Point> points = faceRecResult.getFaceLandmarks();
        for (int i = 0; i < points.size(); i++) {
            FaceController.LOGGER.debug("FAS on DH, Face results: xy: ({},{})", points.get(i).x, points.get(i).y);
        }

        if (!faceRecResult.isFaceDetected()) {
            FaceController.LOGGER.debug("cutout on DH{}, Face Detection failed on the frame",
                    dh.index);
            dh.setError(FaceController.Error.NO_FACE);
            return true;
        }
        // Each of cutout, screen and print is tested twice: first that its result is available
        // (`INVALID`), then that it is real (`FAKE`). The first failure wins, so a fake cutout
        // means screen and print are never tested.
        if (!faceRecResult.isFASCutoutAvailable()) {
            FaceController.LOGGER.debug("cutout on DH{}, cutout results are not valid", dh.index);
            dh.setError(FaceController.Error.INVALID);
            return true;
        }
        if (!faceRecResult.isFaceRealCutout()) {
            FaceController.LOGGER.debug("cutout on DH{}, cutout not real", dh.index);
            dh.setError(FaceController.Error.FAKE);
            return true;
        }
        if (!faceRecResult.isFASScreenAvailable()) {
            FaceController.LOGGER.debug("cutout on DH{}, screen results are not valid", dh.index);
            dh.setError(FaceController.Error.INVALID);
            return true;
        }
        if (!faceRecResult.isFaceRealScreen()) {
            FaceController.LOGGER.debug("cutout on DH{}, screen not real", dh.index);
            dh.setError(FaceController.Error.FAKE);
            return true;
        }
        if (!faceRecResult.isFASPrintAvailable()) {
            FaceController.LOGGER.debug("cutout on DH{}, print results are not valid", dh.index);
            dh.setError(FaceController.Error.INVALID);
            return true;
        }
        if (!faceRecResult.isFaceRealPrint()) {
            FaceController.LOGGER.debug("cutout on DH{}, print not real", dh.index);
            dh.setError(FaceController.Error.FAKE);
            return true;
        }
        return false;
    }

    static boolean handleFeatureError(FaceController.DataHolder dh) {
        FaceRecResult faceRecResult = dh.faceRecResult;
        if (!faceRecResult.isFaceDetected()) {
            FaceController.LOGGER.debug("feature on DH{}, Face Feature failed on the frame", dh.index);
            dh.setError(FaceController.Error.NO_FACE);
            return true;
        }
        // A run type without features skips this test, leaving only the detection check.
        if (dh.runType.isFeatureAvailable() && !faceRecResult.isFaceFeaturesAvailable()) {
            FaceController.LOGGER.debug("feature on DH{}, Face Features are all nil on the frame",
                    dh.index);
            dh.setError(FaceController.Error.INVALID);
            return true;
        }
        return false;
    }

    /**
     * The result of `handleFASAllErrors` is not checked, so the feature check runs next in every
     * case.
     */
    static void handleAllErrors(FaceController.DataHolder dh) {
        handleFASAllErrors(dh);
        if (handleFeatureError(dh)) {
            return;
        }
    }

    static void handleFASAllErrors(FaceController.DataHolder dh) {
        if (handleFASPassiveError(dh)) {
            return;
        }
        if (handleGazeError(dh)) {
            return;
        }
    }

    /**
     * `ALL` runs the passive, gaze and feature checks. `GAZE_PASSIVE` runs passive then gaze. A
     * run type not listed sets no error.
     */
    static void handleErrors(FaceController.DataHolder dh) {
        switch (dh.runType) {
            case ALL:
                handleAllErrors(dh);
                break;
            case GAZE_PASSIVE:
                handleFASAllErrors(dh);
                break;
            case PASSIVE:
                handleFASPassiveError(dh);
                break;
            case FEATURE:
                handleFeatureError(dh);
                break;
            case GAZE:
                handleGazeError(dh);
                break;
            default:
                break;
        }
    }

}
