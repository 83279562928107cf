package com.ralrevan.facesdk;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.ralrevan.camera.Range;
import com.ralrevan.common.log.Logger;
import com.selrifen.jcp.generated.fcam;

import java.util.Map;

import org.opencv.core.Mat;

/**
 * The face recognition sdk.
 * Please refer to the api for details of how to initialize and use different functionality.
 */
public class FaceRecognition {

    static {fcam.initialize(); __scpClassInit(); }
    /**
     * Has no Java initializer.
     */
    private static Logger LOGGER;

    //
    // Internals
    //

    private static String FACE_SDK_LIBRARY;
    /**
     * These mode values have no Java initializer and are not read by Java code in this class.
     */
    private static int DETECTION;
    private static int RECOGNITION;
    private static int FAS_GAZE;
    private static int FAS_CUTOUT;
    private static int FAS_SCREEN;
    private static int FAS_PRINT;
    private static int FAS_PASSIVE;
    private static int FAS_ALL;
    private static int FAS_PASSIVE_ONLY;
    private static int ALL;
    private static int FAST_DETECTION;


    /**
     * Holds a native handle as a long. No Java code here reads or writes it.
     */
    private long mNativeFaceRecContext;

    /**
     * Paths default to "", so the no-arg constructor passes empty strings to jniInit.
     */
    private String mFaceRecModelPath = "";
    private String mLandMarkPath = "";
    private String mGazeModelPath = "";
    private String mCutoutModelPath = "";
    private String mScreenModelPath = "";
    private String mPrintModelPath = "";
    private String mQAModelPath = "";

    @Keep
    private synchronized native  int  jniInit(String landMarkPath, String faceRecModelPath, String gazeModelPath,
                                              String cutoutModelPath, String screenModelPath, String printModelPath, String QAModelPath);


    @Keep
    private synchronized native  int  jniInitMem(byte[] landMarkBuff, byte[] faceRecModelBuff, byte[] gazeModelBuff,
                                                 byte[] cutoutModelBuff, byte[]screenModelBuff, byte[] printModelBuff, byte[] QAModelBuff);




    @Keep
    private synchronized native  int  jniDeInit();

    @Keep
    private static native synchronized void jniNativeClassInit();


    //
    public FaceRecognition() {
        // The status returned by jniInit is not checked, so construction completes whatever it
        // returns.
        String landmarkPath = mLandMarkPath;
        String faceRecModelPath = mFaceRecModelPath;
        String gazeModelPath = mGazeModelPath;
        String cutoutModelPath = mCutoutModelPath;
        String screenModelPath = mScreenModelPath;
        String printModelPath = mPrintModelPath;
        String qaModelPath = mQAModelPath;
        jniInit(landmarkPath, faceRecModelPath, gazeModelPath, cutoutModelPath, screenModelPath, printModelPath, qaModelPath);
    }

    public FaceRecognition(String landMarkPath, String faceRecModelPath, String gazeModelPath, String cutoutModelPath
            , String screenModelPath, String printModelPath, String QAModelPath)
    {
        // The fields are stored first, so the instance keeps the paths that were passed to native
        // init.
        mFaceRecModelPath = faceRecModelPath;
        mLandMarkPath = landMarkPath;
        mGazeModelPath = gazeModelPath;
        mCutoutModelPath = cutoutModelPath;
        mScreenModelPath = screenModelPath;
        mPrintModelPath = printModelPath;
        mQAModelPath = QAModelPath;
        String landmarkPath = mLandMarkPath;
        String faceRecModelPath1 = mFaceRecModelPath;
        String gazeModelPath1 = mGazeModelPath;
        String cutoutModelPath1 = mCutoutModelPath;
        String screenModelPath1 = mScreenModelPath;
        String printModelPath1 = mPrintModelPath;
        String qaModelPath1 = mQAModelPath;
        // As in the no-arg constructor, the jniInit status is not checked.
        jniInit(landmarkPath, faceRecModelPath1, gazeModelPath1, cutoutModelPath1, screenModelPath1, printModelPath1, qaModelPath1);
    }

    public FaceRecognition(byte[] landMarkModelBuff, byte[] faceRecModelBuff, byte[] gazeModelBuff, byte[] cutoutModelBuff
            , byte[] screenModelBuff, byte[] printModelBuff,byte[] QAModelBuff)
    {
        // Path fields stay "" with buffer-based init. The jniInitMem status is not checked.
        jniInitMem(landMarkModelBuff, faceRecModelBuff, gazeModelBuff, cutoutModelBuff, screenModelBuff, printModelBuff, QAModelBuff);
    }

    public native void release();

    /**
     * Runs only when the garbage collector finalizes the object, at no fixed time.
     */
    @Override
    protected native void finalize() throws Throwable;


    public native FaceRecResult execDetection(@NonNull Mat inputMat);


    public native FaceRecResult execDetection(@NonNull Mat inputMat, final Range rangeRatio);

    /**
     * matAddr is an OpenCV Mat native address, so that Mat must not be released during the call.
     * Its pixel order must be RGBA here and BGR for the next method.
     */
    @Keep
    private synchronized native FaceRecResult jniMatRecognizeRGBa(long matAddr, int faceAspectRatio, int fasGazeThr,
                                                                  float fasCutoutThr, float fasScreenThr,
                                                                  float fasPrintThr, float fasQAThr);
    @Keep
    private synchronized native FaceRecResult jniMatRecognizeBGR(long matAddr, int faceAspectRatio, int fasGazeThr,
                                                                 float fasCutoutThr, float fasScreenThr,
                                                                 float fasPrintThr, float fasQAThr);

    /**
     * Takes two native Mat addresses, and both must stay live for the call.
     */
    @Keep
    private synchronized native FaceRecResult jniMatFASReflectionBGR(long capture, long frame, int minDistanceSize, float ValueH,
                                                                     float ValueS, float ValueV);

    /**
     * native recognition method taking an image file path
     * @return                      Face recognition result
     */
    @Keep
    private synchronized native FaceRecResult jniRecognize(String filePath, int faceAspectRatio, int fasGazeThr,
                                                           float fasCutoutThr, float fasScreenThr,
                                                           float fasPrintThr, float fasQAThr);


    public native FaceRecResult execFeatures(@NonNull Mat inputMat);

    /**
     * The params map must be non-null, like the Mat.
     */
    public native FaceRecResult execGaze(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range range);


    public native FaceRecResult execGazeFas(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range range);

    public native FaceRecResult execCutout(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range rangeRatio);


    public native FaceRecResult execScreen(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range rangeRatio);


    public native FaceRecResult execPrint(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range rangeRatio);

    public native FaceRecResult execFASPassive(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range rangeRatio);

    public native FaceRecResult execFASPassiveOnly(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range rangeRatio);

    public native FaceRecResult execFASAll(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range rangeRatio);

    public native FaceRecResult execAll(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range rangeRatio);

    static native void __scpClassInit();
}
