/*
 * Authenticates a face seen first near and then far. A first detected frame counts only if it
 * shows a near face. Each later frame is checked on the serial executor until one shows a far face
 * at least 500 ms after the first, and the check gives up after 5000 ms or when the holders run
 * out. The near and far frames are then run through the engine, checked for anti-spoofing and
 * verified against the user, with the result reported through the AuthCallback. curDh, counter,
 * firstFrameTime and farFaceDetected are shared with RangeController$1, partly through the access$
 * methods.
 */
package com.ralrevan.camera;

import android.os.AsyncTask;

import com.selrifen.jcp.generated.scp;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

class RangeController extends FaceAuthController {
    private static int DEFAULT_FREQUENCY;
    /**
     * The interval limits and sFar are set by __scpClassInit, called from the static block.
     */
    private static long MIN_NEAR_FAR_INTERVAL_MS;
    private static long MAX_NEAR_FAR_INTERVAL_MS;
    private List<RangeDataHolder> featureExtList;
    /**
     * Indexes the current holder. RangeController$1 advances it after each frame that shows no
     * accepted far face.
     */
    private int counter;
    private long firstFrameTime;
    int frequency = 5;
    boolean farFaceDetected = false;
    private static Range sFar;

    static {
        scp.initialize();
        __scpClassInit();
    }

    RangeController(FDController.RecognitionCallback callback, IFaceUiDelegate uiDelegate) {
        super(callback, uiDelegate, 256);
        // Any delegate without IRangeUiDelegate is rejected here, because runVerification casts to
        // it.
        if (!(uiDelegate instanceof IRangeUiDelegate)) {
            throw new RuntimeException("uiDelegate must implement IRangeUiDelegate");
        }
        featureExtList = new ArrayList<>();
    }

    /**
     * One holder per frame from the near face on; each runs the whole engine once it is kept.
     */
    @Override
    FaceAuthController.DataHolder[] initDataHolders_3(int maxAnalyseSize) {
        // Each holder's index is its array position, which also picks its file suffix.
        FaceAuthController.DataHolder[] dataHolders = new RangeDataHolder[maxAnalyseSize];
        for (int i = 0; i < maxAnalyseSize; i++) {
            dataHolders[i] = new RangeDataHolder(RunType.ALL, i, this);
        }
        return dataHolders;
    }

    /**
     * Verified when every frame with usable features matches the user.
     */
    @Override
    void verifyFeatures() {
        final AuthCallback callback = (AuthCallback) recognitionCallback;
        // An empty list fails rather than passes, and a single mismatching frame also fails.
        if (featureExtList.isEmpty()) {
            callback.faceNotVerified();
            return;
        }
        for (RangeDataHolder dataHolder : featureExtList) {
            if (!verify(dataHolder)) {
                callback.faceNotVerified();
                return;
            }
        }
        callback.faceVerified();
    }

    /**
     * Keeps the near frame and the far frame (the last one taken) and verifies them.
     */
    private void trimAndProcess() {
        // Only the first holder and the current one are kept, so the engine runs on two frames.
        // RangeController$1 released the frames of the holders in between.
        dhArray = new RangeDataHolder[]{(RangeDataHolder) dhArray[0], (RangeDataHolder) curDh};
        runVerification();
    }

    /**
     * @return true when a holder failed its anti-spoofing checks
     */
    static boolean handleFASPassiveErrors(FaceAuthController.DataHolder[] dataHolders) {
        for (FaceAuthController.DataHolder dataHolder : dataHolders) {
            // Stops at the first holder with an anti-spoofing error. runVerification then scans
            // every holder for NO_FACE.
            if (handleFASPassiveError((RangeDataHolder) dataHolder)) {
                return true;
            }
        }
        return false;
    }

    static boolean handleFASPassiveError(RangeDataHolder dataHolder) {
        return DHErrorHandler.handleFASPassiveError(dataHolder);
    }

    static boolean handleFeatureError(RangeDataHolder dataHolder) {
        return DHErrorHandler.handleFeatureError(dataHolder);
    }

    void fillFeatureExtList(List<RangeDataHolder> list) {
        for (FaceController.DataHolder dataHolder : dhArray) {
            // Holders that fail the feature check are left out instead of failing the run.
            // verifyFeatures fails only if none remain or a kept one does not match.
            if (!handleFeatureError((RangeDataHolder) dataHolder)) {
                list.add((RangeDataHolder) dataHolder);
            }
        }
    }

    /**
     * The engine on the kept frames, anti-spoofing first (a face gone or a fake ends it), then the
     * features.
     */
    @Override
    void runVerification() {
        // The processing UI is posted with hasNext true, filling the ring, before the engine runs.
        recognitionCallback.getActivity().runOnUiThread(() -> ((IRangeUiDelegate) uiDelegate).showProcessingUi(true));
        runDataHolders(dhArray);
        // A NO_FACE holder reports noFace ahead of fakeFace, whatever errors the other holders
        // have.
        if (handleFASPassiveErrors((FaceAuthController.DataHolder[]) dhArray)) {
            final AuthCallback callback = (AuthCallback) recognitionCallback;
            for (FaceController.DataHolder dataHolder : dhArray) {
                if (dataHolder.error == Error.NO_FACE) {
                    callback.noFace();
                    return;
                }
            }
            callback.fakeFace();
            return;
        }
        // The list is cleared so that a second run does not mix in earlier holders.
        featureExtList.clear();
        fillFeatureExtList(featureExtList);
        verifyFeatures();
    }

    /**
     * A near face starts the frames; any other first face is left for the next detection.
     */
    @Override
    void onFaceDetected(Mat inputFrame) {
        // A first frame without a near face is released and detection is re-enabled, so nothing
        // starts and the next detected face gets another try.
        if (!detect(inputFrame, Range.CUSTOM_NEAR)) {
            inputFrame.release();
            ((BaseFaceActivity) recognitionCallback.getActivity()).fdCamPreview.enableFaceDetection(true);
            return;
        }
        // Resetting the time, counter and flag restarts the near-far window from this frame, and
        // holder 0 takes the near frame.
        firstFrameTime = System.currentTimeMillis();
        counter = 0;
        farFaceDetected = false;
        curDh = dhArray[0];
        ((RangeDataHolder) curDh).onSingleFrame(inputFrame);
    }

    /**
     * Each frame is looked at on the serial executor, off the camera thread: the far face ends the
     * frames, otherwise the next one is asked for.
     */
    @Override
    void onCompleted(FaceAuthController.DataHolder dataHolder, int toBePerformedIndex) {
        // Each completion queues a RangeController$1, which compares the time since the first
        // frame with 500 ms and 5000 ms. For example, a far face 300 ms in is not accepted and the
        // next holder is used, while one at 800 ms ends the frames.
        AsyncTask.SERIAL_EXECUTOR.execute(new RangeController$1(this));
    }

    @Override
    void onCompleted(FaceController.DataHolder dataHolder, int toBePerformedIndex) {
        // Routes the base type's callback to the overload above.
        onCompleted((FaceAuthController.DataHolder) dataHolder, toBePerformedIndex);
    }

    @Override
    FaceController.DataHolder[] initDataHolders_2(int size) {
        return initDataHolders_3(size);
    }

    // synthetic accessors used by RangeController$1
    static long access$000(RangeController controller) {
        return controller.firstFrameTime;
    }

    static long access$100() {
        return MIN_NEAR_FAR_INTERVAL_MS;
    }

    static Range access$200() {
        return sFar;
    }

    static void access$300(RangeController controller) {
        controller.trimAndProcess();
    }

    /**
     * Post-increment returns the old counter, so RangeController$1 moves from holder n to holder n
     * + 1.
     */
    static int access$408(RangeController controller) {
        return controller.counter++;
    }

    static long access$500() {
        return MAX_NEAR_FAR_INTERVAL_MS;
    }

    static void __scpClassInit() {
        // These values are read through access$100, access$500 and access$200 by
        // RangeController$1.
        MIN_NEAR_FAR_INTERVAL_MS = 500;
        MAX_NEAR_FAR_INTERVAL_MS = 5000;
        sFar = Range.CUSTOM_FAR;
    }

    static class RangeDataHolder extends FaceAuthController.DataHolder {
        static {
            scp.initialize();
            __scpClassInit();
        }

        RangeDataHolder(FaceController.RunType type, int index, RangeController controller) {
            super(type, index, controller);
        }

        @Override
        public synchronized void onSingleFrame(Mat inputFrame) {
            // The frame is stored before onCompleted, so the check on the executor finds it in
            // mat.
            this.mat = inputFrame;
            faceController.onCompleted(this, index + 1);
        }

        @Override
        String getFileNameSuffix() {
            // The first holder's files end in near, and all the others in far.
            return index == 0 ? "near" : "far";
        }

        static void __scpClassInit() {
        }
    }
}
