package com.ralrevan.camera;

/**
 * Face detection modes
 */
enum FaceMode {
  /**
   * Passed to FDCamPreview.setAuthDetectParams to choose detection flags.
   */
  ORIGINAL,
  GAZE,
  RANGE
}
