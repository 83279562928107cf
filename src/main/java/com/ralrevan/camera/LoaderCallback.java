package com.ralrevan.camera;

/**
 * Loader callback
 */
interface LoaderCallback {
  /**
   * FaceInternal.init accepts this; ElementFaceDetectActivity passes null.
   */
  void onLoaded();
}
