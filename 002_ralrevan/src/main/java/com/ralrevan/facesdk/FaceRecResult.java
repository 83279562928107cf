package com.ralrevan.facesdk;

import android.graphics.Point;

import com.ralrevan.common.base.GsonBase;
import com.selrifen.jcp.generated.fcam;

import java.util.ArrayList;

/**
 * Holds the result for one face. Nearly every accessor is native, and no Java code in this class
 * reads the fields below.
 */
public class FaceRecResult extends GsonBase {
    static { fcam.initialize();
        __scpClassInit(); }
    /**
     * Has no Java initializer, so it keeps its default of 0 unless __scpClassInit assigns it.
     */
    public static int FEATURE_SIZE;
    private String mLabel;
    // the rect of the face, created with two corner points
    // mLeft : top left x
    // mTop  : top left y
    // mRight : bottom right x
    // mBottom : bottom right y
    private int mLeft, mTop, mRight, mBottom;
    // landmark points
    private ArrayList<Point> mLandmarkPoints = new ArrayList<Point>();
    /**
     * Fixed at 256 slots whatever FEATURE_SIZE holds.
     */
    private float[] mFeatures = new float[256];
    private float mBlurryValue;// blurry value means shaking of the sample when to take a photo
    private float mHeadPoseAngle;
    private float mRealFace;
    /**
     * These scores start at -1 rather than 0.
     */
    private float mGazeScreenRatioY = -1;
    private float mGazeScreenRatioX = -1;
    // face anti spoofing of cutout
    private float mFASCutout = -1;
    // face anti spoofing of screen
    private float mFASScreen = -1;
    // face anti spoofing of print
    private float mFASPrint = -1;
    private float mQAScore = -1;
    private float mFASReflection = -1;

    /**
     * Leaves mLabel null.
     */
    public FaceRecResult() {
    }

    public FaceRecResult(String label) {
        mLabel = label;
    }

    public native boolean isFaceDetected();

    /**
     * check if cutout fas is available or not
     * @return true if the cutout fas is done, false otherwise
     */
    public native boolean isFASCutoutAvailable();

    /**
     * check if screen fas is available or not
     * @return true if the screen fas is done, false otherwise
     */
    public native boolean isFASScreenAvailable();

    /**
     * check if print fas is available or not
     * @return true if the print fas is done, false otherwise
     */
    public native boolean isFASPrintAvailable();

    /**
     *
     * @return true if it is real (fas)
     */
    public native boolean isFaceRealCutout();

    /**
     *
     * @return true if it is real (fas)
     */
    public native boolean isFaceRealScreen();

    /**
     *
     * @return true if it is real (fas)
     */
    public native boolean isFaceRealPrint();

    /**
     * return true if gaze fas is done.
     * @return
     */
    public native boolean isFASGazeAvailable();

    /**
     * return true if gaze is real (the gaze is moving)
     * @param fasGazeThr the threshold of gaze score set by the user
     *                   it is used to compare the gaze score generated from sdk
     * @return true if gaze is real (the gaze is moving)
     */
    public native boolean isFaceRealGaze(int fasGazeThr);

    /**
     * Fields are exposed only through these native methods. Their bounds, such as the idx range
     * for setFaceFeatures, are checked outside Java.
     */
    public native boolean isFaceFeaturesAvailable();

    /**
     * Return the rectangle of the face
     * @return the rect is expressed as [topleftX, topleftY, bottomRightX, bottomRightY]
     */
    public native int[] getFaceRectangle();

    /**
     * Get the label of the face
     * @return the label associated with the face
     */
    public native String getLabel();

    /**
     * The boolean result reports whether the point was added.
     */
    public native boolean addLandmark(int x, int y);

    public native ArrayList<Point> getFaceLandmarks();

    public native boolean setFaceFeatures(int idx, float value);

    public native float[] getFaceFeatures();

    public native boolean setGazeScreenRatioY(float ratioY);

    public native float getGazeY();

    public native boolean setGazeScreenRatioX(float ratioX);

    public native float getGazeX();

    public native boolean setFASCutout(float scoreCutout);

    public native float getFASCutout();

    public native boolean setFASScreen(float scoreScreen);

    public native float getFASScreen();

    public native boolean setFASPrint(float scorePrint);

    public native float getFASPrint();

    public native boolean setQAScore(float score);

    public native float getQAScore();

    public native boolean setFASReflection(float nReflectScore);

    public native float getFASReflection();

    public native float getBlurryValue();

    public native float getFaceHeadPose();

    public native float getRealFace();

    public native boolean setRealFace(float realFace);

    static native void __scpClassInit();
}
