package com.ralrevan.camera;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrifen.jcp.generated.scp;

/**
 * Subclasses must implement onImageCaptured. imageCaptured is final, so this part of the capture
 * path cannot be overridden.
 */
public abstract class ElementFaceCaptureActivity extends ElementFaceAuthActivity
        implements Capture.CaptureCallback {

    /**
     * The CAPTURE_* fields are public but not final, so any code can reassign them. All of them
     * are null until assigned.
     */
    private static String GLOBAL_FM_BUCKET;
    public static String CAPTURE_RESULT_OK;
    public static String CAPTURE_RESULT_GAZE_OK;
    public static String CAPTURE_RESULT_GAZE_FAILED;
    public static String CAPTURE_RESULT_NO_FACE;
    public static String CAPTURE_STATUS_VALID_CAPTURES;

    static {
        scp.initialize();
        __scpClassInit();
    }

    @Override
    @NonNull
    native FaceController createFaceController();

    @Override
    @NonNull
    native ApiController createApiController();

    /**
     * captures may be null and must be checked before indexing. captureStatus is annotated
     * non-null.
     */
    public abstract void onImageCaptured(@Nullable final Capture[] captures,
                                         @NonNull final String captureStatus);

    public final native void imageCaptured(final Capture[] captures, final String captureStatus);


    static class FaceCaptureApiApi extends AuthApi {

        FaceCaptureApiApi(final Activity activity) {
            // Always uses the name capture, and reads ElementFaceSDK.sFaceMeta at construction
            // time.
            super(activity, "capture", ElementFaceSDK.sFaceMeta);
        }
    }

    static class FaceCaptureController extends FaceAuthController {

        static {
            // Nested classes initialize on their own, so this block runs separately from the outer
            // class's block.
            scp.initialize();
            __scpClassInit();
        }

        FaceCaptureController(final Capture.CaptureCallback callback,
                                     IFaceUiDelegate iFaceUI) {
            // Always passes a fixed 2 as the third FaceAuthController argument.
            super(callback, iFaceUI, 2);
        }

        @Override
        native FaceAuthController.DataHolder[] initDataHolders(final int len);

        /**
         * Java picks between the two onCompleted overloads by the static type of the holder passed
         * in.
         */
        @Override
        native void onCompleted(final FaceAuthController.DataHolder dataHolder, final int index);

        @Override
        native void onCompleted(final FaceController.DataHolder dh,
                                final int index);

        @Override
        public native boolean loadFeatureArray(@NonNull final Context context, final String token);

        static native void __scpClassInit();
    }

    static class GazeCaptureController extends GazeController {

        static {
            scp.initialize();
            __scpClassInit();
        }

        GazeCaptureController(final FDController.RecognitionCallback callback,
                                     IFaceUiDelegate iFaceUI) {
            super(callback, iFaceUI);
        }

        @Override
        @NonNull
        native GazeController.DataHolder[] initDataHolders(final int len);

        @Override
        native void verifyFeatures();

        @Override
        protected native void onCountdownFinish(final int index);

        @Override
        public native boolean loadFeatureArray(@NonNull final Context context, final String token);

        static native void __scpClassInit();
    }

    static native void __scpClassInit();
}
