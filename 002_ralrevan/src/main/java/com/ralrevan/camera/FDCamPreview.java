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
  synchronized native void enableFaceDetection(boolean enable);

  /**
   * Frequency at which camera frames are sent to RR.
   * Set the value to 1 for max frequency.
   */
  native void setFaceDetectorFrequency(int frequency);

  /**
   * Sets the face detected flag
   *
   * @param isFaceDetected face detected flag
   */
  native void setFaceDetected(boolean isFaceDetected);

  /**
   * Set face detection or enroll related flags.
   *
   */
  native void setAuthDetectParams(int end, FaceMode mode);

  /**
   * Get retained frames from RR
   */
  native Queue<Mat> getRetainFrames();

  /**
   * Synchronized on the same monitor as enableFaceDetection, so toggling detection never overlaps
   * a frame being handled.
   */
  @Override
  public synchronized native void onCameraFrame(PreviewFrame previewFrame);

  static native void __scpClassInit();
}
