/*
 * Enrolment variant of the gaze flow, configured from R.raw.gaze_enroll. Countdown ends neither
 * advance the dots nor verify. Instead, runDataHolderCall processes a holder, and a frame that
 * passes isNoError goes to EnrollCallback.faceFeaturesExtracted before the next dot is shown,
 * wrapping after the last one. Failed checks stop the gaze on the UI thread and are reported to
 * the callback. Fake-face results stop being reported once gazeFakeCount reaches
 * MAX_GAZE_ENROLL_RETRIES.
 */
package com.ralrevan.camera;

import com.ralrevan.face.R;

import org.opencv.core.Mat;

class GazeEnrollController extends GazeController {
    private int gazeFakeCount = 0;

    GazeEnrollController(
            final FDController.RecognitionCallback callback,
            final IFaceUiDelegate uiDelegate) {
        super(callback, uiDelegate, R.raw.gaze_enroll);
    }

    boolean isIgnoringGazeFake() {
        // The count is not reset in this class, so it spans every dot; e.g. with a cap of 2 the
        // second fake result is accepted.
        return gazeFakeCount >= FaceInternal.MAX_GAZE_ENROLL_RETRIES;
    }

    @Override
    synchronized void onFaceDetected(Mat mat) {
        mat.release();
        // If this runs before startDoingGaze, that method sees an index other than -1 and shows
        // dot 0 again rather than advancing to dot 1.
        if (currGazeDotIndex == -1) {
            currGazeDotIndex = 0;
        }
        curDh = ((DataHolder[]) dhArray)[currGazeDotIndex];
    }

    @Override
    synchronized void hideUI(boolean immediate) {
        super.hideUI(immediate);
        // Clears stored errors so a later attempt does not start with checks already failed.
        for (DataHolder dataHolder: (DataHolder[]) dhArray) {
            dataHolder.error = Error.NO_ERROR;
        }
    }

    /**
     * Dots advance only after an accepted frame in runDataHolderCall, so countdown ends do nothing
     * here.
     */
    @Override
    protected void onCountdownFinish(int dotNumber) {
        // noop
    }

    @Override
    protected void runDataHolderCall(FaceController.DataHolder[] dataHolders) {
        // Only the first holder of the given array goes through the parent's processing.
        super.runDataHolderCall(new FaceController.DataHolder[]{dataHolders[0]});
        // With no frame on the current holder there is nothing to check or report.
        if (curDh.mat == null) {
            return;
        }
        if (isNoError()) {
            ((EnrollCallback)recognitionCallback).faceFeaturesExtracted(curDh);
            // moveToNextGazeDot wraps to dot 0 after the last one, so enrolment keeps cycling
            // through the dots.
            moveToNextGazeDot();
            curDh = ((DataHolder[]) dhArray)[currGazeDotIndex];
        }
    }

    @Override
    boolean isNoError() {
        final Error error = this.checkError();
        if (error == Error.NO_ERROR) {
            return true;
        }
        // A missing face always stops the gaze and is reported, with no retry count.
        if (error == Error.NO_FACE) {
            host.runOnUiThread(() -> {
                ((IGazeUiDelegate) uiDelegate).stopGaze();
            });
            ((EnrollCallback)recognitionCallback).noFace(curDh);
            return false;
        }
        else {
            // gazeFakeCount counts fakes across all dots, while failureCount counts only those of
            // the current holder.
            gazeFakeCount++;
            // update dh to reflect the error occurred
            curDh.failureCount += 1;
            LOGGER.debug("incrementing failure count: {}", curDh.failureCount);

            // At or past the cap this branch is skipped and the method falls through to true,
            // accepting the frame.
            if (!isIgnoringGazeFake()) {
                host.runOnUiThread(() -> {
                    ((IGazeUiDelegate) uiDelegate).stopGaze();
                });
                ((EnrollCallback)recognitionCallback).fakeFace(curDh);
                return false;
            }
        }
        return true;
    }

    /**
     * Enrolment ends through faceFeaturesExtracted, so there is no final verification.
     */
    @Override
    void verifyFeatures() {
        // no-op
    }
}
