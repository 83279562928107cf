package com.ralrevan.camera;

import android.view.ViewGroup;

import com.selrifen.jcp.generated.fcam;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.opencv.core.Mat;

/**
 * Camera Preview to enable face detector
 */
class FDCamPreview extends CamPreview {

  private static int FACE_DETECTOR_FREQ;
  private static int FRAME_SKIPPER;

  private final FDController.FaceDetectorCallback faceDetectorCallback;
  private final Queue<Mat> frameQueue;

  private int frameCounter;
  private boolean isFaceDetected;
  private boolean isEnabled;
  private int frameRetainerSize;
  private Range detectRange;

  /**
   * Matches the value FDActivity.faceMovedAway restores.
   */
  private int faceDetectorFrequency = 2;

  static {
    // Runs once at class load, before any instance or native call.
    fcam.initialize();
    __scpClassInit();
  }

  FDCamPreview(CamConfig camConfig, ViewGroup sharedContainer, FDController.FaceDetectorCallback faceDetectorCallback) {
    super(camConfig, sharedContainer);
    this.faceDetectorCallback = faceDetectorCallback;
    frameQueue = new LinkedBlockingQueue<>();
  }

  /* ================ *
   *   JNI METHODS    *
  /* ================ */

  /**
   * Enables or disables the face detector
   *
   * @param enable enable
   */
  synchronized void enableFaceDetection(boolean enable) {
    isEnabled = enable;
    if (enable) {
      // A run starts with its next frame and no retained frames. Whether a face is there carries
      // over, so a face gone meanwhile is reported as moved away.
      frameCounter = 0;
      Mat retained;
      while ((retained = frameQueue.poll()) != null) {
        retained.release();
      }
    }
  }

  /**
   * Frequency at which camera frames are sent to RR.
   * Set the value to 1 for max frequency.
   */
  void setFaceDetectorFrequency(int frequency) {
    faceDetectorFrequency = frequency;
  }

  /**
   * Sets the face detected flag
   *
   * @param isFaceDetected face detected flag
   */
  void setFaceDetected(boolean isFaceDetected) {
    this.isFaceDetected = isFaceDetected;
  }

  /**
   * Set face detection or enroll related flags.
   *
   */
  void setAuthDetectParams(int retainSize, FaceMode mode) {
    frameRetainerSize = retainSize;
    // The range flow starts on the far face; the others detect within the near bound that
    // BaseFaceActivity draws.
    detectRange = mode == FaceMode.RANGE ? Range.CUSTOM_FAR : Range.CUSTOM_NEAR;
  }

  /**
   * Get retained frames from RR
   */
  Queue<Mat> getRetainFrames() {
    return frameQueue;
  }

  /**
   * Synchronized on the same monitor as enableFaceDetection, so toggling detection never overlaps
   * a frame being handled.
   */
  @Override
  public synchronized void onCameraFrame(PreviewFrame previewFrame) {
    super.onCameraFrame(previewFrame);
    // The first frame of a run is examined, then every faceDetectorFrequency-th one.
    if (!isEnabled || frameCounter++ % faceDetectorFrequency != 0) {
      return;
    }
    Mat gray = previewFrame.gray();
    Mat frame = PreviewFrame.getPortrait(gray, camController.isFrontFacing(), getCameraFeatures().sensorOrientation);
    if (frame == gray) {
      // gray is a view that the next frame overwrites
      frame = gray.clone();
    }
    boolean detected = detectRange == null ? FDController.detect(frame) : FDController.detect(frame, detectRange);
    if (!detected) {
      frame.release();
      if (isFaceDetected) {
        isFaceDetected = false;
        faceDetectorCallback.faceMovedAway();
      }
      return;
    }
    // The newest face frames of the run are kept, oldest dropped first.
    frameQueue.offer(frame.clone());
    while (frameQueue.size() > (frameRetainerSize > 0 ? frameRetainerSize : FaceInternal.MAX_RETAIN_FRAMES)) {
      frameQueue.poll().release();
    }
    if (!isFaceDetected) {
      isFaceDetected = true;
      faceDetectorCallback.faceDetected();
    }
    // The callback owns the frame; FDActivity switches detection off when it takes it.
    faceDetectorCallback.faceDetectorFrame(frame);
  }

  static void __scpClassInit() {
  }
}
