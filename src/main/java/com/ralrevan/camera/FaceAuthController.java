/*
 * Drives face capture for verification over an array of FEATURE data holders, one per allowed
 * attempt. A detected face hands its frame to the current holder, which passes itself to the
 * controller's runDataHolderCall. onCompleted then either reports a verified face, trimming
 * dhArray to the holders used, or moves on to the next holder and registers it as the frame
 * callback. With an overlay UI delegate, frames are taken only after capture() is called, and
 * moving the face away requires capture() again.
 */
package com.ralrevan.camera;

import org.opencv.core.Mat;

/**
 * Recognition controller to launch detection, classifications.
 */

class FaceAuthController extends FaceController implements IOriginalUiDelegate.Callback {
    /**
     * Checked only when an overlay delegate is present; capture() sets it and onFaceMovedAway
     * clears it.
     */
    private boolean readyToCapture = false;
    /**
     * Non-null only when the delegate passed in implements IOriginalUiDelegate; that delegate also
     * receives this controller as its callback.
     */
    private IOriginalUiDelegate myUiDelegate;

    FaceAuthController(FDController.RecognitionCallback recognitionCallback, IFaceUiDelegate uiDelegate, int size) {
        super(recognitionCallback, uiDelegate, size);
        if (uiDelegate instanceof IOriginalUiDelegate) {
            this.myUiDelegate = (IOriginalUiDelegate)uiDelegate;
            ((IOriginalUiDelegate)uiDelegate).setCallback(this);
        }
    }

    DataHolder[] initDataHolders_3(int size) {
        FaceAuthController.DataHolder[] dataHolders = new DataHolder[size];
        for (int i = 0; i < dataHolders.length; i++) {
            // Each holder's index equals its array slot, and onCompleted uses that to find the
            // next holder.
            dataHolders[i] = new DataHolder(RunType.FEATURE, i,this);
        }
        return dataHolders;
    }

    /**
     * curDh must be a FaceAuthController.DataHolder, or the cast fails. With an overlay delegate,
     * frames that arrive before capture() are dropped.
     */
    void onFaceDetected(Mat mat) {
        if (myUiDelegate != null) {
            // with an overlay delegate, capture only after capture() was called

            if (readyToCapture) {
                ((FaceAuthController.DataHolder) curDh).onSingleFrame(mat);
            }
        } else {
            ((FaceAuthController.DataHolder) curDh).onSingleFrame(mat);
        }
    }

    @Override
    void onFaceMovedAway() {
        super.onFaceMovedAway();
        // The base handling runs first; the gate then closes, so the next face waits for another
        // capture().
        readyToCapture = false;
    }

    @Override
    public void capture() {
        BaseFaceActivity fa = (BaseFaceActivity) recognitionCallback.getActivity();
        // Detection is switched on before the gate opens, so the next detected face is captured.
        fa.fdCamPreview.enableFaceDetection(true);
        readyToCapture = true;
    }

    void onCompleted(DataHolder dataHolder, int completedImages) {
        AuthCallback ec = (AuthCallback) recognitionCallback;
        if (verify(dataHolder)) {
            // Keeps only the holders used so far: with completedImages 2 out of 5, dhArray becomes
            // the first 2 holders.
            if (completedImages != dhArray.length) {
                FaceAuthController.DataHolder[] dataHolders = new FaceAuthController.DataHolder[completedImages];
                System.arraycopy(dhArray, 0, dataHolders, 0, completedImages);
                dhArray = dataHolders;
            }
            ec.faceVerified();
        } else {
            // On failure the next slot is tried. After the last slot, index 4 of 5,
            // faceNotVerified is reported.
            if (dataHolder.index + 1 < dhArray.length) {
                curDh = dhArray[dataHolder.index + 1];
                // Registering the next holder sends incoming frames to it.
                ec.setSingleFrameCallback(curDh);
            } else {
                ec.faceNotVerified();
            }
        }
    }

    @Override
    void onCompleted(FaceController.DataHolder dataHolder, int completedImages) {
        // Bridges the base signature to the typed overload; the cast requires an auth DataHolder.
        onCompleted((DataHolder) dataHolder, completedImages);
    }

    @Override
    FaceController.DataHolder[] initDataHolders_2(int size) {
        return initDataHolders_3(size);
    }

    /**
     * DataHolder help to identify different process or runType of Image data.
     */
    static class DataHolder extends FaceController.DataHolder<FaceAuthController> {
        DataHolder(RunType runType, int index, FaceAuthController processor) {
            super(runType, index, processor);
        }

        @Override
        public void onSingleFrame(Mat mat) {
            // The frame is kept on the holder so the completion step can read it.
            this.mat = mat;
            faceController.runDataHolderCall(this);
        }
    }


}
