package com.ralrevan.camera;

import android.graphics.Point;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.ralrevan.facesdk.FaceRecResult;

import java.util.ArrayList;

/**
 * Maps the face-recognition result on a data holder to at most one error per check. Each handler
 * returns true as soon as it has set an error and false when every check it runs passes.
 */
class DHErrorHandler {
    protected final static Logger LOGGER = LogUtils.getLogger();

    static boolean handleGazeError(FaceController.DataHolder datum) {
        FaceRecResult faceRecResult = datum.faceRecResult;
        // Detection is checked first, so a frame without a face reports NO_FACE, not INVALID or
        // FAKE.
        if (!faceRecResult.isFaceDetected()) {
            FaceController.LOGGER.debug("gaze on DH{}, Gaze Face Detection failed on the frame", datum.index);
            datum.setError(FaceController.Error.NO_FACE);
            return true;
        }
        if (!faceRecResult.isFASGazeAvailable()) {
            FaceController.LOGGER.debug("gaze on DH{}, Gaze results are not valid: (X, Y) = " + faceRecResult.getGazeX() + ", " + faceRecResult.getGazeY(), datum.index);
            datum.setError(FaceController.Error.INVALID);

            return true;
        }

        // Only gaze holders carry a cornerNumber. For other holders the realness check is skipped,
        // so valid gaze results alone return false.
        if (datum instanceof GazeController.DataHolder) {
            if (!faceRecResult.isFaceRealGaze(((GazeController.DataHolder) datum).cornerNumber)) {
                FaceController.LOGGER.debug("gaze on DH{}, not real", datum.index);
                datum.setError(FaceController.Error.FAKE);
                return true;
            }
        }
        return false;
    }

    static boolean handleFASPassiveError(FaceController.DataHolder datum) {
        FaceRecResult faceRecResult = datum.faceRecResult;

        // These values are logged before the detection check, so they are written even for frames
        // that later fail.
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
            FaceController.LOGGER.debug("cutout on DH{}, Face Detection failed on the frame", datum.index);
            datum.setError(FaceController.Error.NO_FACE);
            return true;
        }
        // Cutout, screen and print are checked in that order. For each one, availability comes
        // before realness, so a missing result gives INVALID before any FAKE.
        if (!faceRecResult.isFASCutoutAvailable()) {
            FaceController.LOGGER.debug("cutout on DH{}, cutout results are not valid", datum.index);
            datum.setError(FaceController.Error.INVALID);
            return true;
        }

        if (!faceRecResult.isFaceRealCutout()) {
            FaceController.LOGGER.debug("cutout on DH{}, cutout not real", datum.index);
            datum.setError(FaceController.Error.FAKE);
            return true;
        }
        if (!faceRecResult.isFASScreenAvailable()) {
            FaceController.LOGGER.debug("cutout on DH{}, screen results are not valid", datum.index);
            datum.setError(FaceController.Error.INVALID);
            return true;
        }
        if (!faceRecResult.isFaceRealScreen()) {
            FaceController.LOGGER.debug("cutout on DH{}, screen not real", datum.index);
            datum.setError(FaceController.Error.FAKE);
            return true;
        }
        if (!faceRecResult.isFASPrintAvailable()) {
            FaceController.LOGGER.debug("cutout on DH{}, print results are not valid", datum.index);
            datum.setError(FaceController.Error.INVALID);
            return true;
        }
        if (!faceRecResult.isFaceRealPrint()) {
            FaceController.LOGGER.debug("cutout on DH{}, print not real", datum.index);
            datum.setError(FaceController.Error.FAKE);
            return true;
        }
        return false;
    }

    static boolean handleFeatureError(FaceController.DataHolder datum) {
        FaceRecResult faceRecResult = datum.faceRecResult;

        if (!faceRecResult.isFaceDetected()) {
            FaceController.LOGGER.debug("feature on DH{}, Face Feature failed on the frame", datum.index);
            datum.setError(FaceController.Error.NO_FACE);
            return true;
        }
        // Feature presence is only required when the run type asks for features. Otherwise a
        // detected face is enough.
        if (datum.runType.isFeatureAvailable()) {
            if (!faceRecResult.isFaceFeaturesAvailable()) {
                FaceController.LOGGER.debug("feature on DH{}, Face Features are all nil on the frame", datum.index);
                datum.setError(FaceController.Error.INVALID);
                return true;
            }
        }
        return false;
    }

    static void handleAllErrors(FaceController.DataHolder datum) {
        // The FAS result is not checked here, so the feature checks always run and can call
        // setError a second time.
        handleFASAllErrors(datum);
        if (handleFeatureError(datum)) return;
    }

    static void handleFASAllErrors(FaceController.DataHolder datum) {
        // Gaze is only checked when every passive check has passed.
        if (handleFASPassiveError(datum)) return;
        if (handleGazeError(datum)) return;
    }

    static void handleErrors(FaceController.DataHolder datum) {
        // A run type with no case here leaves the holder's error untouched.
        switch (datum.runType) {
            case FEATURE:
                handleFeatureError(datum);
                break;
            case GAZE:
                handleGazeError(datum);
                break;
            case PASSIVE:
                handleFASPassiveError(datum);
                break;
            case GAZE_PASSIVE:
                handleFASAllErrors(datum);
                break;
            case ALL:
                handleAllErrors(datum);
                break;
        }
    }
}
