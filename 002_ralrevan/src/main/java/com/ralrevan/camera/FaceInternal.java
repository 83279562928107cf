package com.ralrevan.camera;

import android.content.Context;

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
  static native void init(Context context, LoaderCallback callback);

  static native void initFaceRecognition(Context context);

  private static native byte[] readRawBytes(Context context, String packageName, String resName) throws
      NoSuchFieldException, IllegalAccessException, ClassNotFoundException;

  /**
   * FDController.detect treats a null detection result as no face.
   */
  static native FaceRecognition getFaceRecognition();

  static native void __scpClassInit();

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
