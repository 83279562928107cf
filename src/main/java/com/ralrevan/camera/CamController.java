package com.ralrevan.camera;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import com.ralrevan.common.base.GsonBase;
import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;

import java.util.List;

/**
 * Camera control abstraction.
 */
abstract class CamController {
    static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Fixed for the life of the controller.
     */
    final int cameraId;

    PreviewFrameWorker previewFrameWorker;
    /**
     * Holds a single worker; a later call replaces the earlier one.
     */
    void addPreviewFrameWorker(PreviewFrameWorker worker) {
        previewFrameWorker=worker;

    }

    abstract void release();  // free resources

    abstract void onError();
    /**
     * Integer division gives 33333333 ns, with the fraction truncated.
     */
    static final long EXPOSURE_TIME_DEFAULT = 1000000000L / 30;   // 1/30 s in nanoseconds

    private static final int CAM_FEAT_VERSION = 2;

    CamController(int cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * Represents general features of camera.
     */
    static class CameraFeatures extends GsonBase {

        /**
         * Field names are kept in snake_case; renaming them changes the Gson form of these
         * features.
         */
        List<Size> picture_sizes, preview_sizes;
        boolean is_back_facing;

        List<String> supported_flash_values;
        List<String> supported_focus_values;
        int max_num_focus_areas;

        boolean is_exposure_lock_supported;
        boolean supports_white_balance_temperature;
        int min_temperature;
        int max_temperature;

        boolean supports_iso_range;
        int min_iso, max_iso;

        boolean supports_exposure_time;
        long min_exposure_time, max_exposure_time;

        int max_expo_bracketing_n_images;
        boolean supports_expo_bracketing;

        boolean is_zoom_supported;
        List<Integer> zoom_ratios;
        int max_zoom;

        int max_exposure;
        int min_exposure;
        float exposure_step;

        boolean can_disable_shutter_sound;

        // hardware info
        float minimum_focus_distance;

        int sensorOrientation;

        /**
         * Each new features object is stamped with CAM_FEAT_VERSION. Raising that constant changes
         * the version recorded in later objects.
         */
        int ver = CAM_FEAT_VERSION;
    }


    /**
     * Contains a list of supported values, and a value that's determined to be the best
     * one to use.
     */
    static class SupportedValues {
        final List<String> values;
        final String selected_value;

        SupportedValues(List<String> values, String selected_value) {
            this.values = values;
            this.selected_value = selected_value;
        }
    }

    /**
     * Represents an area of the camera's field of view with an associated weight.
     */
    static class Area {
        final Rect rect;
        final int weight;

        Area(Rect rect, int weight) {
            this.rect = rect;
            this.weight = weight;
        }
    }

    /**
     * Interface used for the onPreviewSize() callback.
     */
    interface PreviewSizeCallback {
        /**
         * Called with the size of the camera preview.
         *
         * @param width  The width in pixels of the camera preview
         * @param height The height in pixels of the camera preview
         */
        void onPreviewSize(int width, int height);
    }

    interface ErrorCallback {
        void onError();
    }

    /**
     * Picture callback with burst and completion notifications.
     */
    interface FullPictureCallback extends JpegPictureCallback{
        void onBurstPictureTaken(List<byte[]> images);         // called whenever a burst picture has been taken
        void onPictureCompleted();
        void onFrontScreenTurnOn();

    }

    interface JpegPictureCallback {

        void onShutter();

        /**
         * Called when a picture has been taken.
         *
         * @param data The JPEG data
         */
        void onPictureTaken(byte[] data);
    }

    /**
     * Interface used for autofocus callback.
     */
    interface AutoFocusCallback {
        void onAutoFocus(boolean success);
    }

    interface ContinuousFocusMoveCallback{
        void onContinuousFocusMove(boolean start);
    }

    /**
     * Class that represents a size, or other 2D area with integer precision.
     */
    static class Size {
        final int width;     // width of area
        final int height;    // height of area

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Only width and height are compared, so two sizes with equal dimensions are equal.
         */
        public boolean equals(Object o) {
            if (!(o instanceof Size)) {
                return false;
            }

            Size that = (Size) o;
            return this.width == that.width && this.height == that.height;
        }

        public int hashCode() {
            // Consistent with equals. For example, 640x480 gives 640*31+480 = 20320. Different
            // sizes may share a hash.
            return width * 31 + height;
        }
    }

    int getCameraId() {
        return cameraId;
    }

    /**
     * Whether the preview should be covered.
     *
     * @return boolean
     */
    boolean shouldCoverPreview() {
        return false;
    }

    abstract SupportedValues setSceneMode(String value);

    abstract String getSceneMode();

    abstract SupportedValues setWhiteBalance(String value);

    abstract String getWhiteBalance();

    /**
     * These base versions report the setting as not applied; controllers that support it override
     * them.
     */
    boolean setWhiteBalanceTemperature(int value) {
        return false;
    }

    int getWhiteBalanceTemperature() {
        return 0;
    }

    abstract SupportedValues setISO(String value);

    void setManualISO(boolean manual_iso, int iso) {
    }

    boolean isManualISO() {
        return false;
    }

    boolean setISO(int iso) {
        return false;
    }

    int getISO() {
        return 0;
    }

    abstract String getISOKey();

    long getExposureTime() {
        return 0;
    }

    boolean setExposureTime(long value) {
        return false;
    }

    abstract Size getPictureSize();

    abstract void setPictureSize(int width, int height);

    abstract Size getPreviewSize();

    abstract void setPreviewSize(int width, int height);

    void setUseCamera2FakeFlash(boolean use_fake_precapture) {
    }

    boolean getUseCamera2FakeFlash() {
        return false;
    }

    /**
     * Sets the jpeg quality setting.
     *
     * @param quality the JPEG quality
     */
    abstract void setJpegQuality(int quality);

    abstract int getZoom();

    abstract void setZoom(int value);

    abstract int getExposureCompensation();

    abstract boolean setExposureCompensation(int new_exposure);

    void setPreviewFpsRange(int min, int max) {
    }

    abstract List<int[]> getSupportedPreviewFpsRange();

    String getDefaultSceneMode() {
        return "auto";
    }

    String getDefaultWhiteBalance() {
        return "auto";
    }

    String getDefaultISO() {
        return "auto";
    }

    abstract void setFocusValue(String focus_new);


    abstract String getFocusValue();

    float getFocusDistance() {
        return 0.0f;
    }

    boolean setFocusDistance(float focus_distance) {
        return false;
    }

    abstract void setFlashValue(String flash);

    abstract String getFlashValue();

    abstract void setRecordingHint(boolean hint);

    abstract void setAutoExposureLock(boolean enabled);

    abstract boolean getAutoExposureLock();

    abstract void setRotation(int rotation);

    abstract void enableShutterSound(boolean enabled);

    abstract boolean setFocusAndMeteringArea(List<Area> areas);

    abstract void clearFocusAndMetering();

    abstract List<Area> getFocusAreas();

    abstract List<Area> getMeteringAreas();

    abstract boolean supportsAutoFocus();

    abstract boolean focusIsContinuous();

    abstract boolean focusIsVideo();

    abstract void reconnect() throws CamControllerException;

    abstract void setPreviewDisplay(SurfaceHolder holder) throws CamControllerException;

    abstract void setPreviewTexture(SurfaceTexture texture) throws CamControllerException;

    abstract void startPreview() throws CamControllerException;

    abstract void stopPreview(boolean keep_continuous_focus);

    abstract void autoFocus(AutoFocusCallback cb, boolean capture_follows_autofocus_hint);
    abstract void setCaptureFollowAutofocusHint(boolean capture_follows_autofocus_hint);

    abstract void cancelAutoFocus();

    abstract void setContinuousFocusMoveCallback(CamController.ContinuousFocusMoveCallback cb);

    abstract void takePicture(JpegPictureCallback picture, ErrorCallback error_cb);

    abstract void setDisplayOrientation(int degrees);

    abstract int getDisplayOrientation();

    abstract CameraFeatures getCameraFeatures();

    abstract boolean isFrontFacing();


    /**
     * Checks whether a supported parameter (flash mode, white balance, etc) is supported.
     * If not, tries to return a sensible alternative.
     * Returns null if no options.
     */
    SupportedValues checkModeIsSupported(List<String> values, String value, String default_value) {
        // Returns null when values is null or has fewer than two entries, so a single supported
        // option counts as no choice. The returned object wraps the same list instance.
        if (values != null && values.size() > 1) {

            // debug
            for (int i = 0; i < values.size(); i++) {
                LOGGER.debug("supported value: {}", values.get(i));
            }
            // The fallback order is the requested value, then the default, then the first listed
            // value.
            if (!values.contains(value)) {

                LOGGER.debug("value not valid!");
                if (values.contains(default_value)) {
                    value = default_value;
                } else {
                    value = values.get(0);
                }

                LOGGER.debug("value is now: {}", value);
            }
            return new SupportedValues(values, value);
        }
        return null;
    }

}
