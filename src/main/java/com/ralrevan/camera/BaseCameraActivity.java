/*
 * Abstract camera screen that subclasses complete by supplying a CamPreview. In onCreate it sets
 * the window flags, inflates a fixed layout and registers for preview sizes. Resume restarts the
 * preview and registers for single frames, and the first frame fades out a curtain and enables the
 * stencil text. Pause stops the camera and finishes the activity, so the screen is not kept in the
 * background. isCameraReady follows those transitions. The class also holds string keys for intent
 * extras, API names and response codes.
 */
package com.ralrevan.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.ralrevan.common.text.TimeTextUtils;
import com.ralrevan.face_cam.R;

import org.opencv.core.Mat;

/**
 * Base activity for the camera screens: sets up the window, the layout and the camera preview.
 */
abstract class BaseCameraActivity extends BaseActivity implements PreviewFrame.SingleFrameCallback, CamController.PreviewSizeCallback {
    /**
     * Profile Id or unique user identifier
     */
    public static final String EXTRA_ELEMENT_USER_ID = "com.ralrevan.EXTRA_ELEMENT_USER_ID";

    /**
     * Client application identifier.
     */
    public static final String EXTRA_USER_APP_ID = "com.ralrevan.EXTRA_USER_APP_ID";

    /**
     * Biometrics modality constant used to specify the biometrics modality to be used to authenticate the user
     */
    public static final String EXTRA_MODALITY = "com.ralrevan.EXTRA_MODALITY";

    /**
     * Allows screenshots to be taken during authentication.
     */
    public static final String EXTRA_ALLOW_SCREENSHOTS = "com.ralrevan.EXTRA_ALLOW_SCREENSHOTS";

    /**
     * Constant used to specify the API to be used to authenticate, identify, enroll or capture the user
     */
    public static final String EXTRA_API = "com.ralrevan.EXTRA_API";

    /**
     * Extras of each response holding key/value strings.
     */
    public static final String EXTRA_RESULTS = "com.ralrevan.EXTRA_RESULTS";

    // api
    public static final String API_AUTH = "auth";
    public static final String API_IDENTIFY = "identify";
    public static final String API_ENROLL = "enroll";
    public static final String API_CAPTURE = "capture";

    // response codes
    public static final String USER_ENROLLED = "USER_ENROLLED";
    public static final String USER_NOT_FOUND = "USER_NOT_FOUND";
    public static final String USER_NOT_ENROLLED = "USER_NOT_ENROLLED";
    public static final String USER_FEATURE_VERSION_MISMATCHED = "USER_FEATURE_VERSION_MISMATCHED";
    public static final String USER_VERIFIED = "USER_VERIFIED";
    public static final String USER_NOT_VERIFIED = "USER_NOT_VERIFIED";
    public static final String USER_FAKE = "USER_FAKE";
    public static final String USER_PROCESSED = "USER_PROCESSED";
    public static final String ENROLL_CANCELLED = "ENROLL_CANCELLED";
    public static final String AUTH_CANCELLED = "AUTH_CANCELLED";
    public static final String UNAUTHORIZED_APP_ID = "UNAUTHORIZED_APP_ID";
    public static final String UNSUPPORTED_API = "UNSUPPORTED_API";
    public static final String UNSUPPORTED_MODALITY = "UNSUPPORTED_MODALITY";

    // cam
    boolean isCameraReady = false;

    // ui
    TextView stencilText;

    /**
     * Set once per instance from the creation time, formatted to seconds; it is not refreshed on
     * resume.
     */
    String taskId = TimeTextUtils.formatTimeSecs(System.currentTimeMillis());

    CamPreview camPreview;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // prevent screen dimming / locking
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Setting visibility replaces any existing system UI flags with fullscreen alone.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Disable screenshots if required
        if (!getIntent().getBooleanExtra(EXTRA_ALLOW_SCREENSHOTS, false) ) {
            // The extra defaults to false, so screenshots and screen recording are blocked unless
            // the caller explicitly passes true.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        super.onCreate(savedInstanceState);

        // Calls the superclass directly because this class's own setContentView overloads all
        // throw.
        super.setContentView(getLayoutResId());

        // The layout must contain stencilText, otherwise the next line throws a
        // NullPointerException.
        stencilText = findViewById(R.id.stencilText);
        // Stays disabled until onSingleFrame reports the first preview frame.
        stencilText.setEnabled(false);

        // Runs only after the layout is inflated, so a subclass can look up preview views from it;
        // the result must be non-null for the next call.
        camPreview = createCamPreview();
        camPreview.addPreviewSizeCallback(this);
    }

    @NonNull
    abstract CamPreview createCamPreview();

    @Override
    protected void attachBaseContext(Context base) {
        // apply the forced language, if one is configured
        String language = base.getString(R.string.forcedLanguage);
        // A null or empty forcedLanguage string keeps the device locale.
        if (!TextUtils.isEmpty(language)) {
            super.attachBaseContext(BaseActivity.setNewLocale(base, language));
        } else {
            super.attachBaseContext(base);
        }
    }


    /**
     * Default is a no-op; subclasses override it to react to the preview size.
     */
    @Override
    public void onPreviewSize(int width, int height) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // reset() starts the preview and marks the camera ready before camPreview.onResume(); the
        // single-frame callback is re-registered on every resume.
        reset();
        enableCameraView();
        camPreview.setSingleFrameCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        disableCameraView();
        // Finishes on every pause unless already finishing; on the mock device isFinishing()
        // always reports false, so finish() is called there too.
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * All three setContentView overloads throw, so the layout can only come from getLayoutResId()
     * and be extended through includeLayout().
     */
    @Override
    public final void setContentView(int layoutResID) {
        throw new UnsupportedOperationException("custom layout is not supported");
    }

    @Override
    public final void setContentView(View view) {
        throw new UnsupportedOperationException("custom layout is not supported");
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("custom layout is not supported");
    }

    /**
     * An overriding layout needs stencilText and curtain, and elementCameraRoot if includeLayout()
     * is used.
     */
    @LayoutRes
    protected int getLayoutResId() {
        return R.layout.activity_element_camera;
    }

    void drawPreviewRect(Rect r) {
    }

    /**
     * Each failure (no inflater, no elementCameraRoot, or an inflate that returns null) is logged
     * and returns without throwing, so nothing is added.
     */
    protected void includeLayout(int childLayoutId) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            LOGGER.error("includeLayout error - null inflater");
            return;
        }

        ViewGroup target = findViewById(R.id.elementCameraRoot);
        if (target == null) {
            LOGGER.error("includeLayout error - unable to find R.id.elementCameraRoot");
            return;
        }

        // Inflating with a null parent ignores the child root's XML layout params, so addView
        // applies the container's default params.
        View child = inflater.inflate(childLayoutId, null);
        if (child == null) {
            LOGGER.error("includeLayout error - invalid childLayoutId: {}", childLayoutId);
            return;
        }

        target.addView(child);
    }

    @NonNull
    public final Activity getActivity() {
        return this;
    }

    /**
     * Marks the camera not ready at once, then after the delay, on the main thread, restarts the
     * preview; exceptions from resumePreview are only printed, not propagated.
     */
    protected final void recapture(long delayInMillis) {
        isCameraReady=false;
        LOGGER.debug("recapture: {}", delayInMillis);
        handle(delayInMillis, new Runnable() {
            @Override
            public void run() {
                reset();
                try {
                    camPreview.resumePreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    void enableCameraView() {
        LOGGER.debug("resuming cam view");
        camPreview.onResume();
        isCameraReady = true;
    }

    void disableCameraView() {
        LOGGER.debug("pausing cam view");
        camPreview.onPause();
        isCameraReady = false;
    }


    protected void takePicture() {
        camPreview.takePicturePressed();
    }

    /**
     * Used on resume and in recapture; it always sets isCameraReady to true after starting the
     * preview.
     */
    protected void reset() {
        camPreview.startCameraPreview();
        isCameraReady = true;
    }

    @Override
    public void onSingleFrame(Mat frame) {
        // The frame may arrive off the UI thread, so the view changes are posted to it; each call
        // restarts the fade-out animation.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.curtain).startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out));
                stencilText.setEnabled(true);
            }
        });

    }
}
