package com.ralrevan.facesdk;

import android.graphics.Point;

import com.ralrevan.common.base.GsonBase;
import com.selrifen.jcp.generated.fcam;

import java.util.ArrayList;

/**
 * Holds the result for one face. The face engine fills the fields below; the accessors read
 * them.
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

    public boolean isFaceDetected() {
        return mRight > mLeft && mBottom > mTop;
    }

    /**
     * check if cutout fas is available or not
     * @return true if the cutout fas is done, false otherwise
     */
    public boolean isFASCutoutAvailable() {
        return mFASCutout >= 0;
    }

    /**
     * check if screen fas is available or not
     * @return true if the screen fas is done, false otherwise
     */
    public boolean isFASScreenAvailable() {
        return mFASScreen >= 0;
    }

    /**
     * check if print fas is available or not
     * @return true if the print fas is done, false otherwise
     */
    public boolean isFASPrintAvailable() {
        return mFASPrint >= 0;
    }

    /**
     *
     * @return true if it is real (fas): the score, 0..1, is at least one half
     */
    public boolean isFaceRealCutout() {
        return mFASCutout >= 0.5f;
    }

    /**
     *
     * @return true if it is real (fas): the score, 0..1, is at least one half
     */
    public boolean isFaceRealScreen() {
        return mFASScreen >= 0.5f;
    }

    /**
     *
     * @return true if it is real (fas): the score, 0..1, is at least one half
     */
    public boolean isFaceRealPrint() {
        return mFASPrint >= 0.5f;
    }

    /**
     * return true if gaze fas is done.
     * @return
     */
    public boolean isFASGazeAvailable() {
        return mGazeScreenRatioX >= 0 && mGazeScreenRatioY >= 0;
    }

    /**
     * return true if gaze is real: it looks at the given corner of the screen
     * @param cornerNumber the corner the gaze must look at: 0 top left, 1 top right, 2 bottom left,
     *                     3 bottom right (the callers pass the gaze dot's corner)
     * @return true if the gaze ratios fall in that quarter of the screen
     */
    public boolean isFaceRealGaze(int cornerNumber) {
        boolean right = mGazeScreenRatioX >= 0.5f;
        boolean bottom = mGazeScreenRatioY >= 0.5f;
        return isFASGazeAvailable() && cornerNumber == (bottom ? 2 : 0) + (right ? 1 : 0);
    }

    /**
     * Features are available when any of them is non-zero; setFaceFeatures checks its idx range.
     */
    public boolean isFaceFeaturesAvailable() {
        for (float feature : mFeatures) {
            if (feature != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the rectangle of the face
     * @return the rect is expressed as [topleftX, topleftY, bottomRightX, bottomRightY]
     */
    public int[] getFaceRectangle() {
        return new int[]{mLeft, mTop, mRight, mBottom};
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    public int getRight() {
        return mRight;
    }

    public int getBottom() {
        return mBottom;
    }

    /**
     * Get the label of the face
     * @return the label associated with the face
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * The boolean result reports whether the point was added.
     */
    public boolean addLandmark(int x, int y) {
        return mLandmarkPoints.add(new Point(x, y));
    }

    public ArrayList<Point> getFaceLandmarks() {
        return mLandmarkPoints;
    }

    public boolean setFaceFeatures(int idx, float value) {
        if (idx < 0 || idx >= mFeatures.length) {
            return false;
        }
        mFeatures[idx] = value;
        return true;
    }

    public float[] getFaceFeatures() {
        return mFeatures;
    }

    public boolean setGazeScreenRatioY(float ratioY) {
        mGazeScreenRatioY = ratioY;
        return true;
    }

    public float getGazeY() {
        return mGazeScreenRatioY;
    }

    public boolean setGazeScreenRatioX(float ratioX) {
        mGazeScreenRatioX = ratioX;
        return true;
    }

    public float getGazeX() {
        return mGazeScreenRatioX;
    }

    public boolean setFASCutout(float scoreCutout) {
        mFASCutout = scoreCutout;
        return true;
    }

    public float getFASCutout() {
        return mFASCutout;
    }

    public boolean setFASScreen(float scoreScreen) {
        mFASScreen = scoreScreen;
        return true;
    }

    public float getFASScreen() {
        return mFASScreen;
    }

    public boolean setFASPrint(float scorePrint) {
        mFASPrint = scorePrint;
        return true;
    }

    public float getFASPrint() {
        return mFASPrint;
    }

    public boolean setQAScore(float score) {
        mQAScore = score;
        return true;
    }

    public float getQAScore() {
        return mQAScore;
    }

    public boolean setFASReflection(float nReflectScore) {
        mFASReflection = nReflectScore;
        return true;
    }

    public float getFASReflection() {
        return mFASReflection;
    }

    public float getBlurryValue() {
        return mBlurryValue;
    }

    public float getFaceHeadPose() {
        return mHeadPoseAngle;
    }

    public float getRealFace() {
        return mRealFace;
    }

    public boolean setRealFace(float realFace) {
        mRealFace = realFace;
        return true;
    }

    static void __scpClassInit() {
        FEATURE_SIZE = 256;
    }
}
