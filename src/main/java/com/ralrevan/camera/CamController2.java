/*
 * Drives a Camera2 device behind the CamController calls. The constructor starts a HandlerThread,
 * opens the camera on it and waits up to five seconds for onOpened; the device, session, reader
 * and capture callbacks all run on that thread. Setters only store values in fields and call
 * updatePreview. Once a capture session exists, updatePreview rebuilds the repeating preview
 * request with applySettings; until then the values simply wait in the fields. startPreview must
 * come after setPreviewSize (and after setPictureSize when pictures are wanted), because a
 * session's outputs are fixed when it is made. Preview images become NV12 in one reused buffer for
 * previewFrameWorker, and JPEG pictures go to the callback stored by takePicture.
 */
package com.ralrevan.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * CamController on Camera2. The preview goes to the view's texture and to a YUV_420_888
 * ImageReader whose frames are handed to the frame worker as NV12 (the Y plane, then U and V
 * interleaved), the layout PreviewFrame.colorBgr reads. Pictures come from a JPEG
 * ImageReader. All settings are kept here and applied to each request.
 */
class CamController2 extends CamController {

    /**
     * Used only to check that a flash value is known. applySettings turns each value into AE and
     * flash modes.
     */
    private static final String[] FLASH_VALUES = {"flash_off", "flash_auto", "flash_on", "flash_torch", "flash_red_eye"};
    /**
     * Our focus values beside the Camera2 AF modes; "locked" is the auto mode with no trigger.
     */
    private static final String[] FOCUS_VALUES = {"focus_mode_auto", "focus_mode_locked", "focus_mode_macro",
            "focus_mode_continuous_picture", "focus_mode_continuous_video"};
    /**
     * Parallel to FOCUS_VALUES by index, with CONTROL_AF_MODE_AUTO both at index 0 and at index 1
     * ("locked").
     */
    private static final int[] FOCUS_MODES = {CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_AUTO,
            CameraMetadata.CONTROL_AF_MODE_MACRO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO};
    /**
     * Parallel to SCENE_MODES by index. "auto" stands for CONTROL_SCENE_MODE_DISABLED, which
     * applySettings sends as CONTROL_MODE_AUTO.
     */
    private static final String[] SCENE_VALUES = {"auto", "action", "portrait", "landscape", "night", "night-portrait",
            "theatre", "beach", "snow", "sunset", "steadyphoto", "fireworks", "sports", "party", "candlelight", "barcode", "hdr"};
    private static final int[] SCENE_MODES = {CameraMetadata.CONTROL_SCENE_MODE_DISABLED,
            CameraMetadata.CONTROL_SCENE_MODE_ACTION, CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT,
            CameraMetadata.CONTROL_SCENE_MODE_LANDSCAPE, CameraMetadata.CONTROL_SCENE_MODE_NIGHT,
            CameraMetadata.CONTROL_SCENE_MODE_NIGHT_PORTRAIT, CameraMetadata.CONTROL_SCENE_MODE_THEATRE,
            CameraMetadata.CONTROL_SCENE_MODE_BEACH, CameraMetadata.CONTROL_SCENE_MODE_SNOW,
            CameraMetadata.CONTROL_SCENE_MODE_SUNSET, CameraMetadata.CONTROL_SCENE_MODE_STEADYPHOTO,
            CameraMetadata.CONTROL_SCENE_MODE_FIREWORKS, CameraMetadata.CONTROL_SCENE_MODE_SPORTS,
            CameraMetadata.CONTROL_SCENE_MODE_PARTY, CameraMetadata.CONTROL_SCENE_MODE_CANDLELIGHT,
            CameraMetadata.CONTROL_SCENE_MODE_BARCODE, CameraMetadata.CONTROL_SCENE_MODE_HDR};
    /**
     * Parallel to WHITE_BALANCE_MODES by index.
     */
    private static final String[] WHITE_BALANCE_VALUES = {"auto", "incandescent", "fluorescent", "warm-fluorescent",
            "daylight", "cloudy-daylight", "twilight", "shade"};
    private static final int[] WHITE_BALANCE_MODES = {CameraMetadata.CONTROL_AWB_MODE_AUTO,
            CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT,
            CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT, CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT,
            CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_TWILIGHT,
            CameraMetadata.CONTROL_AWB_MODE_SHADE};
    /**
     * Zoom steps, as ratios times 100, from 1x up to the camera's maximum digital zoom.
     */
    private static final int ZOOM_STEPS = 20;

    /**
     * Called only when the capture session fails to configure. Losing the device after it opened
     * goes to cameraErrorCallback instead.
     */
    private final ErrorCallback previewErrorCallback;
    private final ErrorCallback cameraErrorCallback;
    private final CameraCharacteristics characteristics;
    /**
     * Every callback registered with handler runs on this thread. release ends it with quitSafely.
     */
    private final HandlerThread cameraThread;
    private final Handler handler;
    /**
     * Set by onOpened on the camera thread. The constructor sees the value because it waits on the
     * latch that onOpened counts down. Set to null on release and on loss after opening.
     */
    private CameraDevice camera;
    /**
     * Null until onConfigured runs on the camera thread. It is volatile because both caller
     * threads and the camera thread read it.
     */
    volatile CameraCaptureSession captureSession;
    /**
     * A single preview request builder. Its targets are added in startPreview, and updatePreview
     * and triggerAutoFocus both change it, which is why those two methods are synchronized.
     */
    private CaptureRequest.Builder previewBuilder;
    private SurfaceTexture previewTexture;
    ImageReader previewImageReader;
    private ImageReader pictureImageReader;
    /**
     * Reused across frames, so the worker receives the same array each time and the next frame
     * overwrites it.
     */
    private byte[] frameBytes;

    private Size previewSize;
    private Size pictureSize;
    private int displayOrientation;
    private int rotation;
    /**
     * Sent as JPEG_QUALITY only on still-capture requests in takePicture.
     */
    private int jpegQuality = 90;
    private String sceneMode = "auto";
    private String whiteBalance = "auto";
    /**
     * While empty, requests carry no AF mode of ours and keep the template's.
     */
    private String focusValue = "";
    /**
     * Empty or "flash_off" yields AE on with the flash off in applySettings.
     */
    private String flashValue = "";
    private boolean autoExposureLock;
    private int exposureCompensation;
    private int zoom;
    /**
     * Held in camera API 1 units (fps times 1000). Null leaves the template's range untouched.
     */
    private int[] fpsRange;
    private List<Area> focusAreas;
    private List<Area> meteringAreas;
    private boolean shutterSound = true;
    /**
     * The last state reported to continuousFocusMoveCallback, so that only changes are reported.
     */
    private boolean focusMoving;
    /**
     * Set by autoFocus and cleared once AF locks or a cancel arrives, so each autoFocus call is
     * answered at most once.
     */
    private AutoFocusCallback autoFocusCallback;
    private ContinuousFocusMoveCallback continuousFocusMoveCallback;
    /**
     * Set just before a still capture. pictureListener or a failure takes it and clears it.
     */
    private JpegPictureCallback pictureCallback;

    CamController2(Context context, int cameraId, ErrorCallback previewErrorCallback, ErrorCallback cameraErrorCallback)
            throws CamControllerException {
        super(cameraId);
        this.previewErrorCallback = previewErrorCallback;
        this.cameraErrorCallback = cameraErrorCallback;
        cameraThread = new HandlerThread("CamController2");
        cameraThread.start();
        handler = new Handler(cameraThread.getLooper());
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Counted down either by onOpened or by lost, so the wait ends early on success and on
        // failure alike.
        final CountDownLatch opened = new CountDownLatch(1);
        try {
            // cameraId indexes getCameraIdList. An index past the end throws a RuntimeException,
            // which the catch below turns into CamControllerException.
            String id = manager.getCameraIdList()[cameraId];
            characteristics = manager.getCameraCharacteristics(id);
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    camera = device;
                    opened.countDown();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    LOGGER.error("camera disconnected");
                    lost(device, opened);
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    LOGGER.error("camera error: {}", error);
                    lost(device, opened);
                }
            }, handler);
            // The await result is not checked. Whether the wait timed out or the device was lost,
            // camera is still null, and the next line fails the constructor.
            opened.await(5, TimeUnit.SECONDS);
            if (camera == null) {
                throw new CamControllerException();
            }
            // The preview builder is made here, once, and reused for the controller's lifetime.
            previewBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        } catch (CameraAccessException | RuntimeException | InterruptedException e) {
            LOGGER.error("failed to open camera", e);
            // release closes whatever was opened and stops the camera thread, so a failed
            // constructor leaves no thread running.
            release();
            throw new CamControllerException();
        } catch (CamControllerException e) {
            release();
            throw e;
        }
    }

    /**
     * The device went away: before it opened, the constructor fails; after, the owner is told.
     */
    private void lost(CameraDevice device, CountDownLatch opened) {
        // The device is closed in both cases. Before opening completes, counting down with camera
        // still null makes the constructor throw. After that, the owner learns of the loss through
        // onError.
        device.close();
        if (opened.getCount() > 0) {
            opened.countDown();
        } else {
            camera = null;
            onError();
        }
    }

    @Override
    void release() {
        // Closes the session before the device and the readers after it, then ends the thread.
        // quitSafely still runs messages that are already due.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (previewImageReader != null) {
            previewImageReader.close();
            previewImageReader = null;
        }
        if (pictureImageReader != null) {
            pictureImageReader.close();
            pictureImageReader = null;
        }
        cameraThread.quitSafely();
    }

    @Override
    void onError() {
        cameraErrorCallback.onError();
    }

    /**
     * Reads one characteristic, using defaultValue when the camera does not report that key.
     */
    private <T> T get(CameraCharacteristics.Key<T> key, T defaultValue) {
        T value = characteristics.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Our values for the modes that the camera lists.
     */
    private static List<String> convertValues(int[] available, int[] modes, String[] values) {
        // The order follows our arrays and duplicates are skipped. For example, available
        // [CONTROL_AF_MODE_AUTO] with the focus arrays gives [focus_mode_auto, focus_mode_locked].
        List<String> result = new ArrayList<>();
        for (int i = 0; i < modes.length; i++) {
            for (int mode : available) {
                if (mode == modes[i] && !result.contains(values[i])) {
                    result.add(values[i]);
                }
            }
        }
        return result;
    }

    /**
     * Only chooses a value; each caller stores the selection and calls updatePreview itself.
     */
    private SupportedValues setMode(int[] available, int[] modes, String[] values, String value, String defaultValue) {
        return checkModeIsSupported(convertValues(available, modes, values), value, defaultValue);
    }

    @Override
    SupportedValues setSceneMode(String value) {
        int[] available = get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[0]);
        // "auto" stands for no scene mode, which every camera has
        int[] withAuto = Arrays.copyOf(available, available.length + 1);
        withAuto[available.length] = CameraMetadata.CONTROL_SCENE_MODE_DISABLED;
        // The scene default comes from getDefaultSceneMode, and the result is checked against the
        // camera's modes plus "auto".
        SupportedValues supportedValues = setMode(withAuto, SCENE_MODES, SCENE_VALUES, value, getDefaultSceneMode());
        if (supportedValues != null) {
            // Stored only when a value was selected, then pushed to the running preview if there
            // is one.
            sceneMode = supportedValues.selected_value;
            updatePreview();
        }
        return supportedValues;
    }

    @Override
    String getSceneMode() {
        return sceneMode;
    }

    @Override
    SupportedValues setWhiteBalance(String value) {
        // A camera that lists no AWB modes yields an empty list of choices for
        // checkModeIsSupported.
        SupportedValues supportedValues = setMode(get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[0]),
                WHITE_BALANCE_MODES, WHITE_BALANCE_VALUES, value, getDefaultWhiteBalance());
        if (supportedValues != null) {
            whiteBalance = supportedValues.selected_value;
            updatePreview();
        }
        return supportedValues;
    }

    @Override
    String getWhiteBalance() {
        return whiteBalance;
    }

    @Override
    SupportedValues setISO(String value) {
        // Camera2 has no ISO presets: ISO is either automatic or a manual value in a range
        return null;
    }

    @Override
    String getISOKey() {
        // An empty key goes with setISO returning null: this controller offers no ISO choices.
        return "";
    }

    /**
     * A null size array gives an empty list.
     */
    private static List<Size> convertSizes(android.util.Size[] cameraSizes) {
        List<Size> sizes = new ArrayList<>();
        if (cameraSizes != null) {
            for (android.util.Size size : cameraSizes) {
                sizes.add(new Size(size.getWidth(), size.getHeight()));
            }
        }
        return sizes;
    }

    @Override
    Size getPictureSize() {
        // Null until setPictureSize. startPreview creates the picture reader only when this is
        // set.
        return pictureSize;
    }

    @Override
    void setPictureSize(int width, int height) {
        // Read only when startPreview first creates the picture reader. A change after that does
        // not resize the existing reader.
        pictureSize = new Size(width, height);
    }

    @Override
    Size getPreviewSize() {
        return previewSize;
    }

    @Override
    void setPreviewSize(int width, int height) {
        // Read when startPreview makes the session, for the texture buffer and the frame reader.
        // The session must not already exist for a new size to take effect.
        previewSize = new Size(width, height);
    }

    @Override
    void setJpegQuality(int quality) {
        jpegQuality = quality;
    }

    @Override
    int getZoom() {
        return zoom;
    }

    @Override
    void setZoom(int value) {
        // An index into getCameraFeatures().zoom_ratios. Zero applies no crop at all.
        zoom = value;
        updatePreview();
    }

    @Override
    int getExposureCompensation() {
        return exposureCompensation;
    }

    @Override
    boolean setExposureCompensation(int new_exposure) {
        // Returns false when the value is unchanged, and then skips the preview update.
        if (new_exposure == exposureCompensation) {
            return false;
        }
        exposureCompensation = new_exposure;
        updatePreview();
        return true;
    }

    @Override
    void setPreviewFpsRange(int min, int max) {
        fpsRange = new int[]{min, max};
        updatePreview();
    }

    @Override
    List<int[]> getSupportedPreviewFpsRange() {
        // For example, a Camera2 range of [15, 30] becomes {15000, 30000}. applySettings divides
        // by 1000 to get back to [15, 30].
        List<int[]> ranges = new ArrayList<>();
        android.util.Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (fpsRanges != null) {
            for (android.util.Range<Integer> range : fpsRanges) {
                // in camera API 1 units, frames per 1000 seconds
                ranges.add(new int[]{range.getLower() * 1000, range.getUpper() * 1000});
            }
        }
        return ranges;
    }

    @Override
    void setFocusValue(String focus_new) {
        // An unknown value is ignored.
        if (Arrays.asList(FOCUS_VALUES).contains(focus_new)) {
            focusValue = focus_new;
            updatePreview();
        }
    }

    @Override
    String getFocusValue() {
        return focusValue;
    }

    @Override
    void setFlashValue(String flash) {
        // Accepted only when the value is known and the camera reports a flash unit. Otherwise
        // flashValue keeps its previous value.
        if (Arrays.asList(FLASH_VALUES).contains(flash) && get(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)) {
            flashValue = flash;
            updatePreview();
        }
    }

    @Override
    String getFlashValue() {
        return flashValue;
    }

    @Override
    void setRecordingHint(boolean hint) {
        // Camera2 takes the capture intent from the request template
    }

    @Override
    void setAutoExposureLock(boolean enabled) {
        autoExposureLock = enabled;
        updatePreview();
    }

    @Override
    boolean getAutoExposureLock() {
        return autoExposureLock;
    }

    @Override
    void setRotation(int rotation) {
        // Sent as JPEG_ORIENTATION on each still capture.
        this.rotation = rotation;
    }

    @Override
    void enableShutterSound(boolean enabled) {
        // Checked in onCaptureStarted, where this class plays the shutter click itself.
        shutterSound = enabled;
    }

    @Override
    boolean setFocusAndMeteringArea(List<Area> areas) {
        // Each kind of area is kept only when the camera allows at least one region of that kind,
        // otherwise it is stored as null. The return value tells the caller whether focus areas
        // were taken.
        boolean focusSet = get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0) > 0;
        focusAreas = focusSet ? areas : null;
        meteringAreas = get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 0) > 0 ? areas : null;
        updatePreview();
        return focusSet;
    }

    @Override
    void clearFocusAndMetering() {
        focusAreas = null;
        meteringAreas = null;
        updatePreview();
    }

    @Override
    List<Area> getFocusAreas() {
        return focusAreas;
    }

    @Override
    List<Area> getMeteringAreas() {
        return meteringAreas;
    }

    @Override
    boolean supportsAutoFocus() {
        // Decided from the stored value, not from the camera. With an empty focusValue the answer
        // is false, so autoFocus reports failure at once.
        return focusValue.equals("focus_mode_auto") || focusValue.equals("focus_mode_macro");
    }

    @Override
    boolean focusIsContinuous() {
        return focusValue.equals("focus_mode_continuous_picture") || focusValue.equals("focus_mode_continuous_video");
    }

    @Override
    boolean focusIsVideo() {
        return focusValue.equals("focus_mode_continuous_video");
    }

    @Override
    void reconnect() throws CamControllerException {
        // Camera2 keeps the device for as long as this controller holds it; restart the preview
        startPreview();
    }

    @Override
    void setPreviewDisplay(SurfaceHolder holder) throws CamControllerException {
        // the preview is shown on a TextureView only
        throw new CamControllerException();
    }

    @Override
    void setPreviewTexture(SurfaceTexture texture) throws CamControllerException {
        // Read only when startPreview builds the session. A texture set after that is not added as
        // an output.
        previewTexture = texture;
    }

    /**
     * Maps camera API 1 coordinates (-1000..1000) onto the sensor's active array.
     */
    private MeteringRectangle[] convertAreas(List<Area> areas) {
        // Maps -1000..1000 onto 0..width-1 with integer division. For a sensor 4000 wide, a left
        // of -1000 gives 0, a left of 0 gives 1000*3999/2000 = 1999, and a left of 1000 gives
        // 3999.
        Rect sensor = get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect());
        MeteringRectangle[] rectangles = new MeteringRectangle[areas.size()];
        for (int i = 0; i < rectangles.length; i++) {
            Rect rect = areas.get(i).rect;
            rectangles[i] = new MeteringRectangle(new Rect(
                    (rect.left + 1000) * (sensor.width() - 1) / 2000, (rect.top + 1000) * (sensor.height() - 1) / 2000,
                    (rect.right + 1000) * (sensor.width() - 1) / 2000, (rect.bottom + 1000) * (sensor.height() - 1) / 2000),
                    areas.get(i).weight);
        }
        return rectangles;
    }

    /**
     * Applies all settings of this controller to a request.
     */
    private void applySettings(CaptureRequest.Builder builder) {
        // "auto" maps to DISABLED and is sent as CONTROL_MODE_AUTO; any other scene is sent as
        // CONTROL_MODE_USE_SCENE_MODE.
        int scene = SCENE_MODES[Arrays.asList(SCENE_VALUES).indexOf(sceneMode)];
        builder.set(CaptureRequest.CONTROL_MODE, scene == CameraMetadata.CONTROL_SCENE_MODE_DISABLED ?
                CameraMetadata.CONTROL_MODE_AUTO : CameraMetadata.CONTROL_MODE_USE_SCENE_MODE);
        builder.set(CaptureRequest.CONTROL_SCENE_MODE, scene);
        builder.set(CaptureRequest.CONTROL_AWB_MODE,
                WHITE_BALANCE_MODES[Arrays.asList(WHITE_BALANCE_VALUES).indexOf(whiteBalance)]);
        // An empty focusValue gives -1, and the request keeps the template's AF mode.
        int focus = Arrays.asList(FOCUS_VALUES).indexOf(focusValue);
        if (focus != -1) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, FOCUS_MODES[focus]);
        }
        // Camera2 carries auto, on and red-eye flash in the AE mode, while the torch uses
        // FLASH_MODE with plain AE on. Any other flashValue leaves AE on with the flash off.
        int aeMode = CameraMetadata.CONTROL_AE_MODE_ON;
        int flashMode = CameraMetadata.FLASH_MODE_OFF;
        if (flashValue.equals("flash_auto")) {
            aeMode = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH;
        } else if (flashValue.equals("flash_on")) {
            aeMode = CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
        } else if (flashValue.equals("flash_red_eye")) {
            aeMode = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;
        } else if (flashValue.equals("flash_torch")) {
            flashMode = CameraMetadata.FLASH_MODE_TORCH;
        }
        builder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
        builder.set(CaptureRequest.FLASH_MODE, flashMode);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, autoExposureLock);
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation);
        if (fpsRange != null) {
            // Converts back from API 1 units: {15000, 30000} becomes the range [15, 30].
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    new android.util.Range<>(fpsRange[0] / 1000, fpsRange[1] / 1000));
        }
        if (focusAreas != null) {
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, convertAreas(focusAreas));
        }
        if (meteringAreas != null) {
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, convertAreas(meteringAreas));
        }
        if (zoom > 0) {
            // Crops the centre of the sensor by the zoom ratio. For example, a 4000x3000 sensor at
            // ratio 200 gives a 2000x1500 crop at left 1000, top 750. zoom_ratios is rebuilt by
            // getCameraFeatures on each call.
            Rect sensor = get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect());
            float ratio = getCameraFeatures().zoom_ratios.get(zoom) / 100f;
            int cropWidth = (int) (sensor.width() / ratio);
            int cropHeight = (int) (sensor.height() / ratio);
            int left = (sensor.width() - cropWidth) / 2;
            int top = (sensor.height() - cropHeight) / 2;
            builder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + cropWidth, top + cropHeight));
        }
    }

    /**
     * Result of each preview request: completes a running autofocus and reports continuous
     * focus moves.
     */
    private final CameraCaptureSession.CaptureCallback previewCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            Integer afState = result.get(android.hardware.camera2.CaptureResult.CONTROL_AF_STATE);
            // A result without an AF state changes nothing.
            if (afState == null) {
                return;
            }
            AutoFocusCallback callback = autoFocusCallback;
            if (callback != null && (afState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || afState == CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                // The field is cleared before the call, so a later locked result cannot answer the
                // same autoFocus again.
                autoFocusCallback = null;
                callback.onAutoFocus(afState == CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED);
            }
            ContinuousFocusMoveCallback moveCallback = continuousFocusMoveCallback;
            // Only passive scanning counts as moving, and a move is reported only when the state
            // flips.
            boolean moving = afState == CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN;
            if (moveCallback != null && moving != focusMoving) {
                focusMoving = moving;
                moveCallback.onContinuousFocusMove(moving);
            }
        }
    };

    /**
     * Re-issues the repeating preview request with the current settings, if previewing.
     */
    private synchronized void updatePreview() {
        // Synchronized because onConfigured calls it on the camera thread and setters call it on
        // the caller's thread, and both change previewBuilder.
        CameraCaptureSession session = captureSession;
        if (session == null) {
            return;
        }
        applySettings(previewBuilder);
        try {
            // Replaces any repeating request already running, so the newest settings take over
            // from the next frame.
            session.setRepeatingRequest(previewBuilder.build(), previewCaptureCallback, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            LOGGER.error("failed to update preview", e);
        }
    }

    /**
     * Copies the three planes of a YUV_420_888 image into frameBytes as NV12: the Y plane, then U
     * and V interleaved.
     */
    private byte[] toNv12(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // NV12 needs width*height bytes of Y plus half that again for U and V. For 640x480 that is
        // 307200 + 153600 = 460800 bytes. The buffer is reallocated only when the size changes.
        if (frameBytes == null || frameBytes.length != width * (height + height / 2)) {
            frameBytes = new byte[width * (height + height / 2)];
        }
        Image.Plane[] planes = image.getPlanes();
        for (int p = 0; p < 3; p++) {
            int planeWidth = p == 0 ? width : width / 2;
            int planeHeight = p == 0 ? height : height / 2;
            // Y bytes follow each other; U and V bytes take turns after the Y plane, U first.
            int pos = p == 0 ? 0 : width * height + p - 1;
            // For 640x480, U goes to 307200, 307202 and so on, and V to 307201, 307203 and so on,
            // stepping 2 to interleave.
            int step = p == 0 ? 1 : 2;
            ByteBuffer buffer = planes[p].getBuffer();
            int rowStride = planes[p].getRowStride();
            int pixelStride = planes[p].getPixelStride();
            for (int row = 0; row < planeHeight; row++) {
                // Bulk copy of a row, possible only for the Y plane with contiguous bytes.
                // Starting each row at row*rowStride skips any padding at the end of the previous
                // row.
                if (pixelStride == 1 && step == 1) {
                    buffer.position(row * rowStride);
                    buffer.get(frameBytes, pos, planeWidth);
                    pos += planeWidth;
                } else {
                    for (int col = 0; col < planeWidth; col++, pos += step) {
                        // An absolute get, which does not move the buffer's position.
                        frameBytes[pos] = buffer.get(row * rowStride + col * pixelStride);
                    }
                }
            }
        }
        return frameBytes;
    }

    private final ImageReader.OnImageAvailableListener frameListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage drops older queued images. A slow worker therefore skips frames
            // instead of filling the reader's two slots.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            try {
                PreviewFrameWorker worker = previewFrameWorker;
                if (worker != null) {
                    worker.onPreviewFrameAvailable(toNv12(image));
                }
            } finally {
                // Closed in finally, so the image goes back to the reader even when the worker
                // throws.
                image.close();
            }
        }
    };

    private final ImageReader.OnImageAvailableListener pictureListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireNextImage takes pictures in arrival order, so no picture is skipped.
            Image image = reader.acquireNextImage();
            if (image == null) {
                return;
            }
            // A JPEG image has a single plane. The bytes are copied out before close, after which
            // the buffer may no longer be read.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] jpeg = new byte[buffer.remaining()];
            buffer.get(jpeg);
            image.close();
            // The callback is taken and cleared, so each picture answers exactly the takePicture
            // that stored it.
            JpegPictureCallback callback = pictureCallback;
            pictureCallback = null;
            if (callback != null) {
                callback.onPictureTaken(jpeg);
                if (callback instanceof FullPictureCallback) {
                    ((FullPictureCallback) callback).onPictureCompleted();
                }
            }
        }
    };

    /**
     * Starts the repeating preview request; the first call makes the capture session with the
     * texture (if any), the frame reader and the picture reader as outputs.
     */
    @Override
    void startPreview() throws CamControllerException {
        if (captureSession != null) {
            // Once a session exists, further calls, including after stopPreview, only restart the
            // repeating request with the current settings.
            updatePreview();
            return;
        }
        // Needs a preview size and an open device. The session's outputs cannot be added later.
        if (previewSize == null || camera == null) {
            throw new CamControllerException();
        }
        List<Surface> surfaces = new ArrayList<>();
        if (previewTexture != null) {
            // Gives the texture the preview size so its frames match the reader's.
            previewTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
            Surface textureSurface = new Surface(previewTexture);
            // The texture and the frame reader are targets of every preview request. The picture
            // reader is only a session output, targeted by takePicture's own request.
            previewBuilder.addTarget(textureSurface);
            surfaces.add(textureSurface);
        }
        if (previewImageReader == null) {
            // Two images at most, which acquireLatestImage keeps from building up.
            previewImageReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2);
            previewImageReader.setOnImageAvailableListener(frameListener, handler);
        }
        previewBuilder.addTarget(previewImageReader.getSurface());
        surfaces.add(previewImageReader.getSurface());
        if (pictureSize != null) {
            if (pictureImageReader == null) {
                pictureImageReader = ImageReader.newInstance(pictureSize.width, pictureSize.height, ImageFormat.JPEG, 2);
                pictureImageReader.setOnImageAvailableListener(pictureListener, handler);
            }
            surfaces.add(pictureImageReader.getSurface());
        }
        try {
            camera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // A device lost or released while the session was being configured leaves
                    // camera null. The session is then closed instead of used.
                    if (camera == null) {
                        session.close();
                        return;
                    }
                    // Set asynchronously, after startPreview has returned. Until then autoFocus
                    // answers false and takePicture reports an error.
                    captureSession = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    LOGGER.error("failed to configure capture session");
                    previewErrorCallback.onError();
                }
            }, handler);
        } catch (CameraAccessException | RuntimeException e) {
            LOGGER.error("failed to create capture session", e);
            throw new CamControllerException();
        }
    }

    @Override
    void stopPreview(boolean keep_continuous_focus) {
        // keep_continuous_focus is not used. The session stays open, so the next startPreview can
        // resume it through updatePreview.
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
            } catch (CameraAccessException | RuntimeException e) {
                LOGGER.error("failed to stop preview", e);
            }
        }
    }

    /**
     * Runs one request with the given AF trigger on top of the preview settings.
     */
    private synchronized void triggerAutoFocus(int trigger) {
        CameraCaptureSession session = captureSession;
        if (session == null) {
            return;
        }
        applySettings(previewBuilder);
        // The trigger goes on a single capture only. Resetting it to IDLE afterwards keeps the
        // shared builder's repeating request from starting or cancelling AF again.
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, trigger);
        try {
            session.capture(previewBuilder.build(), previewCaptureCallback, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            LOGGER.error("failed to trigger autofocus", e);
        }
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
    }

    @Override
    void autoFocus(AutoFocusCallback cb, boolean capture_follows_autofocus_hint) {
        // Without a session, or outside auto and macro modes, the answer is false at once.
        if (captureSession == null || !supportsAutoFocus()) {
            cb.onAutoFocus(false);
            return;
        }
        // Stored before the trigger, so that previewCaptureCallback finds it when AF locks.
        autoFocusCallback = cb;
        triggerAutoFocus(CameraMetadata.CONTROL_AF_TRIGGER_START);
    }

    @Override
    void setCaptureFollowAutofocusHint(boolean capture_follows_autofocus_hint) {
        // pictures are taken with the focus the preview has, so there is nothing to prepare
    }

    @Override
    void cancelAutoFocus() {
        // Cleared before the cancel trigger, so a lock result still in flight is not reported.
        autoFocusCallback = null;
        triggerAutoFocus(CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
    }

    @Override
    void setContinuousFocusMoveCallback(ContinuousFocusMoveCallback cb) {
        continuousFocusMoveCallback = cb;
        // Reset so that the new callback hears the first move, even if the old state was already
        // "moving".
        focusMoving = false;
    }

    @Override
    void takePicture(final JpegPictureCallback picture, final ErrorCallback error_cb) {
        if (captureSession == null || pictureImageReader == null) {
            error_cb.onError();
            return;
        }
        try {
            // A fresh still-capture request for each picture, carrying the same settings as the
            // preview and targeting only the picture reader.
            CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            applySettings(builder);
            builder.addTarget(pictureImageReader.getSurface());
            builder.set(CaptureRequest.JPEG_ORIENTATION, rotation);
            builder.set(CaptureRequest.JPEG_QUALITY, (byte) jpegQuality);
            // Stored before the capture is issued, so that pictureListener finds it. Both failure
            // paths clear it again before reporting.
            pictureCallback = picture;
            captureSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                    if (shutterSound) {
                        new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
                    }
                    picture.onShutter();
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    LOGGER.error("picture capture failed: {}", failure.getReason());
                    pictureCallback = null;
                    error_cb.onError();
                }
            }, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            LOGGER.error("failed to take picture", e);
            pictureCallback = null;
            error_cb.onError();
        }
    }

    @Override
    void setDisplayOrientation(int degrees) {
        // the texture view is turned by CamGeometryHelper.configureTransform
        displayOrientation = degrees;
    }

    @Override
    int getDisplayOrientation() {
        return displayOrientation;
    }

    @Override
    CameraFeatures getCameraFeatures() {
        CameraFeatures features = new CameraFeatures();
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Without a stream configuration map, both size lists are empty.
        features.picture_sizes = convertSizes(map == null ? null : map.getOutputSizes(ImageFormat.JPEG));
        features.preview_sizes = convertSizes(map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888));
        features.is_back_facing = get(CameraCharacteristics.LENS_FACING, -1) == CameraMetadata.LENS_FACING_BACK;
        int[] aeModes = get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[0]);
        if (get(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)) {
            // With a flash, off, auto, on and torch are always offered. Red-eye is added only when
            // the AE modes list it.
            features.supported_flash_values = new ArrayList<>(Arrays.asList("flash_off", "flash_auto", "flash_on", "flash_torch"));
            for (int mode : aeModes) {
                if (mode == CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE) {
                    features.supported_flash_values.add("flash_red_eye");
                }
            }
        }
        features.supported_focus_values = convertValues(get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[0]),
                FOCUS_MODES, FOCUS_VALUES);
        features.max_num_focus_areas = get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0);
        features.is_exposure_lock_supported = get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, false);
        float maxZoom = get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1f);
        features.is_zoom_supported = maxZoom > 1f;
        if (features.is_zoom_supported) {
            features.zoom_ratios = new ArrayList<>();
            for (int i = 0; i <= ZOOM_STEPS; i++) {
                // For example, with maxZoom 2, i = 10 gives 100*(1 + 1*10/20) = 150. max_zoom is
                // ZOOM_STEPS, matching the 21 indices.
                features.zoom_ratios.add((int) (100 * (1 + (maxZoom - 1) * i / ZOOM_STEPS)));
            }
            features.max_zoom = ZOOM_STEPS;
        }
        android.util.Range<Integer> exposureRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        if (exposureRange != null) {
            features.min_exposure = exposureRange.getLower();
            features.max_exposure = exposureRange.getUpper();
        }
        android.util.Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        features.exposure_step = step == null ? 0f : step.floatValue();
        // True because this class plays the shutter sound itself, as enableShutterSound allows.
        features.can_disable_shutter_sound = true;
        features.minimum_focus_distance = get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0f);
        features.sensorOrientation = get(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        return features;
    }

    @Override
    boolean isFrontFacing() {
        // With no LENS_FACING reported, the default -1 makes this false.
        return get(CameraCharacteristics.LENS_FACING, -1) == CameraMetadata.LENS_FACING_FRONT;
    }
}
