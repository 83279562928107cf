/*
 * Base activity for face capture. It turns intent extras into a face mode, a UI delegate and the
 * matching auth or enroll controller. An ApiController is built in onCreate and then checks resume
 * and finish. Resume ends the activity early if the controller already holds a result, and finish
 * lets it fill in a default result. onPreviewSize works out a centred detection rectangle on the
 * main thread and passes it to the preview and the UI delegate.
 */
package com.ralrevan.camera;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.ralrevan.common.text.ComTextUtils;
import com.ralrevan.face.BuildConfig;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

abstract class BaseFaceActivity extends FDActivity {

    static final Logger LOGGER = LogUtils.getLogger();

    public static final String EXTRA_FACE_MODE = "com.ralrevan.EXTRA_FACE_MODE";
    public static final String EXTRA_UI_DELEGATE = "com.ralrevan.EXTRA_UI_DELEGATE";

    public static final String EXTRA_TUTORIAL = "com.ralrevan.EXTRA_TUTORIAL";
    public static final String EXTRA_SECONDARY_TUTORIAL = "com.ralrevan.EXTRA_SECONDARY_TUTORIAL";
    public static final String EXTRA_LIVENESS_DETECTION = "com.ralrevan.EXTRA_LIVENESS_DETECTION";

    // meta of face SDK
    private static final String REPORT_VERSION = "face.20190403";

    ApiController apiController;
    UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The api controller runs its licence, api and user checks as it is built. Its userInfo is
        // copied here only after the superclass has finished creating.
        apiController = createApiController();
        super.onCreate(savedInstanceState);
        userInfo = apiController.userInfo;
    }

    @NonNull
    abstract ApiController createApiController();

    @Override
    protected void onResume() {
        super.onResume();
        // After the superclass resumes, the controller can finish the activity at once if its
        // checks already set a result.
        apiController.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fdController.hideUI(true);
    }

    @Override
    public void finish() {
        // The controller must get its say before super.finish, so the result intent is set while
        // the activity is still finishing.
        apiController.onActivityFinish(this);
        super.finish();
    }

    public void onPreviewSize(final int previewWidth, final int previewHeight) {
        // The work is posted to the main looper because it updates views and the UI delegate, so
        // callers on other threads can use it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final float widthFactor = Range.NEAR.detectionParams[0];
                final float heightFactor = Range.NEAR.detectionParams[1];

                Rect rect = new Rect();
                // The horizontal bounds scale previewHeight and the vertical bounds scale
                // previewWidth. For example, if widthFactor were 0.6 with a previewHeight of 480,
                // left = 480 × 0.2 = 96 and right = 480 × 0.8 = 384, a span centred on 240.
                float left = previewHeight * (0.5f - widthFactor / 2);
                float top = previewWidth * (0.5f - heightFactor / 2);
                float right = previewHeight * (0.5f + widthFactor / 2);
                float bottom = previewWidth * (0.5f + heightFactor / 2);
                RectF pRectF = new RectF(left, top, right, bottom);
                // roundOut widens the float bounds to the smallest integer Rect that encloses
                // them, so the box never shrinks when rounded.
                pRectF.roundOut(rect);
                fdCamPreview.translatePreviewRect(rect);
                drawPreviewRect(rect);
                uiDelegate.onDetectionBoundReady(rect);
            }
        });
    }

    @NonNull
    public final String getModality() {
        return ElementFaceSDK.sFaceMeta.modality.name();
    }

    @NonNull
    FaceController createFaceController() {
        // For enroll, only GAZE has its own controller. RANGE and ORIGINAL both fall back to the
        // default enroll controller with the mode's image limit.
        if ("enroll".equals(apiController.api)) {
            switch (getMode()) {
                case GAZE:
                    return new GazeEnrollController(this, uiDelegate);
                default:
                    return new FaceEnrollController(this, uiDelegate, getMaxEnrollImages());
            }
        }
        // Should handle user auth
        switch (getMode()) {
            case GAZE:
                return new GazeController(this, uiDelegate);
            case RANGE:
                return new RangeController(this, uiDelegate);
            case ORIGINAL:
            default:
                return new FaceAuthController(this, uiDelegate, FaceInternal.MAX_VERIFICATION_ATTEMPTS);
        }
    }


    @NonNull
    FaceMode getMode() {
        // The liveness extra overrides any face mode extra and forces GAZE.
        if (getIntent().getBooleanExtra(EXTRA_LIVENESS_DETECTION, false)) {
            return FaceMode.GAZE;
        }
        final String faceModeCode = getIntent().getStringExtra(EXTRA_FACE_MODE);
        for (FaceMode mode : FaceMode.values()) {
            // The match ignores case, so "gaze" selects GAZE. A missing extra (null) matches no
            // mode and falls through to ORIGINAL.
            if (mode.name().equalsIgnoreCase(faceModeCode)) {
                return mode;
            }
        }
        // use original when invalid extra
        return FaceMode.ORIGINAL;
    }

    int getMaxEnrollImages() {
        // RANGE has no case of its own, so it uses the default enroll image limit.
        switch (getMode()) {
            case GAZE:
                return FaceInternal.MAX_DEFAULT_GAZE_ENROLL_IMAGES;
            case ORIGINAL:
            default:
                return FaceInternal.MAX_DEFAULT_ENROLL_IMAGES;
        }
    }

    protected int getLayoutResId() {
        return uiDelegate.getLayoutId();
    }

    void initUiDelegate() {
        // [Start] UI
        final String uiName = getIntent().getStringExtra(EXTRA_UI_DELEGATE);
        boolean isFancyUi = true;
        // A missing or blank UI name, or exactly "Flower", keeps the fancy UI. Any other name
        // selects the plain one.
        if (!ComTextUtils.isEmptyOrWhitespace(uiName) && !"Flower".equals(uiName)) {
            isFancyUi = false;
        }
        switch (getMode()) {
            case GAZE:
                if (isFancyUi) {
                    uiDelegate = reflectUiDelegate("com.ralrevan.camera.FancyUiGaze");
                }
                // If the fancy class could not be loaded or built, reflectUiDelegate returned null
                // and the plain gaze UI is used instead.
                if (uiDelegate == null) {
                    uiDelegate = new PlainUiGaze(this);
                }
                break;
            case RANGE:
                // RANGE always uses the plain UI, whatever the UI extra says.
                uiDelegate = new PlainUiRange(this);
                break;
            case ORIGINAL:
            default:
                if (isFancyUi) {
                    uiDelegate = reflectUiDelegate("com.ralrevan.camera.FancyUiDefault");
                }
                if (uiDelegate == null) {
                    uiDelegate = new PlainUiDefault(this);
                }
                break;
        }
        // --- [End] UI
    }

    private IFaceUiDelegate reflectUiDelegate(String clzNameFancyUi) {
        try {
            Class<?> clazz = Class.forName(clzNameFancyUi);
            // The class needs a public constructor that takes a BaseFaceActivity, because
            // getConstructor only finds public ones.
            final Constructor<?> ctor = clazz.getConstructor(BaseFaceActivity.class);
            return (IFaceUiDelegate) ctor.newInstance(this);
        } catch (Exception e) {
            LOGGER.debug("Cannot find {}", clzNameFancyUi);
            return null;
        }
    }

    /**
     * Builds a new map on every call, so callers can add their own entries without affecting other
     * reports.
     */
    static Map<String, Object> getNewFaceReport() {
        Map<String, Object> report = new HashMap<>();
        report.put("threshold", FaceInternal.VERIFICATION_THRESHOLD);
        report.put("ver", REPORT_VERSION);
        report.put("models", BuildConfig.FACE_INFO);
        return report;
    }

}
