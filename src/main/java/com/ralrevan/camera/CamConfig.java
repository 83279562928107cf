/*
 * Abstract camera settings object, used by CamPreview, that also serves as its hook point. A few
 * @Expose fields carry serializable options such as the camera API choice. Most preference getters
 * return fixed defaults, and the setters and event hooks are empty, so subclasses override what
 * they need. Picture events are forwarded to the activity only when it implements
 * JpegPictureCallback, or FullPictureCallback for burst and completion events. evPercent is mapped
 * onto the camera's exposure compensation range.
 */
package com.ralrevan.camera;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.ralrevan.common.base.GsonBase;
import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Camera configuration used by CamPreview.
 */
@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
abstract class CamConfig extends GsonBase {
    @Expose
    String configId = "default";

    // Only the exact string "2" selects Camera2 through useCamera2(); any other value, including
    // null, does not.
    @Expose
    String camApi = "2";


    @Expose
    boolean isApi2FakeFlash = false;

    @Expose
    boolean useAlternativeFocusCallbacks = false;

    static Map<String, Object> CORE_MAP;

    final Matrix uiMatrix;
    final Activity activity;
    // Null when the activity does not implement JpegPictureCallback, in which case picture events
    // report not delivered.
    final private CamController.JpegPictureCallback pictureCallback;

    // Modes
    String flash;

    static final String FLASH_FRONTSCREEN_ON = "flash_frontscreen_on";
    static final String FLASH_ON = "flash_on";
    static final String FLASH_OFF = "flash_off";
    static final String FLASH_TORCH = "flash_torch";
    static final String FLASH_AUTO = "flash_auto";
    static final String FLASH_RED_EYE = "flash_red_eye";
    static final String FLASH_FRONTSCREEN_AUTO = "flash_frontscreen_auto";

    // Width over height, about 1.333, returned by getAspectRatio() unless overridden.
    static final double ASPECT_RATIO = 4.0 / 3.0;
    static final int MAX_PICTURE_SIDE = 3200;
    static final int MAX_FRAME_SIDE = 640;

    // Zero until something assigns it; nothing in this class reads or changes it.
    float focusDistance = 0;

    // Percentage of the exposure compensation range: negative values move toward min, positive
    // toward max, and values beyond ±100 are clamped.
    int evPercent = 0;

    // recap of detected device capabilities
    String hardwareLevel = "n/a";

    // enable/disable use of back facing camera
    boolean useBackFacingCamera() {
        return true;
    }

    int getMaxPictureSide() {
        return MAX_PICTURE_SIDE;
    }

    int getMaxFrameSide() {
        return MAX_FRAME_SIDE;
    }

    /**
     * Image preview frame aspect ratio (w/h).
     */
    double getAspectRatio() {
        return ASPECT_RATIO;
    }


    CamConfig(Activity activity) {
        this.activity = activity;
        uiMatrix = new Matrix();
        // The callback is chosen once from the activity's type; changing the activity's interfaces
        // later has no effect.
        pictureCallback = this.activity instanceof CamController.JpegPictureCallback ? (CamController.JpegPictureCallback) this.activity : null;
    }

    final boolean useCamera2() {
        return "2".equals(camApi);
    }

    final boolean isApi2_fakeFlash() {
        return (useCamera2() && isApi2FakeFlash);
    }

    // The default centers the focus; overriding without calling super drops that.
    void onCameraStart(CamPreview camPreview) {
        // subclasses may override
        camPreview.setCenterFocus();
    }

    void onFailedStartPreview() {
    }

    void onCameraError() {
    }

    void onPhotoError() {
    }

    void hasPausedPreview(boolean paused) {
    }

    void cameraInOperation(boolean set) {
    }

    void turnFrontScreenFlashOn() {
    }

    void cameraClosed() {
    }

    void touchEvent(MotionEvent event) {
    }

    void setFlashPref(String value) {
        flash = value;
    }

    String getFlashPref() {
        return flash;
    }

    String getFocusPref() {
        return "focus_mode_continuous_picture";
    }

    void setFocusPref(String value) {

    }

    String getWhiteBalancePref() {
        return null;
    }

    void setWhiteBalancePref(String value) {
    }

    void clearWhiteBalancePref() {
    }

    int getWhiteBalanceTemperaturePref() {
        return 0;
    }

    void setWhiteBalanceTemperaturePref(int value){
    }

    String getPreviewRotationPref() {
        return "0";
    }

    String getLockOrientationPref() {
        return null;
    }

    boolean getTouchCapturePref() {
        return false;
    }

    boolean getPausePreviewPref() {
        return true;
    }

    boolean getShutterSoundPref() {
        return false;
    }

    void requestCameraPermission(){
    }
    void requestStoragePermission(){
    }

    boolean getStartupFocusPref() {
        return true;
    }

    boolean enablePreviewOrientationListener() {
        return false;
    }

    String getSceneModePref() {
        return "auto";
    }

    String getRepeatPref() {
        return "1";
    }

    long getExposureTimePref() {
        return 0;
    }

    void setExposureTimePref(long value){
    }

    void clearExposureTimePref(){

    }

    // With min -12 and max 12: evPercent 50 gives 12*50/100 = 6, evPercent -50 gives 12*(-50)/100
    // = -6, and 150 clamps to 12. Integer division truncates, so evPercent 33 gives 396/100 = 3.
    final int getExposureCompensationValue(int min, int max) {
        if (evPercent < -100) {
            return min;
        } else if (evPercent > 100) {
            return max;
        }

        if (evPercent < 0) {
            return (-min * evPercent / 100);
        } else {
            return (max * evPercent / 100);
        }
    }

    /**
     * Forwards the picture to the activity's callback, if any.
     */
    boolean onPictureTaken(byte[] bytes) {
        // Returns whether the bytes were handed to the activity; false means there is no callback
        // to receive them.
        if (pictureCallback == null) {
            return false;
        }

        pictureCallback.onPictureTaken(bytes);
        return true;
    }

    // Burst images reach the activity only if it implements FullPictureCallback; a plain
    // JpegPictureCallback gets false.
    boolean onBurstPictureTaken(List<byte[]> images) {
        if (pictureCallback instanceof CamController.FullPictureCallback) {
            ((CamController.FullPictureCallback) pictureCallback).onBurstPictureTaken(images);
            return true;
        }

        return false;
    }

    void onShutter() {
        if (pictureCallback != null) {
            pictureCallback.onShutter();
        }
    }

    void onPictureCompleted() {
        if (pictureCallback instanceof CamController.FullPictureCallback) {
            ((CamController.FullPictureCallback) pictureCallback).onPictureCompleted();
        }
    }

    boolean shouldUseAlternativeFocusCallbacks() {
        return useAlternativeFocusCallbacks;
    }

    void onContinuousFocusMove(boolean start) {

    }

    // Holds the app, user and task ids with a TreeMap, whose keys stay sorted.
    static final class PrvFrmDebugger {
        final String appId;
        final String userId;
        final String taskId;
        final TreeMap<String, Object> map;

        PrvFrmDebugger(String appId, String userId, String taskId) {
            this.appId = appId;
            this.userId = userId;
            this.taskId = taskId;
            map = new TreeMap<>();
        }
    }

    // Null until enablePreviewFrameDebugger() is called.
    PrvFrmDebugger prvFrmDebugger;

    // Each call replaces any earlier debugger with a new one whose map is empty.
    void enablePreviewFrameDebugger(String appId, String userId, String taskId) {
        prvFrmDebugger = new PrvFrmDebugger(appId, userId, taskId);
    }
}
