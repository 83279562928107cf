package com.ralrevan.camera;

import android.app.Activity;
import android.os.AsyncTask;

import com.ralrevan.common.io.ResourceIOUtils;
import com.ralrevan.face.R;
import com.selrifen.jcp.generated.scp;

import org.opencv.core.Mat;

/**
 * The {@code GazeController} handles the flow of Gaze verification.
 */
class GazeController extends FaceController implements IGazeUiDelegate.Callback {
    /**
     * Per-controller copy of the parsed config, so the random dot count and sequence are drawn
     * once for each controller.
     */
    private final IGazeUiDelegate.GazeConfig config;
    /**
     * -1 until the first dot is chosen; GazeEnrollController moves it to 0 on the first detected
     * face.
     */
    int currGazeDotIndex = -1;
    private long gazeInitialTime = 0;
    private long gazeFrameTime = 0;
    private boolean ultraActive;
    private int ultraGazeCurDhIndex = 0;
    final Activity host;

    // Binds the natively implemented members of this class.
    static {
        scp.initialize();
        __scpClassInit();
    }

    GazeController(
            final FDController.RecognitionCallback callback,
            final IFaceUiDelegate uiDelegate) {
        this(callback, uiDelegate, R.raw.gaze_auth);
    }

    /**
     * Loads the gaze config from the given raw resource and hands it to the UI delegate. The
     * delegate must implement IGazeUiDelegate; any other type throws RuntimeException.
     */
    GazeController(FDController.RecognitionCallback callback, IFaceUiDelegate uiDelegate, int resId) {
        super(callback, uiDelegate, 1);

        if (uiDelegate instanceof IGazeUiDelegate) {
            host = callback.getActivity();
            byte[] configBuffer = ResourceIOUtils.readRawResource(
                    host.getBaseContext(), resId);
            // The parsed object is only a template; initWith copies it into a fresh config and
            // then draws the random values.
            IGazeUiDelegate.GazeConfig tmpConfig = IGazeUiDelegate.GazeConfig.fromJson(new String(configBuffer),
                    IGazeUiDelegate.GazeConfig.class);
            this.config = new IGazeUiDelegate.GazeConfig();
            this.config.initWith(tmpConfig);
            ((IGazeUiDelegate) uiDelegate).init(this, this.config);
            // Holders must exist before curDh is pointed at the first one.
            dhArray = initDataHolders();
            curDh = ((DataHolder[]) dhArray)[0];
        }
        else {
            throw new RuntimeException("must implement IGazeUiDelegate");
        }
    }

    /**
     * One holder per dot, looking at the dot's corner; each runs the whole engine (anti-spoofing,
     * gaze and features). FaceController's constructor asks for its placeholder before config is
     * set, so that one has corner 0.
     */
    DataHolder[] initDataHolders(int sequenceNum) {
        DataHolder[] dataHolders = new DataHolder[sequenceNum];
        for (int i = 0; i < sequenceNum; i++) {
            dataHolders[i] = new DataHolder(RunType.ALL, i, this);
            if (config != null) {
                dataHolders[i].cornerNumber = config.sequence[i];
            }
        }
        return dataHolders;
    }

    private DataHolder[] initDataHolders() {
        return initDataHolders(config.sequence.length);
    }

    /**
     * The first face frame only starts the gaze UI; the frames of the dots are taken on the
     * countdown ticks.
     */
    synchronized void onFaceDetected(Mat mat) {
        mat.release();
    }

    /**
     * Runs after the holders: on the serial executor that processes them, or in ultra mode in
     * UltraGazeVerificationTask, which processes them first.
     */
    @Override
    void verifyFeatures() {
        if (config.isUltra()) {
            new UltraGazeVerificationTask(this, new GazeController$2(this)).execute();
        } else {
            AsyncTask.SERIAL_EXECUTOR.execute(new GazeController$2(this));
        }
    }

    /**
     * Starts the dots once the curtain is gone: the first dot, or the current one again when the
     * gaze was stopped on it.
     */
    @Override
    public void startDoingGaze() {
        config.reset();
        gazeInitialTime = System.currentTimeMillis();
        if (currGazeDotIndex == -1) {
            moveToNextGazeDot();
        } else {
            host.runOnUiThread(new GazeController$1(this));
        }
    }

    /**
     * Takes the next frame for the current dot; in ultra mode frames are sampled every
     * ultraFrameInterval ms until the dot's countdown ends, the latest one kept.
     */
    @Override
    public void captureFaceFrame() {
        if (config.isUltra()) {
            ultraGazeCurDhIndex = currGazeDotIndex;
            ultraActive = true;
            new GazeController$3(this).run();
        } else {
            gazeFrameTime = System.currentTimeMillis();
            recognitionCallback.setSingleFrameCallback(curDh);
        }
    }

    @Override
    public void onOneGazeDone() {
        ultraActive = false;
        // -1: no dot under way (the gaze is stopped before the first dot or after the last)
        if (currGazeDotIndex != -1) {
            onCountdownFinish(currGazeDotIndex);
        }
    }

    /**
     * Whether curDh passed its checks; otherwise reports noFace or fakeFace. A dot without a
     * processed frame counts as no face.
     */
    boolean isNoError() {
        final Error error = curDh.faceRecResult == null ? Error.NO_FACE : checkError();
        if (error == Error.NO_ERROR) {
            return true;
        }
        if (error == Error.NO_FACE) {
            ((AuthCallback) recognitionCallback).noFace();
        } else {
            ((AuthCallback) recognitionCallback).fakeFace();
        }
        return false;
    }

    /**
     * The next dot, or the verification after the last one.
     */
    protected void onCountdownFinish(int dotNumber) {
        if (dotNumber + 1 < dhArray.length) {
            moveToNextGazeDot();
        } else {
            // the gaze is over: a later countdown end (a stopped gaze) must not verify again
            currGazeDotIndex = -1;
            verifyFeatures();
        }
    }

    /**
     * After the last dot the sequence starts over (enrolment takes dots until it has its images).
     */
    final void moveToNextGazeDot() {
        currGazeDotIndex = (currGazeDotIndex + 1) % dhArray.length;
        curDh = dhArray[currGazeDotIndex];
        host.runOnUiThread(new GazeController$1(this));
    }

    /**
     * The holder's checks ran in runDataHolderCall; they are reported when the dots are done.
     */
    void onCompleted(DataHolder dh, int completed) {
        LOGGER.debug("gaze on DH{} at corner {}: {}", dh.index, dh.cornerNumber, dh.error);
    }

    @Override
    void onCompleted(FaceController.DataHolder dh, int completed) {
        onCompleted((DataHolder) dh, completed);
    }

    @Override
    FaceController.DataHolder[] initDataHolders_2(int sequenceNum) {
        return initDataHolders(sequenceNum);
    }

    /**
     * FaceController's verification, for access$001.
     */
    private void superVerifyFeatures() {
        super.verifyFeatures();
    }

    static void access$001(GazeController controller) {
        controller.superVerifyFeatures();
    }

    static IGazeUiDelegate.GazeConfig access$100(GazeController controller) {
        return controller.config;
    }

    static long access$200(GazeController controller) {
        return controller.gazeInitialTime;
    }

    static boolean access$300(GazeController controller) {
        return controller.ultraActive;
    }

    static native long access$400(GazeController controller);

    static native int access$508(GazeController controller);

    static int access$500(GazeController controller) {
        return controller.ultraGazeCurDhIndex;
    }

    static long access$402(GazeController controller, long value) {
        return controller.gazeFrameTime = value;
    }

    static void __scpClassInit() {
    }

    /**
     * Holder for one gaze capture, bound to its controller.
     */
    static class DataHolder extends FaceController.DataHolder<GazeController> {
        int cornerNumber;

        static {
            scp.initialize();
            __scpClassInit();
        }

        DataHolder(FaceController.RunType type, int index, GazeController controller) {
            super(type, index, controller);
        }

        /**
         * The frame is processed on the serial executor, off the camera thread. In ultra mode it is
         * only kept (the latest of the dot) and processed after the last dot.
         */
        @Override
        public void onSingleFrame(Mat mat) {
            final GazeController controller = faceController;
            if (controller.config.isUltra()) {
                // a frame asked for while the dot was sampled may come after it ended
                if (!controller.ultraActive || controller.ultraGazeCurDhIndex != index) {
                    mat.release();
                    return;
                }
                if (this.mat != null) {
                    this.mat.release();
                }
                this.mat = mat;
                return;
            }
            this.mat = mat;
            AsyncTask.SERIAL_EXECUTOR.execute(new GazeController$DataHolder$1(this));
        }

        @Override
        String getFileNameSuffix() {
            return index + "_" + FaceInternal.CORNERS[cornerNumber];
        }

        static void __scpClassInit() {
        }
    }
}
