/*
 * Base for face controllers. The static detect helpers run the shared engine and treat a null
 * result as no face. onFirstFaceFrame runs the subclass handler on the calling thread, then posts
 * the UI change to the main thread. onFaceMovedAway and hideUI are hooks whose overrides must call
 * super.
 */
package com.ralrevan.camera;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.ralrevan.facesdk.FaceRecResult;

import java.util.Map;
import java.util.TreeMap;

import org.opencv.core.Mat;

/**
 * Face detection controller
 */
abstract class FDController {

  final RecognitionCallback recognitionCallback;
  final IFaceUiDelegate uiDelegate;

  /**
   * Sorted report that starts with the concrete controller's simple class name under "controller".
   */
  final Map<String, Object> controllerReport = new TreeMap<>();

  FDController(RecognitionCallback recognitionCallback, IFaceUiDelegate uiDelegate) {
    this.recognitionCallback = recognitionCallback;
    this.uiDelegate = uiDelegate;
    controllerReport.put("controller", getClass().getSimpleName());
  }

  abstract void onFaceDetected(Mat full);

  final void onFirstFaceFrame(Mat grayFrame) {
    // Runs on the thread that delivered the frame; only the UI update moves to the main thread.
    onFaceDetected(grayFrame);
    // Views may be touched only on the main thread, so the delegate call is posted there.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        //UI update on face detected
        uiDelegate.doOnFaceDetected();
      }
    });
  }

  /**
   * Called when the detected face moves away
   */
  @CallSuper
  void onFaceMovedAway() {
    // Posted for the same main-thread reason; overrides must keep this by calling super.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        //UI update on face moves away
        uiDelegate.doOnFaceMovedAway();
      }
    });
  }

  /**
   * Called when controller about to be hidden from user view
   */
  @CallSuper
  void hideUI(boolean isDestroy) {
    // Only a destroy tears down the UI; a plain hide leaves the delegate's views in place.
    if (isDestroy) {
      uiDelegate.destroyUi();
    }
  }

  static boolean detect(Mat in) {
    return isDetected(FaceInternal.getFaceRecognition().execDetection(in));
  }

  static boolean detect(Mat in, Range range) {
    return isDetected(FaceInternal.getFaceRecognition().execDetection(in, range));
  }

  static boolean isDetected(FaceRecResult faceRecResult) {
    // A missing result counts as no face.
    return faceRecResult != null && faceRecResult.isFaceDetected();
  }

  interface FaceDetectorCallback {
    void faceDetectorFrame(Mat frame);
    void faceDetected();
    void faceMovedAway();
  }

  /**
   * Color frame callback for requesting color frames back to presenter
   */
  interface RecognitionCallback {
    void setSingleFrameCallback(@NonNull PreviewFrame.SingleFrameCallback callback);
    Activity getActivity();
  }
}
