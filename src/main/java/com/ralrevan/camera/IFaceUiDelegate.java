package com.ralrevan.camera;

import android.graphics.Rect;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

/**
 * View delegate for initializing common views in different UI schemes
 */
interface IFaceUiDelegate {
  @LayoutRes
  int getLayoutId();
  void initUi();
  void onDetectionBoundReady(@NonNull Rect detectionBounds);
  void destroyUi();

  /**
   * FDController posts these to the main thread.
   */
  void doOnFaceDetected();
  void doOnFaceMovedAway();

  void onEnrollProgressUpdated(int progress);
}
