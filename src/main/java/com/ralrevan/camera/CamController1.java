/*
 * Wraps an android.hardware.Camera behind the CamController calls. The constructor opens the
 * camera by id and reads its CameraInfo. Nearly every setter then reads the current
 * Camera.Parameters, changes one value and writes them back through setParameters, which logs a
 * refusal instead of throwing. Our flash and focus strings are turned into the API's modes through
 * parallel arrays, matched by index. startPreview installs a preview callback that hands each
 * frame's bytes to whatever previewFrameWorker holds when the frame arrives. A camera error
 * releases the camera and is then passed on to the owner's ErrorCallback.
 */
package com.ralrevan.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CamController on camera API 1 (android.hardware.Camera). Preview frames arrive in the
 * camera's preview format (NV21 by default) and go to the frame worker.
 */
@SuppressWarnings("deprecation")
class CamController1 extends CamController {

    /**
     * Our flash and focus values, each beside the camera API 1 mode it stands for. "locked" is
     * the auto mode with no autofocus run.
     */
    private static final String[] FLASH_VALUES = {"flash_off", "flash_auto", "flash_on", "flash_torch", "flash_red_eye"};
    /**
     * Parallel to FLASH_VALUES: the value at index i stands for the mode at index i. Both arrays
     * must keep the same length and order, because setFlashValue, getFlashValue and convertValues
     * all translate by index.
     */
    private static final String[] FLASH_MODES = {Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO,
            Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_RED_EYE};
    /**
     * Parallel to FOCUS_MODES by index, in the same way as the flash arrays.
     */
    private static final String[] FOCUS_VALUES = {"focus_mode_auto", "focus_mode_locked", "focus_mode_macro",
            "focus_mode_continuous_picture", "focus_mode_continuous_video"};
    /**
     * FOCUS_MODE_AUTO appears twice, at index 0 and 1. So "focus_mode_locked" sets auto mode, but
     * reading the mode back with indexOf finds index 0 first and yields "focus_mode_auto".
     * getFocusValue avoids this by answering with the remembered focusValue once one has been set.
     */
    private static final String[] FOCUS_MODES = {Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_AUTO,
            Camera.Parameters.FOCUS_MODE_MACRO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO};

    /**
     * Set to null by release. Apart from release and stopPreview, the methods use it without a
     * check, so they must be called before release.
     */
    Camera camera;
    /**
     * Filled once in the constructor. Facing, sensor orientation and canDisableShutterSound are
     * read from it afterwards, without asking the camera again.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private final ErrorCallback cameraErrorCallback;
    /**
     * The texture last set successfully. setPreviewTexture compares against it by identity.
     */
    private SurfaceTexture previewTexture;
    /**
     * Remembered here so that getDisplayOrientation can answer without going to the camera.
     */
    private int displayOrientation;
    /**
     * Stays empty until setFocusValue accepts a value. While it is empty, getFocusValue derives
     * the answer from the camera's current focus mode.
     */
    private String focusValue = "";

    /**
     * Both a RuntimeException from opening the camera or reading its info, and a null camera, end
     * up as CamControllerException, so callers handle a single failure type.
     */
    CamController1(int cameraId, ErrorCallback cameraErrorCallback) throws CamControllerException {
        super(cameraId);
        this.cameraErrorCallback = cameraErrorCallback;
        try {
            camera = Camera.open(cameraId);
            Camera.getCameraInfo(cameraId, cameraInfo);
        } catch (RuntimeException e) {
            LOGGER.error("failed to open camera", e);
            throw new CamControllerException();
        }
        if (camera == null) {
            throw new CamControllerException();
        }
        // Registered only once the open has succeeded. An asynchronous camera error goes through
        // onError, which releases the camera and then tells the owner.
        camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera cam) {
                LOGGER.error("camera error: {}", error);
                CamController1.this.onError();
            }
        });
    }

    @Override
    void release() {
        // Calling this twice is harmless, because the second call finds camera null. The preview
        // callback is cleared before the release, so no frame reaches the worker afterwards.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    void onError() {
        // the camera is gone once it reports an error: release it and tell the owner
        release();
        // The owner is told after release, so when it reacts the camera field is already null.
        cameraErrorCallback.onError();
    }

    private Camera.Parameters getParameters() {
        return camera.getParameters();
    }

    /**
     * A value the camera rejects is only logged. The camera keeps its previous parameters and the
     * caller gets no signal.
     */
    private void setParameters(Camera.Parameters parameters) {
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            LOGGER.error("failed to set parameters", e);
        }
    }

    /**
     * Selects a value among the camera's ones (see checkModeIsSupported) and sets it under key.
     */
    private SupportedValues setMode(List<String> values, String key, String value, String defaultValue) {
        // If checkModeIsSupported returns null, nothing is written and the null goes back to the
        // caller.
        SupportedValues supportedValues = checkModeIsSupported(values, value, defaultValue);
        if (supportedValues != null) {
            Camera.Parameters parameters = getParameters();
            // Parameters are written only when the selected value differs from the current one,
            // which saves a setParameters round trip.
            if (!supportedValues.selected_value.equals(parameters.get(key))) {
                parameters.set(key, supportedValues.selected_value);
                setParameters(parameters);
            }
        }
        return supportedValues;
    }

    @Override
    SupportedValues setSceneMode(String value) {
        return setMode(getParameters().getSupportedSceneModes(), "scene-mode", value, getDefaultSceneMode());
    }

    @Override
    String getSceneMode() {
        return getParameters().getSceneMode();
    }

    @Override
    SupportedValues setWhiteBalance(String value) {
        return setMode(getParameters().getSupportedWhiteBalance(), "whitebalance", value, getDefaultWhiteBalance());
    }

    @Override
    String getWhiteBalance() {
        return getParameters().getWhiteBalance();
    }

    @Override
    SupportedValues setISO(String value) {
        // camera API 1 has no ISO parameter of its own; devices offer it as "iso" with "iso-values"
        String values = getParameters().get("iso-values");
        // "iso-values" is a comma-separated string: for example "auto,100,200" becomes the list
        // [auto, 100, 200]. A camera without that key passes a null list on to setMode.
        return setMode(values == null ? null : Arrays.asList(values.split(",")), getISOKey(), value, getDefaultISO());
    }

    @Override
    String getISOKey() {
        return "iso";
    }

    /**
     * A null list from the camera gives an empty list, never null.
     */
    private static List<Size> convertSizes(List<Camera.Size> cameraSizes) {
        List<Size> sizes = new ArrayList<>();
        if (cameraSizes != null) {
            for (Camera.Size size : cameraSizes) {
                sizes.add(new Size(size.width, size.height));
            }
        }
        return sizes;
    }

    @Override
    Size getPictureSize() {
        Camera.Size size = getParameters().getPictureSize();
        return new Size(size.width, size.height);
    }

    @Override
    void setPictureSize(int width, int height) {
        Camera.Parameters parameters = getParameters();
        parameters.setPictureSize(width, height);
        setParameters(parameters);
    }

    @Override
    Size getPreviewSize() {
        Camera.Size size = getParameters().getPreviewSize();
        return new Size(size.width, size.height);
    }

    @Override
    void setPreviewSize(int width, int height) {
        Camera.Parameters parameters = getParameters();
        parameters.setPreviewSize(width, height);
        setParameters(parameters);
    }

    @Override
    void setJpegQuality(int quality) {
        Camera.Parameters parameters = getParameters();
        parameters.setJpegQuality(quality);
        setParameters(parameters);
    }

    @Override
    int getZoom() {
        return getParameters().getZoom();
    }

    @Override
    void setZoom(int value) {
        Camera.Parameters parameters = getParameters();
        // On a camera without zoom, the call is silently ignored.
        if (parameters.isZoomSupported()) {
            parameters.setZoom(value);
            setParameters(parameters);
        }
    }

    @Override
    int getExposureCompensation() {
        return getParameters().getExposureCompensation();
    }

    @Override
    boolean setExposureCompensation(int new_exposure) {
        Camera.Parameters parameters = getParameters();
        // Returns false without writing when the value is unchanged, so the caller can tell
        // whether anything changed. For example, a current value of 2 and a new value of 2 gives
        // false.
        if (new_exposure == parameters.getExposureCompensation()) {
            return false;
        }
        parameters.setExposureCompensation(new_exposure);
        setParameters(parameters);
        return true;
    }

    @Override
    void setPreviewFpsRange(int min, int max) {
        Camera.Parameters parameters = getParameters();
        // Takes camera API 1 units, frames per second times 1000; for example 15000 and 30000
        // stand for 15 to 30 fps.
        parameters.setPreviewFpsRange(min, max);
        setParameters(parameters);
    }

    @Override
    List<int[]> getSupportedPreviewFpsRange() {
        return getParameters().getSupportedPreviewFpsRange();
    }

    @Override
    void setFocusValue(String focus_new) {
        int index = Arrays.asList(FOCUS_VALUES).indexOf(focus_new);
        // An unknown value is ignored, and focusValue keeps its previous content.
        if (index == -1) {
            return;
        }
        Camera.Parameters parameters = getParameters();
        parameters.setFocusMode(FOCUS_MODES[index]);
        setParameters(parameters);
        focusValue = focus_new;
    }

    @Override
    String getFocusValue() {
        if (focusValue.isEmpty()) {
            int index = Arrays.asList(FOCUS_MODES).indexOf(getParameters().getFocusMode());
            return index == -1 ? "" : FOCUS_VALUES[index];
        }
        return focusValue;
    }

    @Override
    void setFlashValue(String flash) {
        int index = Arrays.asList(FLASH_VALUES).indexOf(flash);
        Camera.Parameters parameters = getParameters();
        // The camera reports a null flash mode when it has no flash. In that case, and for a value
        // that is not in FLASH_VALUES, nothing changes.
        if (index == -1 || parameters.getFlashMode() == null) {
            return;
        }
        parameters.setFlashMode(FLASH_MODES[index]);
        setParameters(parameters);
    }

    @Override
    String getFlashValue() {
        // A mode missing from FLASH_MODES, or a null mode, gives "".
        int index = Arrays.asList(FLASH_MODES).indexOf(getParameters().getFlashMode());
        return index == -1 ? "" : FLASH_VALUES[index];
    }

    @Override
    void setRecordingHint(boolean hint) {
        Camera.Parameters parameters = getParameters();
        parameters.setRecordingHint(hint);
        setParameters(parameters);
    }

    @Override
    void setAutoExposureLock(boolean enabled) {
        Camera.Parameters parameters = getParameters();
        if (parameters.isAutoExposureLockSupported()) {
            parameters.setAutoExposureLock(enabled);
            setParameters(parameters);
        }
    }

    @Override
    boolean getAutoExposureLock() {
        Camera.Parameters parameters = getParameters();
        // Answers false on a camera that cannot lock exposure, rather than reading an unsupported
        // value.
        return parameters.isAutoExposureLockSupported() && parameters.getAutoExposureLock();
    }

    @Override
    void setRotation(int rotation) {
        Camera.Parameters parameters = getParameters();
        parameters.setRotation(rotation);
        setParameters(parameters);
    }

    @Override
    void enableShutterSound(boolean enabled) {
        // The shutter sound is changed only where the camera reports that it may be turned off.
        // Elsewhere the call does nothing.
        if (cameraInfo.canDisableShutterSound) {
            camera.enableShutterSound(enabled);
        }
    }

    @Override
    boolean setFocusAndMeteringArea(List<Area> areas) {
        // The same converted list serves as both focus and metering areas. Each kind is set only
        // if the camera accepts at least one area of it, and the return value says whether focus
        // areas were set.
        List<Camera.Area> cameraAreas = new ArrayList<>();
        for (Area area : areas) {
            cameraAreas.add(new Camera.Area(area.rect, area.weight));
        }
        Camera.Parameters parameters = getParameters();
        boolean focusSet = parameters.getMaxNumFocusAreas() > 0;
        if (focusSet) {
            parameters.setFocusAreas(cameraAreas);
        }
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(cameraAreas);
        }
        setParameters(parameters);
        return focusSet;
    }

    @Override
    void clearFocusAndMetering() {
        Camera.Parameters parameters = getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            // Null clears the areas, which lets the camera choose on its own again.
            parameters.setFocusAreas(null);
        }
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(null);
        }
        setParameters(parameters);
    }

    private static List<Area> convertAreas(List<Camera.Area> cameraAreas) {
        // Null from the camera stays null, so callers can tell "no areas" apart from an empty
        // list.
        if (cameraAreas == null) {
            return null;
        }
        List<Area> areas = new ArrayList<>();
        for (Camera.Area area : cameraAreas) {
            areas.add(new Area(area.rect, area.weight));
        }
        return areas;
    }

    @Override
    List<Area> getFocusAreas() {
        return convertAreas(getParameters().getFocusAreas());
    }

    @Override
    List<Area> getMeteringAreas() {
        return convertAreas(getParameters().getMeteringAreas());
    }

    @Override
    boolean supportsAutoFocus() {
        // Only auto and macro modes run a one-shot autofocus. A continuous mode answers false here
        // and true in focusIsContinuous.
        String focusMode = getParameters().getFocusMode();
        return Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
    }

    @Override
    boolean focusIsContinuous() {
        String focusMode = getParameters().getFocusMode();
        return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode)
                || Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(focusMode);
    }

    @Override
    boolean focusIsVideo() {
        return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(getParameters().getFocusMode());
    }

    @Override
    void reconnect() throws CamControllerException {
        try {
            camera.reconnect();
        } catch (IOException e) {
            LOGGER.error("failed to reconnect", e);
            throw new CamControllerException();
        }
    }

    @Override
    void setPreviewDisplay(SurfaceHolder holder) throws CamControllerException {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("failed to set preview display", e);
            throw new CamControllerException();
        }
    }

    @Override
    void setPreviewTexture(SurfaceTexture texture) throws CamControllerException {
        // the texture may be handed again while previewing; only a new one is set
        if (texture == previewTexture) {
            return;
        }
        try {
            camera.setPreviewTexture(texture);
            // The field is updated only after the camera accepted the texture. A failed texture
            // therefore does not match on the next call, which tries it again.
            previewTexture = texture;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("failed to set preview texture", e);
            throw new CamControllerException();
        }
    }

    @Override
    void startPreview() throws CamControllerException {
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                // The worker is read once into a local, so a change to the field between the null
                // check and the call cannot reach the call.
                PreviewFrameWorker worker = previewFrameWorker;
                if (worker != null) {
                    worker.onPreviewFrameAvailable(data);
                }
            }
        });
        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            LOGGER.error("failed to start preview", e);
            throw new CamControllerException();
        }
    }

    @Override
    void stopPreview(boolean keep_continuous_focus) {
        // keep_continuous_focus is not used. The callback is removed before stopping, so no frame
        // arrives while the preview winds down.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    @Override
    void autoFocus(final AutoFocusCallback cb, boolean capture_follows_autofocus_hint) {
        // The camera reports the outcome through the wrapped callback. An exception thrown at the
        // start becomes onAutoFocus(false), so the caller still hears back.
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera cam) {
                    cb.onAutoFocus(success);
                }
            });
        } catch (RuntimeException e) {
            LOGGER.error("failed to autofocus", e);
            cb.onAutoFocus(false);
        }
    }

    @Override
    void setCaptureFollowAutofocusHint(boolean capture_follows_autofocus_hint) {
        // camera API 1 takes its pictures the same way either way
    }

    @Override
    void cancelAutoFocus() {
        try {
            camera.cancelAutoFocus();
        } catch (RuntimeException e) {
            LOGGER.error("failed to cancel autofocus", e);
        }
    }

    @Override
    void setContinuousFocusMoveCallback(final ContinuousFocusMoveCallback cb) {
        // A null cb removes the camera's move callback. Otherwise each start or stop of continuous
        // focus is forwarded as a boolean.
        camera.setAutoFocusMoveCallback(cb == null ? null : new Camera.AutoFocusMoveCallback() {
            @Override
            public void onAutoFocusMoving(boolean start, Camera cam) {
                cb.onContinuousFocusMove(start);
            }
        });
    }

    @Override
    void takePicture(final JpegPictureCallback picture, final ErrorCallback error_cb) {
        try {
            // No raw-picture callback is passed (null). The JPEG callback delivers the bytes and
            // then, for a FullPictureCallback, signals completion. A refusal to start is reported
            // through error_cb.
            camera.takePicture(new Camera.ShutterCallback() {
                @Override
                public void onShutter() {
                    picture.onShutter();
                }
            }, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    picture.onPictureTaken(data);
                    if (picture instanceof FullPictureCallback) {
                        ((FullPictureCallback) picture).onPictureCompleted();
                    }
                }
            });
        } catch (RuntimeException e) {
            LOGGER.error("failed to take picture", e);
            error_cb.onError();
        }
    }

    @Override
    void setDisplayOrientation(int degrees) {
        camera.setDisplayOrientation(degrees);
        displayOrientation = degrees;
    }

    @Override
    int getDisplayOrientation() {
        return displayOrientation;
    }

    @Override
    CameraFeatures getCameraFeatures() {
        // Builds the feature set fresh from the camera's current parameters on each call. Zoom
        // limits are filled in only when the camera supports zoom.
        Camera.Parameters parameters = getParameters();
        CameraFeatures features = new CameraFeatures();
        features.picture_sizes = convertSizes(parameters.getSupportedPictureSizes());
        features.preview_sizes = convertSizes(parameters.getSupportedPreviewSizes());
        features.is_back_facing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        features.supported_flash_values = convertValues(parameters.getSupportedFlashModes(), FLASH_MODES, FLASH_VALUES);
        features.supported_focus_values = convertValues(parameters.getSupportedFocusModes(), FOCUS_MODES, FOCUS_VALUES);
        features.max_num_focus_areas = parameters.getMaxNumFocusAreas();
        features.is_exposure_lock_supported = parameters.isAutoExposureLockSupported();
        features.is_zoom_supported = parameters.isZoomSupported();
        if (features.is_zoom_supported) {
            features.max_zoom = parameters.getMaxZoom();
            features.zoom_ratios = parameters.getZoomRatios();
        }
        features.min_exposure = parameters.getMinExposureCompensation();
        features.max_exposure = parameters.getMaxExposureCompensation();
        features.exposure_step = parameters.getExposureCompensationStep();
        features.can_disable_shutter_sound = cameraInfo.canDisableShutterSound;
        features.sensorOrientation = cameraInfo.orientation;
        return features;
    }

    /**
     * Our values, in our order, for the camera modes that the camera supports.
     */
    private static List<String> convertValues(List<String> supportedModes, String[] modes, String[] values) {
        // Returns null, rather than an empty list, when the camera lists no modes. Otherwise the
        // order follows our arrays. For example, supported focus modes [auto, continuous-picture]
        // give [focus_mode_auto, focus_mode_locked, focus_mode_continuous_picture], because auto
        // matches at both index 0 and index 1.
        if (supportedModes == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (int i = 0; i < modes.length; i++) {
            if (supportedModes.contains(modes[i])) {
                result.add(values[i]);
            }
        }
        return result;
    }

    @Override
    boolean isFrontFacing() {
        // Reads the facing recorded at construction, not the current parameters.
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
