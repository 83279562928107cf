package com.ralrevan.camera;

import androidx.annotation.NonNull;

import com.selrifen.jcp.generated.scp;

import org.opencv.core.Mat;

/**
 * Enrollment screen that receives per-frame face results from FaceController and enrollment
 * progress through the delegate callbacks.
 */
public class ElementFaceEnrollActivity extends BaseFaceActivity implements FaceController.EnrollCallback, IEnrollDelegateCallback {
    private EnrollApi enrollApi;

    static {
        // scp.initialize() must run before __scpClassInit(), so keep this order.
        scp.initialize();
        __scpClassInit();
    }

    protected native void showRepositionUI(int uiMode);

    public native void onBackPressed();

    @Override
    @NonNull
    native ApiController createApiController();

    @Override
    public native void onPreviewSize(int width, int height);

    @Override
    public final native void faceFeaturesExtracted(FaceController.DataHolder dh);

    public native void onSingleFrame(Mat mat);

    @Override
    public final native void noFace(FaceController.DataHolder dh);

    @Override
    public final native void fakeFace(FaceController.DataHolder dh);

    public final native void faceMovedAway();

    @Override
    public native void setSingleFrameCallback(@NonNull PreviewFrame.SingleFrameCallback callback);

    public native void faceDetected();

    @Override
    public native void finish();

    public native void onAccountCreated();

    /**
     * Static accessor that hands the private enrollApi field to code outside this class.
     */
    static native EnrollApi access$000(ElementFaceEnrollActivity activity);

    static native void __scpClassInit();
}
