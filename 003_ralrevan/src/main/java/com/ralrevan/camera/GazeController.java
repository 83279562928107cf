package com.ralrevan.camera;

import android.app.Activity;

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
            IGazeUiDelegate.GazeConfig tmpConfig = (IGazeUiDelegate.GazeConfig) IGazeUiDelegate.GazeConfig.fromJson(new String(configBuffer),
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

    native DataHolder[] initDataHolders(int sequenceNum);

    private native DataHolder[] initDataHolders();

    synchronized native void onFaceDetected(Mat mat);

    @Override
    native void verifyFeatures();

    @Override
    public native void startDoingGaze();

    @Override
    public native void captureFaceFrame();

    @Override
    public native void onOneGazeDone();

    native boolean isNoError();

    protected native void onCountdownFinish(int dotNumber);

    final native void moveToNextGazeDot();

    native void onCompleted(DataHolder dh, int status);

    @Override
    native void onCompleted(FaceController.DataHolder dh, int status);

    @Override
    native FaceController.DataHolder[] initDataHolders_2(int sequenceNum);

    static native void access$001(GazeController controller);

    static native IGazeUiDelegate.GazeConfig access$100(GazeController controller);

    static native long access$200(GazeController controller);

    static native boolean access$300(GazeController controller);

    static native long access$400(GazeController controller);

    static native int access$508(GazeController controller);

    static native int access$500(GazeController controller);

    static native long access$402(GazeController controller, long value);

    static native void __scpClassInit();

    /**
     * Holder for one gaze capture, bound to its controller.
     */
    static class DataHolder extends FaceController.DataHolder<GazeController> {
        int cornerNumber;

        static {
            scp.initialize();
            __scpClassInit();
        }

        DataHolder(FaceController.RunType type, int sequence, GazeController controller) {
            super(type, sequence, controller);
        }

        @Override
        public native void onSingleFrame(Mat mat);

        @Override
        native String getFileNameSuffix();

        static native void __scpClassInit();
    }
}
