package com.ralrevan.camera;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.ralrevan.facesdk.FaceRecResult;
import com.ralrevan.facesdk.FaceRecognition;

import java.util.HashMap;
import java.util.Map;

import org.opencv.core.Mat;

/**
 * Face pipeline controller: holds one DataHolder per frame to analyse, runs the face engine on
 * each holder's frame for its RunType and verifies the results against the enrolled features.
 */
abstract class FaceController extends FDController {

    static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Subclasses create it through initDataHolders, so its runtime type is their holder array.
     */
    DataHolder[] dhArray;
    DataHolder curDh;

    /**
     * Enrolled features of the user, one row per enrolled image; loaded by loadFeatureArray.
     */
    private float[][] featureArray;

    /**
     * Builds the holders before the subclass fields are initialised.
     *
     * @param size number of holders
     */
    FaceController(RecognitionCallback recognitionCallback, IFaceUiDelegate uiDelegate, int size) {
        super(recognitionCallback, uiDelegate);
        dhArray = initDataHolders(size);
        curDh = dhArray[0];
    }

    /**
     * Holder factory; the capture controllers override this one, the others initDataHolders_2.
     */
    DataHolder[] initDataHolders(int size) {
        return initDataHolders_2(size);
    }

    abstract DataHolder[] initDataHolders_2(int size);

    /**
     * Called once a holder's frame went through the engine and the error checks.
     *
     * @param completed number of holders done so far, i.e. the index of the next holder to run
     */
    abstract void onCompleted(DataHolder dh, int completed);

    /**
     * Runs the engine on each holder that has a frame, checks its result and reports it through
     * onCompleted.
     */
    protected void runDataHolderCall(DataHolder... dhs) {
        runDataHolders(dhs);
        for (DataHolder dh : dhs) {
            if (dh.mat == null) {
                continue;
            }
            DHErrorHandler.handleErrors(dh);
            onCompleted(dh, dh.index + 1);
        }
    }

    /**
     * Engine run only: fills each holder's faceRecResult from its frame for its RunType. Holders
     * without a frame are skipped.
     */
    void runDataHolders(DataHolder[] dhs) {
        FaceRecognition faceRecognition = FaceInternal.getFaceRecognition();
        Map<String, Object> params = CamConfig.CORE_MAP == null ? new HashMap<String, Object>() : CamConfig.CORE_MAP;
        for (DataHolder dh : dhs) {
            if (dh.mat == null) {
                continue;
            }
            FaceRecResult result;
            switch (FaceController$1.$SwitchMap$com$element$camera$FaceController$RunType[dh.runType.ordinal()]) {
                case 1:
                    result = faceRecognition.execFeatures(dh.mat);
                    break;
                case 2:
                    result = faceRecognition.execGaze(dh.mat, params, Range.ALL);
                    break;
                case 3:
                    result = faceRecognition.execFASPassive(dh.mat, params, Range.ALL);
                    break;
                case 4:
                    result = faceRecognition.execFASAll(dh.mat, params, Range.ALL);
                    break;
                default:
                    result = faceRecognition.execAll(dh.mat, params, Range.ALL);
                    break;
            }
            // A new result gets a new verdict; failureCount keeps counting.
            dh.faceRecResult = result;
            dh.error = Error.NO_ERROR;
        }
    }

    /**
     * True when the holder passed its checks and its features are nearer than
     * FaceInternal.VERIFICATION_THRESHOLD to one of the user's enrolled feature rows.
     */
    boolean verify(DataHolder dh) {
        if (dh.faceRecResult == null || dh.error != Error.NO_ERROR) {
            return false;
        }
        if (featureArray == null) {
            BaseFaceActivity activity = (BaseFaceActivity) recognitionCallback.getActivity();
            if (activity.userInfo == null || !loadFeatureArray(activity, activity.userInfo.userId)) {
                LOGGER.debug("verify on DH{}, no enrolled features", dh.index);
                return false;
            }
        }
        float[] features = dh.faceRecResult.getFaceFeatures();
        for (float[] enrolled : featureArray) {
            double sum = 0;
            for (int i = 0; i < Math.min(features.length, enrolled.length); i++) {
                double d = features[i] - enrolled[i];
                sum += d * d;
            }
            double distance = Math.sqrt(sum);
            LOGGER.debug("verify on DH{}, distance {}", dh.index, distance);
            if (distance < FaceInternal.VERIFICATION_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks curDh's result and returns its error.
     */
    Error checkError() {
        DHErrorHandler.handleErrors(curDh);
        return curDh.error;
    }

    /**
     * Verifies the processed holders: faceVerified on the first match, faceNotVerified otherwise.
     */
    void verifyFeatures() {
        AuthCallback callback = (AuthCallback) recognitionCallback;
        for (DataHolder dh : dhArray) {
            if (verify(dh)) {
                callback.faceVerified();
                return;
            }
        }
        callback.faceNotVerified();
    }

    /**
     * Runs the engine and the checks on all holders, then verifies them.
     */
    void runVerification() {
        runDataHolders(dhArray);
        for (DataHolder dh : dhArray) {
            if (dh.mat != null) {
                DHErrorHandler.handleErrors(dh);
            }
        }
        verifyFeatures();
    }

    /**
     * Loads the enrolled features of the user that verify compares against.
     *
     * @param userId the user id
     * @return true when the user has enrolled features
     */
    public boolean loadFeatureArray(@NonNull Context context, String userId) {
        featureArray = ProviderUtil.getFeatures2d(context, userId, ElementFaceSDK.sFaceMeta);
        return featureArray != null && featureArray.length > 0;
    }

    /**
     * The frame of one analysis step, its engine result and its error.
     */
    abstract static class DataHolder<T extends FaceController> implements PreviewFrame.SingleFrameCallback {
        final RunType runType;
        /**
         * The holder's slot in dhArray.
         */
        final int index;
        final T faceController;
        /**
         * null until a frame is captured.
         */
        Mat mat;
        FaceRecResult faceRecResult;
        Error error = Error.NO_ERROR;
        int failureCount;

        DataHolder(RunType runType, int index, T faceController) {
            this.runType = runType;
            this.index = index;
            this.faceController = faceController;
        }

        /**
         * A later call overwrites the error.
         */
        void setError(Error error) {
            this.error = error;
        }

        /**
         * Suffix of the file the holder's frame is saved to.
         */
        String getFileNameSuffix() {
            return String.valueOf(index);
        }
    }

    /**
     * What the engine runs on a holder's frame.
     */
    enum RunType {
        FEATURE, GAZE, PASSIVE, GAZE_PASSIVE, ALL;

        /**
         * Whether results of this run carry face features.
         */
        boolean isFeatureAvailable() {
            return this == FEATURE || this == ALL;
        }
    }

    enum Error {
        NO_ERROR, NO_FACE, INVALID, FAKE
    }

    interface AuthCallback extends RecognitionCallback {
        void faceVerified();

        void faceNotVerified();

        void fakeFace();

        void noFace();
    }

    interface EnrollCallback extends RecognitionCallback {
        void faceFeaturesExtracted(DataHolder dh);

        void noFace(DataHolder dh);

        void fakeFace(DataHolder dh);
    }
}
