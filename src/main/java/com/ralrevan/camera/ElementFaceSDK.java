/*
 * Entry point for the face SDK. initSDK starts the shared camera SDK, creates the face model
 * metadata and starts loading the face engine, and a loader callback marks the metadata ready.
 * sFaceMeta is read by other classes, such as the enrolment activity, so initSDK must run before
 * them.
 */
package com.ralrevan.camera;

import android.app.Application;
import android.content.Context;

import com.ralrevan.common.PrefsManager;

public class ElementFaceSDK {
    static BaseModelMeta sFaceMeta;

    static final String PREFS_KEY_DEBUG_MODE = "com.ralrevan.PREFS_KEY_DEBUG_MODE";

    public static void initSDK(Application application) {

        // init cameraSDK and locationManager
        ElementSDK.initialize(application);

        // init facemeta
        sFaceMeta = BaseModelMeta.initModality("face", "fe_001");

        FaceInternal.init(application.getBaseContext(), new LoaderCallback() {
            @Override
            public void onLoaded() {
                // isReady stays false until this callback fires, so the model reads as not ready
                // while loading is under way.
                sFaceMeta.isReady = true;
            }
        });

        // Debug mode is switched on only for app ids with this prefix; otherwise the stored
        // preference is left as it was.
        if (CameraInternal.APP_ID.startsWith("com.ralrevan")) {
            enableDebugMode(application.getBaseContext(), true);
        }
    }

    public static void enableDebugMode(
        Context context, boolean enable) {
        PrefsManager.getInstance(context).putValue(PREFS_KEY_DEBUG_MODE, enable);
    }

    public static boolean isEnrolled(
        Context context,
        String applicant) {
        // Looks the user up with the "face" entry of CameraInternal.META_MAP rather than with
        // sFaceMeta.
        return ProviderUtil.isUserEnrolled(context, applicant, CameraInternal.META_MAP.get("face"));
    }
}
