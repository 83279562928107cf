/*
 * Captures face frames instead of verifying them. The activity swaps in capture controllers that
 * turn frames into `Capture` objects (JPEG bytes plus a tag) and report them with a status string
 * to the subclass's `onImageCaptured`. In face mode, one feature frame is taken per holder and the
 * status depends on how many had no error. In gaze mode, the capture stops at the first dot whose
 * frame shows no face, and any frame not yet processed is checked at the end. `imageCaptured` then
 * sets the result and finishes on the main thread.
 */
package com.ralrevan.camera;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevan.common.image.MatUtils;
import com.selrifen.jcp.generated.scp;

import java.util.ArrayList;
import java.util.List;

public abstract class ElementFaceCaptureActivity extends ElementFaceAuthActivity
        implements Capture.CaptureCallback {

    private static String GLOBAL_FM_BUCKET;
    /**
     * Status strings passed to `onImageCaptured` and set as the result; assigned in
     * `__scpClassInit`.
     */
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
    FaceController createFaceController() {
        // Only `GAZE` mode gets the gaze capture controller; every other mode captures plain face
        // frames.
        if (getMode() == FaceMode.GAZE) {
            return new GazeCaptureController(this, uiDelegate);
        }
        return new FaceCaptureController(this, uiDelegate);
    }

    @Override
    @NonNull
    ApiController createApiController() {
        return new FaceCaptureApiApi(this);
    }

    /**
     * `captures` is null when nothing was captured; `captureStatus` is one of the `CAPTURE_`
     * constants.
     */
    public abstract void onImageCaptured(@Nullable final Capture[] captures,
                                         @NonNull final String captureStatus);

    /**
     * Hands the captures to onImageCaptured on the main thread, then ends the capture with the
     * status as its result.
     */
    public final void imageCaptured(final Capture[] captures, final String captureStatus) {
        runOnUiThread(() -> {
            onImageCaptured(captures, captureStatus);
            // A null array gives `RESULT_CANCELED` and any array gives `RESULT_OK`, even when only
            // some frames were valid; the status carries that detail.
            apiController.setResult(this, captures == null ? RESULT_CANCELED : RESULT_OK, captureStatus, -1);
            finish();
        });
    }

    /**
     * The holder's frame as JPEG, tagged with its file name suffix.
     */
    private static Capture toCapture(FaceController.DataHolder dataHolder) {
        Capture capture = new Capture();
        capture.tag = dataHolder.getFileNameSuffix();
        // The holder's `mat` must be set; its frame is encoded to JPEG bytes.
        capture.data = MatUtils.getJpgData(dataHolder.mat);
        return capture;
    }


    static class FaceCaptureApiApi extends AuthApi {

        FaceCaptureApiApi(final Activity activity) {
            super(activity, "capture", ElementFaceSDK.sFaceMeta);
        }
    }

    static class FaceCaptureController extends FaceAuthController {

        static {
            scp.initialize();
            __scpClassInit();
        }

        FaceCaptureController(final Capture.CaptureCallback callback,
                                     IFaceUiDelegate uiDelegate) {
            super(callback, uiDelegate, 2);
        }

        @Override
        FaceAuthController.DataHolder[] initDataHolders(final int len) {
            FaceAuthController.DataHolder[] dataHolders = new FaceAuthController.DataHolder[len];
            for (int i = 0; i < len; i++) {
                // Every holder runs `FEATURE` only, so `DHErrorHandler` grades it by face
                // detection and features alone.
                dataHolders[i] = new FaceAuthController.DataHolder(RunType.FEATURE, i, this);
            }
            return dataHolders;
        }

        @Override
        void onCompleted(final FaceAuthController.DataHolder dataHolder, final int index) {
            // one frame per holder, the first from the face detection
            if (index < dhArray.length) {
                // While `index` is below the holder count, the holder at `index` becomes current
                // and receives the next single frame. Once `index` reaches the count, all holders
                // are graded below.
                curDh = dhArray[index];
                recognitionCallback.setSingleFrameCallback(curDh);
                return;
            }
            final List<Capture> captures = new ArrayList<>();
            for (FaceController.DataHolder dh : dhArray) {
                if (dh.error == Error.NO_ERROR) {
                    captures.add(toCapture(dh));
                }
            }
            final String status;
            // With 2 holders: 0 valid frames gives `no_face` and a null array, 1 gives
            // `valid_captures`, and 2 gives `passed`.
            if (captures.isEmpty()) {
                status = CAPTURE_RESULT_NO_FACE;
            } else if (captures.size() < dhArray.length) {
                status = CAPTURE_STATUS_VALID_CAPTURES;
            } else {
                status = CAPTURE_RESULT_OK;
            }
            ((Capture.CaptureCallback) recognitionCallback).imageCaptured(
                    captures.isEmpty() ? null : captures.toArray(new Capture[0]), status);
        }

        @Override
        void onCompleted(final FaceController.DataHolder dh,
                                final int index) {
            // The general callback is narrowed to the auth holder overload; every holder here is
            // created as a `FaceAuthController.DataHolder`.
            onCompleted((FaceAuthController.DataHolder) dh, index);
        }

        @Override
        public native boolean loadFeatureArray(@NonNull final Context context, final String token);

        static void __scpClassInit() {
        }
    }

    static class GazeCaptureController extends GazeController {

        static {
            scp.initialize();
            __scpClassInit();
        }

        GazeCaptureController(final FDController.RecognitionCallback callback,
                                     IFaceUiDelegate uiDelegate) {
            super(callback, uiDelegate);
        }

        /**
         * As the gaze holders, with gaze and anti-spoofing only: captures are not compared.
         */
        @Override
        @NonNull
        GazeController.DataHolder[] initDataHolders(final int len) {
            final IGazeUiDelegate.GazeConfig config = GazeController.access$100(this);
            GazeController.DataHolder[] dataHolders = new GazeController.DataHolder[len];
            for (int i = 0; i < len; i++) {
                // `GAZE_PASSIVE` runs passive anti-spoofing then gaze, with no feature check. Each
                // holder takes the dot at its index in the configured sequence.
                dataHolders[i] = new GazeController.DataHolder(RunType.GAZE_PASSIVE, i, this);
                // null while FaceController's constructor asks for its placeholder
                if (config != null) {
                    dataHolders[i].cornerNumber = config.sequence[i];
                }
            }
            return dataHolders;
        }

        /**
         * After the holders (on the executor that processes them; in ultra mode they are processed
         * here): every dot's frame as a capture, the gaze passed when all of them passed.
         */
        @Override
        void verifyFeatures() {
            // Runs on AsyncTask's serial executor, off the calling thread; `imageCaptured` moves
            // its own work to the main thread.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                final List<Capture> captures = new ArrayList<>();
                boolean passed = true;
                for (FaceController.DataHolder dh : dhArray) {
                    // A dot with no frame fails the gaze but adds no capture.
                    if (dh.mat == null) {
                        passed = false;
                        continue;
                    }
                    // Holders not yet processed are run and graded here, so every frame counted
                    // has a result.
                    if (dh.faceRecResult == null) {
                        runDataHolders(new FaceController.DataHolder[]{dh});
                        DHErrorHandler.handleErrors(dh);
                    }
                    // One failing dot makes the whole status `gaze_failed`, while the captures
                    // still include every frame.
                    passed &= dh.error == Error.NO_ERROR;
                    captures.add(toCapture(dh));
                }
                ((Capture.CaptureCallback) recognitionCallback).imageCaptured(
                        captures.isEmpty() ? null : captures.toArray(new Capture[0]),
                        passed ? CAPTURE_RESULT_GAZE_OK : CAPTURE_RESULT_GAZE_FAILED);
            });
        }

        /**
         * A dot whose frame shows no face ends the capture at once.
         */
        @Override
        protected void onCountdownFinish(final int index) {
            final FaceController.DataHolder dh = dhArray[index];
            // `detect` must find a face on the stored frame; otherwise the capture ends with a
            // null array and `no_face`.
            if (dh.mat == null || !detect(dh.mat)) {
                // no further dot, nor a verification on a later countdown end
                currGazeDotIndex = -1;
                ((Capture.CaptureCallback) recognitionCallback).imageCaptured(null, CAPTURE_RESULT_NO_FACE);
                return;
            }
            // Only a dot whose frame shows a face goes on to the parent's countdown handling.
            super.onCountdownFinish(index);
        }

        @Override
        public native boolean loadFeatureArray(@NonNull final Context context, final String token);

        static void __scpClassInit() {
        }
    }

    static void __scpClassInit() {
        CAPTURE_RESULT_OK = "passed";
        CAPTURE_RESULT_GAZE_OK = "gaze_passed";
        CAPTURE_RESULT_GAZE_FAILED = "gaze_failed";
        CAPTURE_RESULT_NO_FACE = "no_face";
        CAPTURE_STATUS_VALID_CAPTURES = "valid_captures";
    }
}
