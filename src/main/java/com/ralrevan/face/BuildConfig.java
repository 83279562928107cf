package com.ralrevan.face;

import com.selrifen.jcp.generated.scp;

public final class BuildConfig {
    public static String APPLICATION_ID;
    public static boolean DEBUG;
    public static String FACE;
    public static String[] FACE_INFO;
    public static String FACE_VERSION;
    public static String BUILD_TYPE;
    public static String I_LOG_TAG;
    public static String LOG_IDENTIFIER;
    public static String FLAVOR;
    public static int VERSION_CODE;
    public static String VERSION_NAME;

    static {
        scp.initialize();
        __scpOldClassInit();
    }

    static void __scpOldClassInit() {
        DEBUG = false;
        APPLICATION_ID = "com.ralrevan.face";
        BUILD_TYPE = "release";
        FLAVOR = "";
        VERSION_CODE = 11699;
        VERSION_NAME = "1.1.1";
        FACE = "face";
        FACE_VERSION = "fe_001";
        I_LOG_TAG = "ElementFaceSDK";
        LOG_IDENTIFIER = "e5t-";
        FACE_INFO = new String[]{
                "fas_xy_003", "fas_print_000", "fas_screen_000", "dg_face_align_v3", "fas_cutout_006",
                "fas_multi_000", FACE_VERSION + "_1", FACE_VERSION + "_2", FACE + "_" + FACE_VERSION};
    }
}
