package com.ralrevan.camera;

import android.content.Context;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.ralrevan.facesdk.FaceRecognition;
import com.selrifen.jcp.generated.fcam;

/**
 * RR initialization handler
 */
public class FaceInternal {

  /**
   * No Java code here assigns these; they are reached through the native bindings.
   */
  private static FaceRecognition sFaceRecognition;
  private static Object sFaceModelLock;

  static Logger LOGGER;

  /* ===================================================== *
   *                  JNI BINDINGS
   * ===================================================== */
  /**
   * Loads the face engine on a thread of its own; callback, if given, hears when it is ready.
   */
  static void init(Context context, LoaderCallback callback) {
    new Thread(new FaceInternal$1(context, callback), "FaceModelLoader").start();
  }

  /**
   * Builds the engine once. Its models come with the engine library, so none are read here.
   */
  static void initFaceRecognition(Context context) {
    synchronized (sFaceModelLock) {
      if (sFaceRecognition == null) {
        sFaceRecognition = new FaceRecognition();
        LOGGER.debug("face engine ready");
      }
    }
  }

  private static native byte[] readRawBytes(Context context, String packageName, String resName) throws
      NoSuchFieldException, IllegalAccessException, ClassNotFoundException;

  /**
   * FDController.detect treats a null detection result as no face.
   */
  static FaceRecognition getFaceRecognition() {
    // Waits for a load in progress.
    synchronized (sFaceModelLock) {
      return sFaceRecognition;
    }
  }

  static void __scpClassInit() {
    LOGGER = LogUtils.getLogger();
    sFaceModelLock = new Object();
    CORNERS = new String[]{"top_left", "top_right", "bottom_left", "bottom_right"};
    VERIFICATION_THRESHOLD = 0.5;
    MAX_VERIFICATION_ATTEMPTS = 3;
    MAX_DEFAULT_ENROLL_IMAGES = 3;
    MAX_DEFAULT_GAZE_ENROLL_IMAGES = 4;
    MAX_GAZE_ENROLL_RETRIES = 3;
    MAX_RETAIN_FRAMES = 5;
  }

  static String[] CORNERS;

  static double VERIFICATION_THRESHOLD;
  static int MAX_VERIFICATION_ATTEMPTS;
  static int MAX_DEFAULT_ENROLL_IMAGES;
  static int MAX_DEFAULT_GAZE_ENROLL_IMAGES;
  static int MAX_GAZE_ENROLL_RETRIES;
  static int MAX_RETAIN_FRAMES;

  static {
    // fcam.initialize must run before __scpClassInit; both run once when the class loads.
    fcam.initialize();
    __scpClassInit();
  }

}
