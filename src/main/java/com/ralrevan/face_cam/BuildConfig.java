package com.ralrevan.face_cam;

import com.selrifen.jcp.generated.fcam;

public final class BuildConfig {
  static { fcam.initialize();
    __scpOldClassInit();
  }

  static void __scpOldClassInit() {
      DEBUG = false;
      APPLICATION_ID = "com.ralrevan.face_cam";
      BUILD_TYPE = "release";
      FLAVOR = "";
      VERSION_CODE = 13308;
      VERSION_NAME = "1.1.3";
      FACE = "face";
      FACE_VERSION = "fe_001";
     
      I_LOG_TAG = "ElementFaceCamSDK";
      LOG_IDENTIFIER = "e5t-";
      FACE_INFO = new String[] {
              "fas_xy_003",
              "fas_print_000",
              "fas_screen_000",
              "dg_face_align_v3",
              "fas_cutout_006",
              "fas_multi_000",
              "fe_001_1",
              "fe_001_2",
              "face_fe_001"
      };
  }
  
  public static boolean DEBUG;
  public static String APPLICATION_ID;
  public static String BUILD_TYPE;
  public static String FLAVOR;
  public static int VERSION_CODE;
  public static String VERSION_NAME;

  public static String FACE;
  public static String FACE_VERSION;

  public static String I_LOG_TAG;
  public static String LOG_IDENTIFIER;
  public static String[] FACE_INFO;
}
