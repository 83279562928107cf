/*
 * Base activity that joins an FDCamPreview to an FDController. The preview examines frames,
 * reports when a face appears or leaves, and passes each face frame to faceDetectorFrame. That
 * method turns detection off and gives the frame to the controller, which must turn detection back
 * on if it wants more frames. Appearance and departure also change how often frames are sampled,
 * and they reach the subclass through empty hooks.
 */
package com.ralrevan.camera;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.ralrevan.face_cam.R;

import org.opencv.core.Mat;

/**
 * Activity from which subclasses can take advantage of RR
 */
abstract class FDActivity extends BaseCameraActivity implements
    FDController.FaceDetectorCallback, FDController.RecognitionCallback {

  FDCamPreview fdCamPreview;
  FDController fdController;
  IFaceUiDelegate  uiDelegate;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The delegate is set first, so a controller built from createCamPreview receives a non-null
    // uiDelegate.
    initUiDelegate();

    super.onCreate(savedInstanceState);

    // lock to portrait orientation
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    uiDelegate.initUi();
  }

  @NonNull
  @Override
  CamPreview createCamPreview() {
    // Created once; later calls reuse the same controller and preview.
    if (fdController == null) {
      fdController = createFaceController();
    }

    if (fdCamPreview == null) {
      // Looks up previewContainer, so the activity's layout must already be in place.
      fdCamPreview = new FDCamPreview(
          new FaceCamConfig(this), findViewById(R.id.previewContainer), this);
    }
    return fdCamPreview;
  }

  @NonNull
  abstract FDController createFaceController();

  @Override
  void enableCameraView() {
    super.enableCameraView();
    // Turning detection on also resets the preview's frame counter and releases its retained
    // frames, so each enable starts a fresh run.
    fdCamPreview.enableFaceDetection(true);
  }

  @Override
  void disableCameraView() {
    // Detection stops before the base class takes the camera view down.
    fdCamPreview.enableFaceDetection(false);
    super.disableCameraView();
  }

  @Override
  public final void faceDetectorFrame(Mat frame) {
    // Switched off before the hand-over, so no further frame reaches the controller while it
    // handles this one.
    fdCamPreview.enableFaceDetection(false);
    fdController.onFirstFaceFrame(frame);
  }

  @Override
  public void faceDetected() {
    // While a face is present, every frame is examined; after it leaves, frequency 2 examines
    // frames 0, 2, 4 and so on of a run.
    fdCamPreview.setFaceDetectorFrequency(1);
    onFaceDetected();
  }

  protected void onFaceDetected() {
  }

  @Override
  public void faceMovedAway() {
    fdCamPreview.setFaceDetectorFrequency(2);
    // The controller's UI update is posted before the subclass hook runs.
    fdController.onFaceMovedAway();
    onFaceMovedAway();
  }

  protected void onFaceMovedAway() {
  }

  @SuppressWarnings("WeakerAccess")
  @Override
  public void setSingleFrameCallback(@NonNull PreviewFrame.SingleFrameCallback callback) {
    fdCamPreview.setSingleFrameCallback(callback);
  }

  void initUiDelegate() {
    // Default plain UI; subclasses can override this to install another delegate.
    uiDelegate = new PlainUiDefault(this);
  }

}
