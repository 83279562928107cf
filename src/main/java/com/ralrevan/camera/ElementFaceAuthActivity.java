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
    ApiController createApiController() {
        return new AuthApi(this, ElementFaceSDK.sFaceMeta);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * These four callbacks are final, so subclasses react through the onVerify, onNotVerify and
     * onFakeFace hooks instead.
     */
    @Override
    public final void faceVerified() {
        apiController.setResult(this, RESULT_OK, USER_VERIFIED, -1);
        saveSession(new IOUtils.OutputBuilder(CameraInternal.getAuthBucket()),
                new Session(getModality(), userInfo.userId, taskId, SessionType.AUTHENTICATE), userInfo.userId);
        onVerify();
        finish();
    }

    @Override
    public final void faceNotVerified() {
        apiController.setResult(this, RESULT_OK, USER_NOT_VERIFIED, -1);
        saveSession(new IOUtils.OutputBuilder(CameraInternal.getAuthBucket()),
                new Session(getModality(), userInfo.userId, taskId, SessionType.AUTHENTICATE), userInfo.userId);
        onNotVerify();
        finish();
    }

    @Override
    public final void fakeFace() {
        apiController.setResult(this, RESULT_OK, USER_FAKE, -1);
        saveSession(new IOUtils.OutputBuilder(CameraInternal.getAuthBucket()),
                new Session(getModality(), userInfo.userId, taskId, SessionType.AUTHENTICATE), userInfo.userId);
        onFakeFace();
        finish();
    }

    /**
     * The frame had no face: detection starts again, and the next face goes to the same holder.
     */
    @Override
    public final void noFace() {
        fdCamPreview.enableFaceDetection(true);
    }

    /**
     * Stores the run's session, with the result as its status and its frames under the auth
     * bucket.
     */
    void saveSession(IOUtils.OutputBuilder outputBuilder, Session session,
                            final String userId) {
        session.setUserId(userId);
        session.updateWith(apiController.result);
        saveMatsAndFillReport(outputBuilder, session);
        new SessionDataStore(this).save(session);
        onSessionReady(session);
    }

    /**
     * Saves each holder's frame as JPEG (its path joins the session's photo keys) and adds the
     * face report.
     */
    private void saveMatsAndFillReport(IOUtils.OutputBuilder outputBuilder, Session session) {
        for (FaceController.DataHolder dh : ((FaceController) fdController).dhArray) {
            if (dh.mat != null) {
                session.photoKeyExtras.add(outputBuilder.exec(FileExt.JPG.ext, dh.mat,
                        session.userId, session.taskId + "_" + dh.getFileNameSuffix()));
            }
        }
        session.reportExtras.putAll(getNewFaceReport());
        session.reportExtras.putAll(fdController.controllerReport);
    }

    /**
     * Hook for when the run's session has been stored.
     */
    void onSessionReady(Session session) {
    }

    /** Hook for what to happen on face verification, for instance to update UI.
     */
    protected void onVerify() {
    }

    /** Hook for what to happen when the face is not verified, for instance to update UI.
     */
    protected void onNotVerify() {
    }

    /** Hook for what to happen on a fake face, for instance to update UI.
     */
    protected void onFakeFace() {
    }

    /**
     * The parameters are width first, then height; keep that order when calling.
     */
    @Override
    public void onPreviewSize(final int width, final int height) {
        super.onPreviewSize(width, height);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void setSingleFrameCallback(@NonNull final PreviewFrame.SingleFrameCallback singleFrameCallback) {
        super.setSingleFrameCallback(singleFrameCallback);
    }

    public void onSingleFrame(Mat colorFlippedRgba) {
        super.onSingleFrame(colorFlippedRgba);
        colorFlippedRgba.release();
    }

    public void faceDetected() {
        super.faceDetected();
    }

    public void faceMovedAway() {
        super.faceMovedAway();
    }

    static void __scpClassInit() {
    }
}
