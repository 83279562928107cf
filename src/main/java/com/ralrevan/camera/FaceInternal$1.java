/*
 * Runnable for the loader thread: it builds the engine once, then calls the optional callback on
 * that same thread.
 */
package com.ralrevan.camera;

import android.content.Context;

import com.selrifen.jcp.generated.fcam;

/**
 * Runnable to load the face model.
 */
final class FaceInternal$1 implements Runnable {

  final Context val$context;
  final LoaderCallback val$loaderCallback;

  static {
    fcam.initialize();
    __scpClassInit();
  }

  FaceInternal$1(final Context context, LoaderCallback loaderCallback) {
    this.val$context = context;
    this.val$loaderCallback = loaderCallback;
  }

  @Override
  public void run() {
    FaceInternal.initFaceRecognition(val$context);
    // The callback may be null, as when ElementFaceDetectActivity starts the load.
    if (val$loaderCallback != null) {
      val$loaderCallback.onLoaded();
    }
  }

  static void __scpClassInit() {
  }
}
