package com.ralrevan.camera;

import androidx.annotation.NonNull;

import com.selrifen.jcp.generated.scp;

import org.opencv.core.Mat;

/**
 * Its behaviour lives in native methods and is reached through the FaceController.AuthCallback
 * hooks.
 */
public class ElementFaceAuthActivity extends BaseFaceActivity implements FaceController.AuthCallback {
    static {
        // The static block runs once at class load, before any native method here can be called.
        // initialize() precedes __scpClassInit().
        scp.initialize();
        __scpClassInit();
    }

    private native void saveMatsAndFillReport(IOUtils.OutputBuilder outputBuilder, Session session);
    native void saveSession(IOUtils.OutputBuilder outputBuilder, Session session, String s);
    native void onSessionReady(Session session);
    protected native void onResume();
    protected native void onVerify();
    protected native void onNotVerify();
    protected native void onFakeFace();
    public native void faceDetected();
    public native void faceMovedAway();
    public native void onSingleFrame(Mat mat);
    /**
     * Callers may rely on a non-null result.
     */
    @NonNull
    native ApiController createApiController();
    public native void onPreviewSize(int i, int i1);
    public final native void faceVerified();
    public final native void faceNotVerified();
    public final native void fakeFace();
    public final native void noFace();
    public native void finish();
    public native void setSingleFrameCallback(@NonNull PreviewFrame.SingleFrameCallback singleFrameCallback);

    static native void __scpClassInit();
}
