package com.ralrevan.camera;

import com.selrifen.jcp.generated.scp;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

class RangeController extends FaceAuthController {
    private static int DEFAULT_FREQUENCY;
    private static long MIN_NEAR_FAR_INTERVAL_MS;
    private static long MAX_NEAR_FAR_INTERVAL_MS;
    private List<RangeDataHolder> featureExtList;
    private int counter;
    private long firstFrameTime;
    /**
     * Package-visible defaults of 5 and false.
     */
    int frequency = 5;
    boolean farFaceDetected = false;
    private static Range sFar;

    static {
        // Runs on class load, before any native method of this class is used.
        scp.initialize();
        __scpClassInit();
    }

    RangeController(FDController.RecognitionCallback callback, IFaceUiDelegate uiDelegate) {
        super(callback, uiDelegate, 256);
        // Fails at construction if the delegate lacks the range UI interface.
        if (!(uiDelegate instanceof IRangeUiDelegate)) {
            throw new RuntimeException("uiDelegate must implement IRangeUiDelegate");
        }
        featureExtList = new ArrayList<>();
    }

    @Override
    native FaceAuthController.DataHolder[] initDataHolders_3(int maxAnalyseSize);

    @Override
    native void verifyFeatures();

    private native void trimAndProcess();

    static native boolean handleFASPassiveErrors(FaceAuthController.DataHolder[] dataHolders);

    static native boolean handleFASPassiveError(RangeDataHolder dataHolder);

    static native boolean handleFeatureError(RangeDataHolder dataHolder);

    native void fillFeatureExtList(List<RangeDataHolder> list);

    @Override
    native void runVerification();

    @Override
    native void onFaceDetected(Mat inputFrame);

    @Override
    native void onCompleted(FaceAuthController.DataHolder dataHolder, int toBePerformedIndex);

    @Override
    native void onCompleted(FaceController.DataHolder dataHolder, int toBePerformedIndex);

    @Override
    native FaceController.DataHolder[] initDataHolders_2(int depth);

    // synthetic accessors used by RangeController$1
    static native long access$000(RangeController controller);

    static native long access$100();

    static native Range access$200();

    static native void access$300(RangeController controller);

    static native int access$408(RangeController controller);

    static native long access$500();

    static native void __scpClassInit();

    static class RangeDataHolder extends FaceAuthController.DataHolder {
        static {
            scp.initialize();
            __scpClassInit();
        }

        RangeDataHolder(FaceController.RunType type, int depth, RangeController controller) {
            super(type, depth, controller);
        }

        @Override
        public synchronized native void onSingleFrame(Mat inputFrame);

        @Override
        native String getFileNameSuffix();

        static native void __scpClassInit();
    }
}
