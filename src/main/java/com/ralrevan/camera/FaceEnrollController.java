/*
 * Enrolment variant of the auth controller. Each completed holder's frame is checked with detect.
 * A face calls faceFeaturesExtracted and moves capture to the next holder until the array ends; no
 * face calls noFace and keeps the current holder for a retry.
 */
package com.ralrevan.camera;

/**
 * Recognition controller to launch detection, classifications.
 */

class FaceEnrollController extends FaceAuthController {

    FaceEnrollController(FDController.RecognitionCallback recognitionCallback, IFaceUiDelegate delegate, int maxEnrollmentImages) {
        super(recognitionCallback, delegate, maxEnrollmentImages);
    }

    @Override
    void onCompleted(FaceAuthController.DataHolder dataHolder, int completedImages) {
        FaceEnrollController.EnrollCallback ec = (FaceEnrollController.EnrollCallback) recognitionCallback;
        if (detect(dataHolder.mat)) {
            ec.faceFeaturesExtracted(dataHolder);
            // At the last holder no new frame callback is registered.
            if (curDh.index + 1 < dhArray.length) {
                curDh = dhArray[dataHolder.index + 1];
                ec.setSingleFrameCallback(curDh);
            }


        } else {
            // The holder is not advanced, so the next frame retries the same slot.
            ec.noFace(dataHolder);
        }
    }

}
