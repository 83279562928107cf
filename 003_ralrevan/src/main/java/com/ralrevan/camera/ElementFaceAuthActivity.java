package com.ralrevan.camera;

import androidx.annotation.NonNull;

import com.selrifen.jcp.generated.scp;

import org.opencv.core.Mat;

/**
 * The base class to include boiler plate code to run a FaceSDK session.
 */
public class ElementFaceAuthActivity extends BaseFaceActivity implements FaceController.AuthCallback {

    static {
        // Runs once, when the class is first initialized, before any native method here can be
        // called.
        scp.initialize();
        __scpClassInit();
    }

    @Override
    @NonNull
    native ApiController createApiController();

    @Override
    protected native void onResume();

    /**
     * These four callbacks are final, so subclasses react through the onVerify, onNotVerify and
     * onFakeFace hooks instead.
     */
    @Override
    public final native void faceVerified();

    @Override
    public final native void faceNotVerified();

    @Override
    public final native void fakeFace();

    @Override
    public final native void noFace();

    native void saveSession(IOUtils.OutputBuilder outputBuilder, Session session,
                            final String userId);

    private native void saveMatsAndFillReport(IOUtils.OutputBuilder outputBuilder, Session session);

    native void onSessionReady(Session session);

    /** Hook for what to happen on face verification, for instance to update UI.
     */
    protected native void onVerify();

    /** Hook for what to happen when the face is not verified, for instance to update UI.
     */
    protected native void onNotVerify();

    /** Hook for what to happen on a fake face, for instance to update UI.
     */
    protected native void onFakeFace();

    /**
     * The parameters are height first, then width; keep that order when calling.
     */
    @Override
    public native void onPreviewSize(final int height, final int width);

    @Override
    public native void finish();

    @Override
    public native void setSingleFrameCallback(@NonNull final PreviewFrame.SingleFrameCallback singleFrameCallback);

    public native void onSingleFrame(Mat colorFlippedRgba);

    public native void faceDetected();

    public native void faceMovedAway();

    static native void __scpClassInit();
}
