/*
 * Runs face detection and, after a face is seen on two consecutive examined frames, hands the
 * subclass a single JPEG-encoded gray frame. On create it starts loading the face engine and
 * supplies a FaceCaptureController as the face controller. FDActivity turns detection off as it
 * passes each face frame to the controller. The controller then either turns detection back on to
 * wait for the next frame or builds one Capture. It returns that Capture with status "passed"
 * through imageCaptured to onImageCaptured. A face moving away resets the count.
 */
package com.ralrevan.camera;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevan.common.image.MatUtils;

import org.opencv.core.Mat;

/**
 * 捕捉成功后将返回单一图片对象
 */
public abstract class ElementFaceDetectActivity extends FDActivity implements Capture.CaptureCallback {

  /**
   * Status string sent with every capture; the controller sends no other status.
   */
  public static final String CAPTURE_RESULT_OK = "passed";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The engine loads on a thread of its own, and no callback is passed, so nothing here waits
    // for it to finish.
    FaceInternal.init(getBaseContext(), null);
  }

  @Override
  @NonNull
  FDController createFaceController() {
    // The activity itself is the callback, so the capture comes back through imageCaptured.
    return new FaceCaptureController(this, uiDelegate);
  }

  public abstract void onImageCaptured(@Nullable Capture[] img, @NonNull String status);

  @Override
  public final void imageCaptured(Capture[] img, String status) {
    onImageCaptured(img, status);
  }

  static class FaceCaptureController extends FDController {

    /**
     * Number of face frames needed in a row: the first arrival makes the count 1 and turns
     * detection back on, and the second makes it 2 and captures.
     */
    private static final int CONSECUTIVE_DETECT = 2;

    /**
     * Face frames seen since the last onFaceMovedAway.
     */
    private int consecutiveCounter;

    FaceCaptureController(Capture.CaptureCallback callback, IFaceUiDelegate uiDelegate) {
      super(callback, uiDelegate);
    }

    @Override
    void onFaceDetected(Mat gray) {
      // The count is reset only in onFaceMovedAway. After a capture detection stays off until
      // enableCameraView.
      ++consecutiveCounter;
      if (consecutiveCounter >= CONSECUTIVE_DETECT) {
        Capture capture = new Capture();
        capture.tag  = "";
        // Only the portrait gray frame is encoded; the tag is left empty.
        capture.data = MatUtils.getJpgData(gray);

        ((Capture.CaptureCallback) recognitionCallback).imageCaptured(
            new Capture[] { capture }, CAPTURE_RESULT_OK);
      } else {
        // FDActivity switched detection off to hand over this frame; the next one is needed too.
        ((FDActivity) recognitionCallback.getActivity()).fdCamPreview.enableFaceDetection(true);
      }
    }

    @Override
    @CallSuper
    void onFaceMovedAway() {
      super.onFaceMovedAway();
      // Cleared after super has posted the move-away UI update, so the next face has to be seen
      // twice again.
      consecutiveCounter = 0;
    }
  }
}
