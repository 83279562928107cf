package com.ralrevan.camera;

import com.ralrevan.common.image.MatUtils;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Wrap NV12 preview frame and one channel frame with facilities to get converted frames
 */
class PreviewFrame {

  /**
   * Callback to pass one single frame
   */
  interface SingleFrameCallback {
    /**
     * @param singleFrame single frame to retrieve
     */
    void onSingleFrame(Mat singleFrame);
  }

  /**
   * NV12 buffer with height * 1.5 rows, e.g. 720 rows by 640 columns for a 640x480 frame.
   */
  private Mat yuvMat; //wrapper of frame buffer
  private Mat grayMat; //temp matrix for gray channel data processing
  private int width;
  private int height;

  PreviewFrame(Mat yuvMat, int width, int height) {
    this.yuvMat = yuvMat;
    this.grayMat = new Mat();
    this.width = width;
    this.height = height;
  }

  /**
   * Rotate a landscape camera frame to portrait
   *
   * @param in                 frame to convert
   * @param isFrontFacingCamera true for front facing camera, false for back facing
   * @param orientation        camera orientation in degrees
   * @return portrait frame
   */
  static Mat getPortrait(Mat in, boolean isFrontFacingCamera, int orientation) {
    // Portrait input is returned unchanged as the same object.
    if (MatUtils.isLandscape(in)) {
      // Front camera at 270 degrees rotates by -90, back camera at 270 by +90; any other
      // orientation takes the opposite turn.
      Mat out = isFrontFacingCamera ?
          (orientation == 270 ? MatUtils.rotateM90(in) : MatUtils.rotate90(in))
          :
          (orientation == 270 ? MatUtils.rotate90(in) : MatUtils.rotateM90(in));
      // The input is released after rotation, so callers must use only the returned Mat.
      in.release();
      in = out;
    }
    return in;
  }

  /**
   * Full color frame converted from the NV12 yuvMat
   *
   * @return color frame
   */
  Mat colorNv12() {
    Mat out = new Mat();
    Imgproc.cvtColor(yuvMat, out, Imgproc.COLOR_YUV2RGB_NV12, 3);
    return out;
  }

  /**
   * Convert full color frame yuvMat to BGR color Mat
   *
   * @return BGR color frame
   */
  Mat colorBgr() {
    Mat bgrMat = new Mat(width, height, CvType.CV_8UC3);
    Imgproc.cvtColor(yuvMat, bgrMat, Imgproc.COLOR_YUV2BGR_NV12);
    return bgrMat;
  }

  /**
   * Get one channel frame
   */
  Mat gray() {
    // An empty frame yields the unfilled grayMat, not a cropped view.
    if (yuvMat.cols() == 0 || yuvMat.rows() == 0) { //nothing to extract from an empty frame
      return grayMat;
    } else {
      // Channel 0 holds the Y plane followed by the UV rows; the submat keeps only the first
      // height rows, e.g. 480 of 720.
      Core.extractChannel(yuvMat, grayMat, 0);
      // The view shares grayMat's data, so the next gray() call overwrites it and release()
      // invalidates it.
      return grayMat.submat(0, height, 0, width);
    }
  }

  void release() {
    if (yuvMat != null) {
      yuvMat.release();
    }
    if (grayMat != null) {
      grayMat.release();
    }
  }

}
