/*
 * Runs face enrolment on top of BaseFaceActivity, using an EnrollApi built in createApiController.
 * For each frame with extracted features, it adds the frame to the batch, attaches the blur value
 * and index as extra data, saves the JPEG under the user's id and posts a progress update to the
 * UI thread. Rejected frames are logged as retakes, and the user is asked to reposition. When
 * onAccountCreated is called, the face and controller reports are merged, the features are stored
 * and the activity finishes.
 */
package com.ralrevan.camera;

import androidx.annotation.NonNull;

import com.ralrevan.face_cam.R;
import com.ralrevan.facesdk.FaceRecResult;
import com.selrifen.jcp.generated.scp;

import java.util.HashMap;
import java.util.Map;

import org.opencv.core.Mat;

public class ElementFaceEnrollActivity extends BaseFaceActivity implements FaceController.EnrollCallback, IEnrollDelegateCallback {
    /**
     * Assigned only in createApiController and null before that runs; every callback below reads
     * it.
     */
    private EnrollApi enrollApi;

    static {
        scp.initialize();
        __scpClassInit();
    }

    /**
     * Shows the given prompt (a string resource) and waits for the face again.
     */
    protected void showRepositionUI(int messageResId) {
        uiDelegate.doOnFaceMovedAway();
        stencilText.setText(messageResId);
        // Detection is switched back on so that a new face can be picked up after a rejection.
        fdCamPreview.enableFaceDetection(true);
    }

    public void onBackPressed() {
        // super.onBackPressed is never called, so the back key alone never closes the screen; only
        // "Yes" in the dialog finishes it.
        enrollApi.onBackKey(this, new ElementFaceEnrollActivity$1(this));
    }

    @Override
    @NonNull
    ApiController createApiController() {
        // The target count from getMaxEnrollImages becomes the denominator of the progress ring.
        enrollApi = new EnrollApi(this, ElementFaceSDK.sFaceMeta, getMaxEnrollImages());
        return enrollApi;
    }

    @Override
    public void onPreviewSize(int width, int height) {
        super.onPreviewSize(width, height);
    }

    /**
     * Runs on the frame thread: the photo and its features join the batch, and the progress ring
     * is updated on the UI thread.
     */
    @Override
    public final void faceFeaturesExtracted(FaceController.DataHolder dh) {
        FaceRecResult faceRecResult = dh.faceRecResult;
        // The first photo (count 0) is logged as START and later ones as PROCEED. add increments
        // the count, so the progress posted below already includes this photo.
        EnrollDataHolder data = enrollApi.add(dh.mat,
                enrollApi.getCount() == 0 ? EnrollStage.START : EnrollStage.PROCEED);
        Map<String, Object> extra = new HashMap<>();
        extra.put("blur", faceRecResult.getBlurryValue());
        extra.put("index", dh.index);
        enrollApi.attachFeatures(data, faceRecResult.getFaceFeatures(), enrollApi.userInfo.userId, extra);
        // The file name is taskId_serial, and true adds the path to pathList. The Mat is released
        // here, so dh.mat must not be used afterwards.
        enrollApi.savePhotoAndReleaseMat(data, enrollApi.userInfo.userId, data.taskId + "_" + data.serial, true);
        runOnUiThread(new ElementFaceEnrollActivity$2(this));
    }

    public void onSingleFrame(Mat mat) {
        super.onSingleFrame(mat);
        // The frame is released after the base class has handled it, so nothing may keep it past
        // super.onSingleFrame.
        mat.release();
    }

    @Override
    public final void noFace(FaceController.DataHolder dh) {
        // Logs a retake; the photo count does not advance, so progress stays put.
        enrollApi.onInvalidImage();
        runOnUiThread(new ElementFaceEnrollActivity$3(this));
    }

    @Override
    public final void fakeFace(FaceController.DataHolder dh) {
        // A fake face is logged the same way as a missing one, as RETAKE_NO_FACE.
        enrollApi.onInvalidImage();
        runOnUiThread(new ElementFaceEnrollActivity$3(this));
    }

    public final void faceMovedAway() {
        super.faceMovedAway();
    }

    @Override
    public void setSingleFrameCallback(@NonNull PreviewFrame.SingleFrameCallback callback) {
        super.setSingleFrameCallback(callback);
    }

    public void faceDetected() {
        super.faceDetected();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The ring reached 100: the user's features are saved and the activity ends with
     * USER_ENROLLED.
     */
    public void onAccountCreated() {
        Map<String, Object> report = getNewFaceReport();
        // Controller report entries overwrite any keys of the same name in the face report.
        report.putAll(fdController.controllerReport);
        enrollApi.createFeature_saveUser(getApplicationContext(), report);
        enrollApi.setResult(this, RESULT_OK, USER_ENROLLED, -1);
        finish();
    }

    /**
     * Lets the progress Runnable in ElementFaceEnrollActivity$2 read the private enrollApi field.
     */
    static EnrollApi access$000(ElementFaceEnrollActivity activity) {
        return activity.enrollApi;
    }

    static void __scpClassInit() {
    }
}
