/*
 * Wraps a native face engine. A constructor loads the landmark, recognition, gaze, cutout, screen,
 * print and quality models, either from file paths through jniInit or from byte buffers through
 * jniInitMem, and release or finalization frees them through jniDeInit. Each public exec method is
 * one call to recognize with a fixed set of check flags. recognize turns those flags and the
 * params map into thresholds, crops the frame to the range's centred region, and passes it to the
 * RGBA or BGR native entry, which returns a FaceRecResult. All instance natives are synchronized,
 * so calls on one object run one at a time.
 */
package com.ralrevan.facesdk;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.ralrevan.camera.Range;
import com.ralrevan.common.log.Logger;
import com.selrifen.jcp.generated.fcam;

import java.util.Collections;
import java.util.Map;

import org.opencv.core.Mat;

/**
 * The face recognition sdk.
 * Please refer to the api for details of how to initialize and use different functionality.
 */
public class FaceRecognition {

    static {fcam.initialize(); __scpClassInit(); }
    private static Logger LOGGER;

    //
    // Internals
    //

    private static String FACE_SDK_LIBRARY;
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


    private long mNativeFaceRecContext;

    /**
     * The model paths stay empty unless the path constructor sets them; the byte-buffer
     * constructor never assigns them.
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
        // Starts the engine with every path empty, because the fields still hold their "" initial
        // values at this point.
        jniInit(mLandMarkPath, mFaceRecModelPath, mGazeModelPath, mCutoutModelPath, mScreenModelPath, mPrintModelPath, mQAModelPath);
    }

    public FaceRecognition(String landMarkPath, String faceRecModelPath, String gazeModelPath, String cutoutModelPath
            , String screenModelPath, String printModelPath, String QAModelPath)
    {
        // The fields are assigned before jniInit, so the call reads the caller's paths and not the
        // empty defaults.
        mFaceRecModelPath = faceRecModelPath;
        mLandMarkPath = landMarkPath;
        mGazeModelPath = gazeModelPath;
        mCutoutModelPath = cutoutModelPath;
        mScreenModelPath = screenModelPath;
        mPrintModelPath = printModelPath;
        mQAModelPath = QAModelPath;
        jniInit(mLandMarkPath, mFaceRecModelPath, mGazeModelPath, mCutoutModelPath, mScreenModelPath, mPrintModelPath, mQAModelPath);
    }

    public FaceRecognition(byte[] landMarkModelBuff, byte[] faceRecModelBuff, byte[] gazeModelBuff, byte[] cutoutModelBuff
            , byte[] screenModelBuff, byte[] printModelBuff,byte[] QAModelBuff)
    {
        // The models come from the buffers, so the path fields keep their empty values for the
        // life of the object.
        jniInitMem(landMarkModelBuff, faceRecModelBuff, gazeModelBuff, cutoutModelBuff, screenModelBuff, printModelBuff, QAModelBuff);
    }

    public void release() {
        jniDeInit();
    }

    @Override
    protected void finalize() throws Throwable {
        // Calls release so the native engine is freed when the object is collected, then lets the
        // superclass finalizer run.
        release();
        super.finalize();
    }


    public FaceRecResult execDetection(@NonNull Mat inputMat) {
        // Uses Range.ALL as the detection region.
        return execDetection(inputMat, Range.ALL);
    }


    public FaceRecResult execDetection(@NonNull Mat inputMat, final Range rangeRatio) {
        // Every check flag is false, so recognize passes -1 for all five thresholds.
        return recognize(inputMat, Collections.<String, Object>emptyMap(), rangeRatio, false, false, false, false, false);
    }

    @Keep
    private synchronized native FaceRecResult jniMatRecognizeRGBa(long matAddr, int faceAspectRatio, int fasGazeThr,
                                                                  float fasCutoutThr, float fasScreenThr,
                                                                  float fasPrintThr, float fasQAThr);
    @Keep
    private synchronized native FaceRecResult jniMatRecognizeBGR(long matAddr, int faceAspectRatio, int fasGazeThr,
                                                                 float fasCutoutThr, float fasScreenThr,
                                                                 float fasPrintThr, float fasQAThr);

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


    public FaceRecResult execFeatures(@NonNull Mat inputMat) {
        // Makes the same call as execDetection with Range.ALL; only the method name differs.
        return recognize(inputMat, Collections.<String, Object>emptyMap(), Range.ALL, false, false, false, false, false);
    }

    public FaceRecResult execGaze(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range range) {
        return recognize(mat, params, range, true, false, false, false, false);
    }


    public FaceRecResult execGazeFas(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range range) {
        // Turns on gaze, cutout, screen and print, the same flags as execFASAll; the quality check
        // stays off.
        return recognize(mat, params, range, true, true, true, true, false);
    }

    public FaceRecResult execCutout(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range rangeRatio) {
        return recognize(mat, params, rangeRatio, false, true, false, false, false);
    }


    public FaceRecResult execScreen(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range rangeRatio) {
        return recognize(mat, params, rangeRatio, false, false, true, false, false);
    }


    public FaceRecResult execPrint(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range rangeRatio) {
        return recognize(mat, params, rangeRatio, false, false, false, true, false);
    }

    /**
     * Cutout, screen and print, with the quality score.
     */
    public FaceRecResult execFASPassive(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range rangeRatio) {
        return recognize(mat, params, rangeRatio, false, true, true, true, true);
    }

    /**
     * Cutout, screen and print only.
     */
    public FaceRecResult execFASPassiveOnly(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range rangeRatio) {
        return recognize(mat, params, rangeRatio, false, true, true, true, false);
    }

    public FaceRecResult execFASAll(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range rangeRatio) {
        return recognize(mat, params, rangeRatio, true, true, true, true, false);
    }

    public FaceRecResult execAll(@NonNull Mat mat, @NonNull Map<String, Object> params, final Range rangeRatio) {
        // Turns on every check, including quality, which execFASAll leaves off.
        return recognize(mat, params, rangeRatio, true, true, true, true, true);
    }

    /**
     * Runs the engine on the range's region of the frame: the centred detectionParams[0] x [1]
     * part, where a face narrower than detectionParams[2] of the region does not count. Each check
     * left out gets a negative threshold, and its score stays -1 (not available). Thresholds come
     * from params ("fasGazeThr", "fasCutoutThr", "fasScreenThr", "fasPrintThr", "fasQAThr"),
     * else the engine's defaults.
     */
    private FaceRecResult recognize(Mat mat, Map<String, Object> params, Range range, boolean gaze, boolean cutout,
                                    boolean screen, boolean print, boolean qa) {
        // The gaze threshold is cast to int for the native call, so a params value of 35.7 becomes
        // 35. The other thresholds pass through as floats.
        int fasGazeThr = gaze ? (int) threshold(params, "fasGazeThr", 40) : -1;
        float fasCutoutThr = cutout ? threshold(params, "fasCutoutThr", 0.1f) : -1;
        float fasScreenThr = screen ? threshold(params, "fasScreenThr", 0.9f) : -1;
        float fasPrintThr = print ? threshold(params, "fasPrintThr", 10) : -1;
        float fasQAThr = qa ? threshold(params, "fasQAThr", 20) : -1;
        // With a 640x480 frame and p = {0.5, 0.5, 0.2}, width is 320 and height is 240. Then left
        // is (640-320)/2 = 160 and top is (480-240)/2 = 120, so the region spans rows 120..360 and
        // columns 160..480. When the leftover is odd, integer halving puts the extra pixel on the
        // right or bottom side.
        float[] p = range.detectionParams;
        int width = Math.round(mat.cols() * p[0]);
        int height = Math.round(mat.rows() * p[1]);
        int left = (mat.cols() - width) / 2;
        int top = (mat.rows() - height) / 2;
        // submat gives a view that shares the frame's pixels, so the native call reads the
        // caller's data without a copy.
        Mat region = mat.submat(top, top + height, left, left + width);
        // The ratio reaches the native code as a whole percentage: 0.2 becomes 20, and 0.123
        // rounds to 12.
        int minFace = Math.round(p[2] * 100);
        // Four channels are RGBA frames; BGR and gray frames take the other entry.
        FaceRecResult result = mat.channels() == 4
                ? jniMatRecognizeRGBa(region.getNativeObjAddr(), minFace, fasGazeThr, fasCutoutThr, fasScreenThr, fasPrintThr, fasQAThr)
                : jniMatRecognizeBGR(region.getNativeObjAddr(), minFace, fasGazeThr, fasCutoutThr, fasScreenThr, fasPrintThr, fasQAThr);
        // Runs only after the native call has returned. It frees the view's header; the full frame
        // stays owned by the caller.
        region.release();
        return result;
    }

    private static float threshold(Map<String, Object> params, String key, float defaultValue) {
        // A missing key, a null value, or a non-Number such as the string "0.5" falls back to
        // defaultValue. Any Number, Integer or Double alike, is converted with floatValue.
        Object value = params.get(key);
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    static void __scpClassInit() {
    }
}
