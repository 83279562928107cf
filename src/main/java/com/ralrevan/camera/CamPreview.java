/*
 * Runs one camera preview inside a TextureView and handles opening and closing the device, startup
 * settings, focus, flash, exposure and still capture, including bursts, on either the Camera1 or
 * Camera2 controller. The surface and lifecycle hooks (onSurfaceCreated, onResume, onPause,
 * onSurfaceDestroyed) call openCamera and closeCamera, and a static one-permit semaphore lets only
 * one open or close run at a time across every instance. A successful open runs cameraOpened, then
 * setupCamera, which reads the controller's features, applies the saved preferences from CamConfig
 * and starts the preview. A shutter press goes through takePicturePressed, takePicture, takePhoto
 * and takePhotoWhenFocused, with an autofocus first when needed. The phase, focus_success and
 * burst counter fields carry state between these steps and their asynchronous callbacks.
 */
package com.ralrevan.camera;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.ralrevan.common.image.MatUtils;
import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.ralrevan.common.text.ComTextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.opencv.core.Mat;

/**
 * 图片预览、拍照类
 *
 */

abstract class CamPreview implements PreviewFrameWorker.FrameCallback {

    /**
     * Shared by every instance, since it is static.
     */
    static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Fixed at construction from the config. It picks the controller class, the device manager,
     * the frame colour format and several focus and flash branches.
     */
    final boolean isCameraApi2;
    final CamConfig camConfig;
    /**
     * Added to the caller's ViewGroup in the constructor. Its size and parent are read for the
     * focus centre and for rectangle offsets.
     */
    final CamTextureView camTextureView;
    /**
     * Null whenever no camera is open. Almost every method checks it first and returns early, so
     * callers need not know the open state.
     */
    CamController camController;

    /**
     * FIFO of one-shot frame consumers. Each waiting callback takes exactly one later preview
     * frame.
     */
    private final Queue<PreviewFrame.SingleFrameCallback> frameMatCallbackQueue;
    private final CamDeviceManager camDeviceManager;
    private final CamGeometryHelper camGeometryHelper;

    /**
     * Starts true, so nothing opens until onResume clears it. A surface that is created earlier
     * only triggers an open that returns at the paused check.
     */
    private boolean isActivityPaused = true;

    // Main preview states
    boolean is_preview_started;
    // 基于信号量操作进行camera资源池化管理
    private static Semaphore sOpenCloseLock = new Semaphore(1);
    /**
     * Open-state values are compared with ==. That works because the field is only ever assigned
     * one of these four constants.
     */
    private static final String OPEN_STATE_CLOSED = "OPEN_STATE_CLOSED";
    private static final String OPEN_STATE_OPENING = "OPEN_STATE_OPENING";
    private static final String OPEN_STATE_OPENED = "OPEN_STATE_OPENED";
    private static final String OPEN_STATE_CLOSING = "OPEN_STATE_CLOSING";
    private String camera_open_state = OPEN_STATE_CLOSED;

    private AsyncTask<Void, Void, CamController> open_camera_task;

    private static final int PHASE_NORMAL = 0;
    private static final int PHASE_TIMER = 1;
    private static final int PHASE_TAKING_PHOTO = 2;
    private static final int PHASE_PREVIEW_PAUSED = 3; // preview is paused after taking photo
    /**
     * Volatile because capture callbacks and other threads may read or write it.
     * PHASE_TAKING_PHOTO and PHASE_TIMER block autofocus and preview restarts and make updateFlash
     * and updateFocus return early.
     */
    private volatile int phase = PHASE_NORMAL;

    /**
     * -1 means unlimited, 0 means no more, and a positive n means n more shots after the one in
     * flight. For example, a repeat pref of "3" stores 2, so three photos are taken in total.
     */
    private int remaining_burst_photos;

    /**
     * Upper bound for manual focus distance; both setters clamp into the range 0 to this value.
     */
    private float minimum_focus_distance;
    private List<String> supported_flash_values; // our "values" format
    private int current_flash_index = -1;        // this is an index into the supported_flash_values array, or -1 if no flash values
    private List<String> supported_focus_values; // our "values" format
    private int current_focus_index = -1;        // this is an index into the supported_focus_values array, or -1 if no focus modes
    private int max_num_focus_areas;
    private boolean continuous_focus_move_is_started;

    private List<String> white_balances;

    private List<String> isos;

    private boolean supports_white_balance_temperature;
    private int min_temperature;
    private int max_temperature;

    private boolean supports_iso_range;
    private int min_iso;
    private int max_iso;

    private boolean supports_exposure_time;
    private long min_exposure_time;
    private long max_exposure_time;

    private int min_exposure;
    private int max_exposure;
    private float exposure_step;

    @SuppressWarnings("unused")
    private boolean supports_expo_bracketing;
    @SuppressWarnings("unused")
    private int max_expo_bracketing_n_images;

    private boolean can_disable_shutter_sound; // whether we can disable the shutter sound

    private boolean has_focus_area;
    private int focus_screen_x;
    private int focus_screen_y;

    /**
     * Time of the last finished autofocus, or -1 while one is pending or none has happened.
     */
    private long focus_complete_time = -1;
    /**
     * One of the FOCUS_* constants below. FOCUS_WAITING marks an autofocus in flight, and
     * takePhoto and takePhotoWhenFocused read it to decide whether to wait or cancel.
     */
    private int focus_success = FOCUS_DONE;
    private static final int FOCUS_WAITING = 0;
    private static final int FOCUS_SUCCESS = 1;
    private static final int FOCUS_FAILED = 2;
    private static final int FOCUS_DONE = 3;
    /**
     * Empty string means nothing to restore. Otherwise it holds the flash mode that was switched
     * to off for an autofocus, which ensureFlashCorrect puts back.
     */
    private String set_flash_value_after_autofocus = "";
    /**
     * Guarded by this object's monitor. It is read and cleared in autoFocusCompleted, which may
     * run on a controller callback thread.
     */
    private boolean take_photo_after_autofocus; // set to take a photo after the current autofocus completes
    private boolean successfully_focused;
    /**
     * Set only when a manual autofocus succeeds. recentlyFocused compares it against a 5000 ms
     * window.
     */
    private long successfully_focused_time = -1;
    /**
     * Created with the constructing thread's Looper, so the continuous-focus reset runs on that
     * thread.
     */
    private final Handler reset_continuous_focus_handler = new Handler();
    private OrientationEventListener orientationEventListener; // while the camera is open, when the config enables it
    private Runnable reset_continuous_focus_runnable; // if non-null, then a reset_continuous_focus_runnable has been posted to the handler
    private boolean autofocus_in_continuous_mode; // true iff the user has pressed to autofocus in continuous mode

    /**
     * camConfig must be assigned before the helpers are built, because getContext reads
     * camConfig.activity. The texture view is added to the parent last, once all collaborators
     * exist.
     */
    CamPreview(@NonNull CamConfig camConfig, @NonNull ViewGroup viewGroup) {
        this.camConfig = camConfig;
        this.isCameraApi2 = camConfig.useCamera2();
        this.camGeometryHelper = new CamGeometryHelper(this);
        this.camTextureView = new CamTextureView(getContext(), this);
        this.camDeviceManager = isCameraApi2 ? new CamDeviceManager2(getContext()) : new CamDeviceManager1();
        this.frameMatCallbackQueue = new LinkedBlockingQueue<>();
        viewGroup.addView(this.camTextureView);
    }

    /**
     * The geometry helper listens to the texture's surface. It also tracks hasSurface, which gates
     * opening, autofocus and capture.
     */
    TextureView.SurfaceTextureListener getSurfaceTextureListener() {
        return this.camGeometryHelper;
    }

    CamConfig getCamConfig() {
        return camConfig;
    }

    CamController.CameraFeatures getCameraFeatures() {
        return this.camGeometryHelper.cameraFeatures;
    }

    /**
     * Maps a rectangle through the geometry helper's preview transform in place. It then shifts
     * the result by the left and top position of the texture view's parent view. The parent must
     * be a View, or the cast fails.
     */
    void translatePreviewRect(@NonNull Rect rect) {
        this.camGeometryHelper.translateRectInPreview(rect);
        rect.offset(((View) this.camTextureView.getParent()).getLeft(),
                ((View) this.camTextureView.getParent()).getTop());
    }

    @Override
    @CallSuper
    public void onCameraFrame(@NonNull PreviewFrame frame) {
        // Polls at most one waiting callback per frame, so two queued callbacks are served by two
        // successive frames. No Mat is built when the queue is empty.
        PreviewFrame.SingleFrameCallback callback = frameMatCallbackQueue.poll();
        if (callback != null) {
            callback.onSingleFrame(frame2Mat(frame));
        }
    }

    /**
     * Camera2 frames are read as BGR and Camera1 frames as NV12. The result is then turned upright
     * with the controller's facing and the sensor orientation, so a camera must be open when this
     * is called.
     */
    Mat frame2Mat(@NonNull PreviewFrame frame) {
        Mat color;
        if (isCameraApi2) {
            color = frame.colorBgr();
        } else {
            color = frame.colorNv12();
        }
        return PreviewFrame.getPortrait(color,
                this.camController.isFrontFacing(), this.getCameraFeatures().sensorOrientation);
    }

    /**
     * Decodes JPEG bytes into a Mat. Only for a sensor orientation of 270 is the image rotated by
     * 180 degrees. The decoded original is released and only the rotated copy is returned.
     */
    Mat jpeg2Mat(byte[] jpeg) {
        Mat frame = MatUtils.jpeg2Mat(jpeg);
        if (this.getCameraFeatures().sensorOrientation == 270) {
            Mat rotated = MatUtils.rotate180(frame);
            frame.release();
            frame = rotated;
        }
        LOGGER.debug("jpeg2Mat: {} x {}", frame.cols(), frame.rows());
        return frame;
    }

    /**
     * Valid only after setup has stored a flash list with more than one entry and selected an
     * index. Otherwise the list is null or the index is -1.
     */
    String getCurrentFlashValue() {
        return supported_flash_values.get(current_flash_index);
    }

    /**
     * Focuses on the middle of the texture view. For example, a 1080 by 1920 view gives the point
     * (540, 960). has_focus_area is cleared first, so it ends true only if the controller accepts
     * the areas.
     */
    void setCenterFocus() {
        has_focus_area = false;
        int center_x = camTextureView.getWidth() / 2;
        int center_y = camTextureView.getHeight() / 2;
        List<CamController.Area> areas = this.camGeometryHelper.getAreas(center_x, center_y);
        if (this.camController.setFocusAndMeteringArea(areas)) {
            LOGGER.debug("set focus (and metering?) area");
            has_focus_area = true;
            focus_screen_x = center_x;
            focus_screen_y = center_y;
        } else {
            LOGGER.debug("didn't set focus area in this mode, may have set metering");
        }
    }

    void addPreviewSizeCallback(CamController.PreviewSizeCallback callback) {
        this.camGeometryHelper.previewSizeCallback = callback;
    }

    /**
     * Also resets the focus bookkeeping, so a later capture will not skip autofocus on the
     * strength of an earlier success.
     */
    void clearFocusAreas() {
        LOGGER.debug("clearFocusAreas()");

        if (camController == null) {
            LOGGER.debug("camera not opened!");
            return;
        }

        camController.clearFocusAndMetering();

        has_focus_area = false;
        focus_success = FOCUS_DONE;
        successfully_focused = false;
    }

    void getMeasureSpec(int[] spec, int widthSpec, int heightSpec) {
        this.camGeometryHelper.getMeasureSpec(spec, widthSpec, heightSpec);
    }

    void onSurfaceCreated() {
        openCamera();
    }

    /**
     * Closes synchronously, so the controller is released before the surface goes away.
     */
    void onSurfaceDestroyed() {
        this.closeCamera(false, null);
    }

    void onSurfaceChanged() {
        if (this.camController == null) {
            LOGGER.debug("camera not opened!");
        }
    }

    Context getContext() {
        return this.camConfig.activity.getBaseContext();
    }

    /**
     * Resets focus and flash bookkeeping and tells the config the camera is closed. The controller
     * reference is cleared before the release starts, so other calls already see the camera as
     * closed. With async, the release runs on a pool thread and the state stays CLOSING until
     * onPostExecute. With a callback, that callback runs on completion; with none, the camera
     * reopens if the screen resumed meanwhile.
     */
    private void closeCamera(boolean async, final CloseCameraCallback camera_callback) {
        long debug_time = System.currentTimeMillis();
        LOGGER.debug("closeCamera()");
        this.removePendingContinuousFocusReset();
        has_focus_area = false;
        focus_success = FOCUS_DONE;
        synchronized (this) {
            take_photo_after_autofocus = false;
        }
        set_flash_value_after_autofocus = "";
        successfully_focused = false;
        if (continuous_focus_move_is_started) {
            continuous_focus_move_is_started = false;
            this.camConfig.onContinuousFocusMove(false);
        }

        this.camConfig.cameraClosed();
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }

        if (this.camController != null) {
            if (this.camController != null) {

                // Stops delivering preview frames before the preview stops, so frame callbacks do
                // not run against a closing controller.
                this.camController.previewFrameWorker.stop();

                LOGGER.debug("closeCamera: about to pause preview: " + (System.currentTimeMillis() - debug_time));
                // Must run while camController is still set, since pausePreview returns early when
                // it is null.
                this.pausePreview();

                final CamController camera_controller_local = this.camController;

                this.camController = null;

                // Blocks until any earlier open or close has released the permit.
                sOpenCloseLock.acquireUninterruptibly();
                if (async) {
                    camera_open_state = OPEN_STATE_CLOSING;
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        protected Void doInBackground(Void... params) {
                            long time_s = System.currentTimeMillis();
                            LOGGER.debug("doInBackground, async task: " + this);
                            camera_controller_local.release();
                            LOGGER.debug("time to release camera controller: " + (System.currentTimeMillis() - time_s));
                            // The permit is released on the pool thread right after the release
                            // finishes. The CLOSED state is only set later, on the main thread.
                            sOpenCloseLock.release();
                            return null;
                        }

                        protected void onPostExecute(Void result) {
                            LOGGER.debug("onPostExecute, async task: " + this);
                            camera_open_state = OPEN_STATE_CLOSED;

                            if (camera_callback != null)
                                camera_callback.onClosed();
                            else if (!isActivityPaused)
                                // resumed while closing: the open it asked for returned early
                                CamPreview.this.openCamera();

                            LOGGER.debug("onPostExecute done, async task: " + this);
                        }
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    LOGGER.debug("release camera task execute() is called.");
                } else {
                    LOGGER.debug("closeCamera: about to release camera controller: " + (System.currentTimeMillis() - debug_time));
                    camera_controller_local.release();
                    // On the synchronous path the state goes straight to CLOSED after the release,
                    // then the permit is freed.
                    camera_open_state = OPEN_STATE_CLOSED;

                    sOpenCloseLock.release();
                }

            }
        }
        LOGGER.debug("closeCamera: total time: " + (System.currentTimeMillis() - debug_time));
    }

    /**
     * Stops the preview without marking it as paused after a capture. setPreviewPaused(false)
     * resets the phase and the pause flag first, and the in-operation flag is cleared at the end.
     */
    void pausePreview() {
        long debug_time = System.currentTimeMillis();
        LOGGER.debug("pausePreview()");

        if (this.camController == null) {
            LOGGER.debug("camera not opened!");
            return;
        }
        this.setPreviewPaused(false);
        LOGGER.debug("pausePreview: about to stop preview: " + (System.currentTimeMillis() - debug_time));
        this.camController.stopPreview(false);
        phase = PHASE_NORMAL;

        is_preview_started = false;
        LOGGER.debug("pausePreview: about to call cameraInOperation: " + (System.currentTimeMillis() - debug_time));
        this.camConfig.cameraInOperation(false);
        LOGGER.debug("pausePreview: total time: " + (System.currentTimeMillis() - debug_time));
    }

    /**
     * Restarts a preview that was stopped by pausePreview. The preview display is attached again
     * after startPreview, and any exception from startPreview goes to the caller.
     */
    void resumePreview() throws Exception {
        long debug_time = System.currentTimeMillis();
        LOGGER.debug("resumePreview()");

        if (this.camController == null) {
            LOGGER.debug("camera not opened!");
            return;
        }

        LOGGER.debug("resumePreview: about to start preview: " + (System.currentTimeMillis() - debug_time));
        this.camController.startPreview();
        phase = PHASE_NORMAL;

        is_preview_started = true;
        LOGGER.debug("resumePreview: about to call cameraInOperation: " + (System.currentTimeMillis() - debug_time));
        this.camTextureView.setPreviewDisplay(this.camController);
        this.camConfig.cameraInOperation(true);
        LOGGER.debug("pausePreview: total time: " + (System.currentTimeMillis() - debug_time));
    }

    /**
     * Clears every per-camera capability and focus field so nothing from a previous device
     * survives. It then opens only if a surface exists and the activity is not paused. On Android
     * N and above the open runs on a pool thread and the result arrives in onPostExecute; on older
     * versions it runs synchronously.
     */
    private void openCamera() {
        long debug_time = System.currentTimeMillis();
        LOGGER.debug("openCamera()");

        // A second open request during an open or close is ignored, not queued. The open that is
        // already running, reopenCamera's close callback, or the end of a close or of a cancelled
        // open on a resumed screen is what brings the camera up.
        if (camera_open_state == OPEN_STATE_OPENING) {
            LOGGER.debug("already opening camera in background thread");
            return;
        } else if (camera_open_state == OPEN_STATE_CLOSING) {
            LOGGER.debug("tried to open camera while camera is still closing in background thread");
            return;
        }
        // The per-camera reset runs even when the open then returns early for lack of a surface or
        // because the activity is paused.
        is_preview_started = false;

        this.camGeometryHelper.reset();
        has_focus_area = false;

        focus_success = FOCUS_DONE;
        synchronized (this) {
            take_photo_after_autofocus = false;
        }
        set_flash_value_after_autofocus = "";
        successfully_focused = false;
        minimum_focus_distance = 0.0f;

        can_disable_shutter_sound = false;

        white_balances = null;

        isos = null;

        supports_white_balance_temperature = false;
        min_temperature = 0;
        max_temperature = 0;
        supports_iso_range = false;
        min_iso = 0;
        max_iso = 0;
        supports_exposure_time = false;
        min_exposure_time = 0L;
        max_exposure_time = 0L;
        min_exposure = 0;
        max_exposure = 0;
        exposure_step = 0.0f;
        supports_expo_bracketing = false;
        max_expo_bracketing_n_images = 0;

        supported_flash_values = null;
        current_flash_index = -1;
        supported_focus_values = null;
        current_focus_index = -1;
        max_num_focus_areas = 0;

        this.camConfig.cameraInOperation(false);

        LOGGER.debug("done showGUI");

        if (!this.camGeometryHelper.hasSurface) {
            // preview surface not yet available
            LOGGER.debug("preview surface not yet available");
            return;
        }

        if (isActivityPaused) {
            LOGGER.debug("don't open camera as app is paused");
            return;
        }

        // Set before the permit is taken, so a second openCamera during this open returns early at
        // the state check.
        camera_open_state = OPEN_STATE_OPENING;

        final int cameraId = this.camConfig.useBackFacingCamera() ?
                this.camDeviceManager.getBackFacingCameraId() :
                this.camDeviceManager.getFrontFacingCameraId();

        // The background open is used only from API level N (24) upward.
        final boolean use_background_thread = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

        sOpenCloseLock.acquireUninterruptibly();
        if (use_background_thread) {
            AsyncTask<Void, Void, CamController> task = new AsyncTask<Void, Void, CamController>() {

                protected CamController doInBackground(Void... params) {
                    LOGGER.debug("doInBackground, async task: " + this);
                    return openCameraCore(cameraId);
                }

                // Runs on the main thread. cameraOpened does nothing when the controller is null,
                // yet the state still becomes OPENED and the permit is freed.
                protected void onPostExecute(CamController camera_controller) {
                    LOGGER.debug("onPostExecute, async task: " + this);
                    CamPreview.this.camController = camera_controller;
                    cameraOpened();
                    camera_open_state = OPEN_STATE_OPENED;
                    sOpenCloseLock.release();
                    // A failed background open is retried a second later through
                    // retryOpenCamera, which only reopens while camController is still null. The
                    // synchronous path does not retry.
                    if (camera_controller == null) {
                        // we failed to open the camera in background thread
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CamPreview.this.retryOpenCamera();
                            }
                        }, 1000);
                    }

                    // Cleared so that onPause no longer tries to cancel a finished task.
                    open_camera_task = null;
                    LOGGER.debug("onPostExecute done, async task: " + this);
                }

                // Called instead of onPostExecute when onPause cancelled the task. The controller
                // that doInBackground produced anyway is released here, because it was never
                // stored in camController.
                protected void onCancelled(CamController camera_controller) {
                    LOGGER.debug("onCancelled, async task: " + this);
                    LOGGER.debug("camController: {}", camera_controller);
                    if (camera_controller != null) {
                        camera_controller.release();
                    }
                    // Marked OPENED even though camController stays null. This lets the next
                    // openCamera pass the OPENING and CLOSING checks.
                    camera_open_state = OPEN_STATE_OPENED;
                    sOpenCloseLock.release();
                    open_camera_task = null;
                    // A resume during the cancelled open found it still opening and returned.
                    if (!isActivityPaused) {
                        CamPreview.this.openCamera();
                    }
                    LOGGER.debug("onCancelled done, async task: " + this);
                }
            };

            open_camera_task = task;
            open_camera_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            this.camController = openCameraCore(cameraId);
            LOGGER.debug("openCamera: time after opening camera: " + (System.currentTimeMillis() - debug_time));
            cameraOpened();
            camera_open_state = OPEN_STATE_OPENED;
            sOpenCloseLock.release();
        }

        LOGGER.debug("openCamera: total time to open camera: " + (System.currentTimeMillis() - debug_time));
    }

    /**
     * Builds the controller for the chosen id: CamController2 with an extra preview-failure
     * callback, or CamController1. A CamControllerException is logged and turns into a null
     * return. Any other exception passes to the caller.
     */
    private CamController openCameraCore(int cameraId) {
        long debug_time = System.currentTimeMillis();
        LOGGER.debug("openCameraCore()");

        CamController camera_controller_local = null;
        try {
            LOGGER.debug("try to open camera: {}", cameraId);
            LOGGER.debug("openCamera: time before opening camera: {}", (System.currentTimeMillis() - debug_time));

            CamController.ErrorCallback camera_error_callback = new CamController.ErrorCallback() {
                // Drops the controller reference and marks the state CLOSED. It reports to the
                // config only if a controller was still set, so a second error after that is
                // ignored.
                public void onError() {
                    LOGGER.error("error from CamController: camera device failed");
                    if (CamPreview.this.camController != null) {
                        CamPreview.this.camController = null;
                        camera_open_state = OPEN_STATE_CLOSED;
                        CamPreview.this.camConfig.onCameraError();
                    }
                }
            };

            if (isCameraApi2) {
                CamController.ErrorCallback preview_error_callback = new CamController.ErrorCallback() {
                    public void onError() {
                        LOGGER.error("error from CamController: preview failed to start");
                        CamPreview.this.camConfig.onFailedStartPreview();
                    }
                };
                camera_controller_local = new CamController2(this.getContext(), cameraId, preview_error_callback, camera_error_callback);

                if (this.camConfig.isApi2_fakeFlash()) {
                    camera_controller_local.setUseCamera2FakeFlash(true);
                }
            } else {
                camera_controller_local = new CamController1(cameraId, camera_error_callback);
            }
        } catch (CamControllerException e) {
            LOGGER.error("Failed to open camera", e);
            camera_controller_local = null;
        }

        LOGGER.debug("openCamera: total time for openCameraCore: {}", (System.currentTimeMillis() - debug_time));
        return camera_controller_local;
    }

    /**
     * The display orientation and the preview display are set before setupCamera starts the
     * preview. The Camera2 transform is configured only after setup has chosen preview sizes.
     */
    private void cameraOpened() {
        long debug_time = System.currentTimeMillis();
        LOGGER.debug("cameraOpened()");
        if (this.camController != null) {
            this.camGeometryHelper.setCameraDisplayOrientation();
            LOGGER.debug("openCamera: time after setting orientation: {}", (System.currentTimeMillis() - debug_time));

            LOGGER.debug("call setPreviewDisplay");
            this.camTextureView.setPreviewDisplay(this.camController);

            LOGGER.debug("openCamera: time after setting preview display: {}", (System.currentTimeMillis() - debug_time));

            this.setupCamera();
            if (isCameraApi2) {
                this.camGeometryHelper.configureTransform();
            }

            if (this.camConfig.enablePreviewOrientationListener()) {
                // One listener, enabled on every successful open and disabled when the camera
                // closes.
                if (orientationEventListener == null) {
                    orientationEventListener = new OrientationEventListener(this.getContext()) {
                        @Override
                        public void onOrientationChanged(int orientation) {
                            CamPreview.this.camGeometryHelper.onOrientationChanged(orientation);
                        }
                    };
                }
                // Enabled only while the camera is open; closeCamera disables it.
                orientationEventListener.enable();
            }
        }

        LOGGER.debug("openCamera: total time for cameraOpened: {}", (System.currentTimeMillis() - debug_time));
    }

    /**
     * The delayed retry after a failed background open calls this. If a controller appeared in the
     * meantime, it does nothing.
     */
    void retryOpenCamera() {
        LOGGER.debug("retryOpenCamera()");
        if (this.camController == null) {
            LOGGER.debug("try to reopen camera");
            this.openCamera();
        } else {
            LOGGER.debug("camera already open");
        }
    }

    /**
     * Closes asynchronously and reopens from the close callback. The reopen therefore waits until
     * the old controller is released and the state is CLOSED; earlier, openCamera would return at
     * the CLOSING check.
     */
    void reopenCamera() {
        LOGGER.debug("reopenCamera()");
        this.closeCamera(true, new CloseCameraCallback() {
            @Override
            public void onClosed() {
                LOGGER.debug("CloseCameraCallback.onClosed");
                CamPreview.this.openCamera();
            }
        });
    }

    /**
     * Applies parameters before starting the preview. For Camera2 with startup focus, flash is
     * switched off first and remembered for restore. The startup autofocus is posted 500 ms after
     * the preview starts, because tryAutoFocus does nothing until is_preview_started is true.
     */
    void setupCamera() {
        long debug_time = System.currentTimeMillis();
        LOGGER.debug("setupCamera()");

        if (this.camController == null) {
            LOGGER.debug("camera not opened!");
            return;
        }
        boolean do_startup_focus = this.camConfig.getStartupFocusPref();
        LOGGER.debug("do_startup_focus? {}", do_startup_focus);

        this.setupCameraParameters();

        if (do_startup_focus && this.isCameraApi2) {
            // need to switch flash off for the startup autofocus, and restore it afterwards
            if (this.camController.supportsAutoFocus()) {
                set_flash_value_after_autofocus = "";
                String old_flash_value = this.camController.getFlashValue();
                // Only a non-empty mode other than off or torch is remembered and switched off.
                // Torch is left on.
                if (old_flash_value.length() > 0 && !old_flash_value.equals("flash_off") && !old_flash_value.equals("flash_torch")) {
                    set_flash_value_after_autofocus = old_flash_value;
                    this.camController.setFlashValue("flash_off");
                }
                LOGGER.debug("set_flash_value_after_autofocus is now: {}", set_flash_value_after_autofocus);
            }
        }

        this.startCameraPreview();

        LOGGER.debug("setupCamera: time after starting camera preview: {}", (System.currentTimeMillis() - debug_time));
        this.camConfig.onCameraStart(this);
        LOGGER.debug("setupCamera: total time after cameraSetup: {}", (System.currentTimeMillis() - debug_time));

        if (do_startup_focus) {
            // The Handler takes the current thread's Looper, so the startup autofocus runs on that
            // thread after the delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LOGGER.debug("do startup autofocus");
                    tryAutoFocus(true, false);
                }
            }, 500);

        }
        LOGGER.debug("setupCamera: total time after setupCamera: {}", (System.currentTimeMillis() - debug_time));
    }

    /**
     * Copies the read-only capabilities into fields, then applies the preferences in order: scene
     * mode, white balance, auto ISO, exposure compensation, preview and picture sizes, JPEG
     * quality, flash, focus mode and focus distance. The helper's init must run before
     * setPreviewAndPictureSizes uses the same features.
     */
    private void setupCameraParameters() {
        LOGGER.debug("setupCameraParameters()");

        long debug_time = System.currentTimeMillis();

        LOGGER.debug("grab info from parameters");

        CamController.CameraFeatures camera_features = this.camController.getCameraFeatures();

        this.camGeometryHelper.init(camera_features);

        minimum_focus_distance = camera_features.minimum_focus_distance;

        supported_flash_values = camera_features.supported_flash_values;
        supported_focus_values = camera_features.supported_focus_values;
        max_num_focus_areas = camera_features.max_num_focus_areas;

        min_exposure = camera_features.min_exposure;
        max_exposure = camera_features.max_exposure;
        exposure_step = camera_features.exposure_step;

        can_disable_shutter_sound = camera_features.can_disable_shutter_sound;

        supports_white_balance_temperature = camera_features.supports_white_balance_temperature;
        min_temperature = camera_features.min_temperature;
        max_temperature = camera_features.max_temperature;

        supports_iso_range = camera_features.supports_iso_range;
        min_iso = camera_features.min_iso;
        max_iso = camera_features.max_iso;

        supports_exposure_time = camera_features.supports_exposure_time;
        min_exposure_time = camera_features.min_exposure_time;
        max_exposure_time = camera_features.max_exposure_time;

        supports_expo_bracketing = camera_features.supports_expo_bracketing;
        max_expo_bracketing_n_images = camera_features.max_expo_bracketing_n_images;
        // Collects the values passed to the optional info helper at the end; only "ev" is added.
        Map<String, Object> camera_params = new HashMap<>();

        LOGGER.debug("setupCameraParameters: time after getting read only info: {}", (System.currentTimeMillis() - debug_time));

        LOGGER.debug("=== set up scene mode");

        String scene_mode = this.camConfig.getSceneModePref();
        LOGGER.debug("    saved scene mode: {}", scene_mode);
        this.camController.setSceneMode(scene_mode);

        LOGGER.debug("=== set up white balance");

        // white balance:
        String saved_white_balance_value = this.camConfig.getWhiteBalancePref();
        LOGGER.debug("    saved white balance: {}", saved_white_balance_value);
        CamController.SupportedValues white_balance_values = this.camController.setWhiteBalance(saved_white_balance_value);
        if (white_balance_values != null) {
            white_balances = white_balance_values.values;

            // Stores the mode the controller actually selected back into the preference, which may
            // differ from the saved one.
            this.camConfig.setWhiteBalancePref(white_balance_values.selected_value);
            if (white_balance_values.selected_value.equals("manual") && supports_white_balance_temperature) {
                int temperature = this.camConfig.getWhiteBalanceTemperaturePref();
                this.camController.setWhiteBalanceTemperature(temperature); // need to call this to update the white balance temperature to match that saved (if we are starting in manual mode)
                LOGGER.debug("    saved white balance: {}", saved_white_balance_value);
            }
        } else {
            // A null result means white balance cannot be set here, so the stored preference is
            // cleared.
            this.camConfig.clearWhiteBalancePref();
        }
        LOGGER.debug("    setupCameraParameters: time after white balance: {}", (System.currentTimeMillis() - debug_time));

        LOGGER.debug("=== set up iso");

        // ISO:
        if (supports_iso_range) {
            // With an ISO range the camera goes back to auto ISO at each open. Any manual ISO set
            // before is not restored.
            isos = null;
            LOGGER.debug("    setting auto iso");
            this.camController.setManualISO(false, 0);
        }
        LOGGER.debug("    setupCameraParameters: time after set auto iso: {}", (System.currentTimeMillis() - debug_time));


        LOGGER.debug("=== set up exposure compensation value");

        // get min/max exposure
        LOGGER.debug("    exposure: {} ~ {}", min_exposure, max_exposure);

        if (camera_features.is_exposure_lock_supported) {
            LOGGER.debug("    set auto exposure by turning off auto-exposure lock");
            this.camController.setAutoExposureLock(false);
        }

        // get exposure
        int current_exposure = this.camConfig.getExposureCompensationValue(min_exposure, max_exposure);
        LOGGER.debug("    ev: {} from {}%", current_exposure, this.camConfig.evPercent);
        this.camController.setExposureCompensation(current_exposure);
        camera_params.put("ev", current_exposure);

        LOGGER.debug("    setupCameraParameters: time after exposures: {}", (System.currentTimeMillis() - debug_time));

        this.camGeometryHelper.setPreviewAndPictureSizes();

        LOGGER.debug("    setupCamera: time after setting preview size: {}", (System.currentTimeMillis() - debug_time));

        LOGGER.debug("=== set up picture quality at 100");

        this.camController.setJpegQuality(100);

        LOGGER.debug("    setupCameraParameters: time after jpeg quality: " + (System.currentTimeMillis() - debug_time));

        LOGGER.debug("=== set up flash");
        LOGGER.debug("    flash values: {}", supported_flash_values);

        // get available flash_values:
        current_flash_index = -1;
        // A list with one entry or none counts as no flash, and the field is set to null.
        if (supported_flash_values != null && supported_flash_values.size() > 1) {

            String flash_value = this.camConfig.getFlashPref();

            LOGGER.debug("    saved flash: {}", flash_value);
            if (!ComTextUtils.isEmptyOrWhitespace(flash_value)) {
                LOGGER.debug("    found existing flash_value: {}", flash_value);
                // A saved value the device no longer lists falls back to index 0, and that value
                // is saved.
                if (!this.updateFlash(flash_value, false)) {
                    LOGGER.debug("    flash value no longer supported!");
                    this.updateFlash(0, true);
                }
            } else {
                LOGGER.debug("    found no existing flash_value");

                // Without a saved value, auto is preferred over off. If neither is listed,
                // updateFlash finds no index and current_flash_index stays -1.
                if (supported_flash_values.contains("flash_auto")) {
                    this.updateFlash("flash_auto", true);
                } else {
                    this.updateFlash("flash_off", true);
                }
            }
        } else {
            LOGGER.debug("    flash not supported");
            supported_flash_values = null;
        }

        LOGGER.debug("    setupCameraParameters: time after setting up flash: " + (System.currentTimeMillis() - debug_time));

        LOGGER.debug("=== set up focus");

        current_focus_index = -1;
        if (supported_focus_values != null && supported_focus_values.size() > 1) {
            LOGGER.debug("    focus values: {}", supported_focus_values);

            // Runs with auto_focus true, so choosing the mode also starts an autofocus unless the
            // mode is locked.
            this.setFocusPref(true);
        } else {
            LOGGER.debug("    focus not supported");
            supported_focus_values = null;
        }

        LOGGER.debug("=== set up focus distance");

        float focus_distance = this.camConfig.focusDistance;
        LOGGER.debug("    saved focus_distance: {}", focus_distance);
        // Clamps the saved distance into the range 0 to minimum_focus_distance. For example, -0.5
        // becomes 0, and 12 with a bound of 10 becomes 10.
        if (focus_distance < 0.0F) {
            focus_distance = 0.0F;
        } else if (focus_distance > minimum_focus_distance) {
            focus_distance = minimum_focus_distance;
        }
        this.camController.setFocusDistance(focus_distance);

        LOGGER.debug("    setupCameraParameters: time after setting up focus: {}", (System.currentTimeMillis() - debug_time));
        LOGGER.debug("    setupCameraParameters: total time for setting up camera parameters: {}", (System.currentTimeMillis() - debug_time));

        // optional helper, looked up by name; silently skipped if unavailable
        try {
            Class<?> cls = Class.forName("com.ralrevan.camera.CamInfoCollectionHelper");
            // The helper must be a static method with exactly these three parameter types, since
            // it is invoked with a null receiver. Any lookup or invocation exception is caught and
            // ignored.
            Method method = cls.getDeclaredMethod("saveCamInfoToLocal", CamPreview.class, CamController.CameraFeatures.class, Map.class);
            method.invoke(null, this, camera_features, camera_params);
        } catch (Exception e) {

        }
    }

    /**
     * Clamps like setup does, and saves to the config only when the controller accepts the value.
     */
    void setFocusDistance(float new_focus_distance) {
        LOGGER.debug("setFocusDistance: {}", new_focus_distance);
        if (this.camController != null) {
            if (new_focus_distance < 0.0F) {
                new_focus_distance = 0.0F;
            } else if (new_focus_distance > minimum_focus_distance) {
                new_focus_distance = minimum_focus_distance;
            }
            if (this.camController.setFocusDistance(new_focus_distance)) {
                this.camConfig.focusDistance = new_focus_distance;
            }
        }
    }

    void setExposure(int new_exposure) {
        LOGGER.debug("setExposure(): {}", new_exposure);
        // Skipped when both bounds are 0, which this code treats as no exposure compensation.
        // Otherwise a running autofocus is cancelled, then the value is clamped. For example, with
        // bounds -12 and 12, a request of 20 becomes 12.
        if (this.camController != null && (min_exposure != 0 || max_exposure != 0)) {
            this.cancelAutoFocus();

            if (new_exposure < min_exposure) {
                new_exposure = min_exposure;
            } else if (new_exposure > max_exposure) {
                new_exposure = max_exposure;
            }
            this.camController.setExposureCompensation(new_exposure);
        }
    }

    void setWhiteBalanceTemperature(int new_white_balance_temperature) {
        LOGGER.debug("seWhiteBalanceTemperature(): {}", new_white_balance_temperature);
        // The preference is updated only when the controller reports that the temperature was
        // applied.
        if (this.camController != null && this.camController.setWhiteBalanceTemperature(new_white_balance_temperature)) {
            this.camConfig.setWhiteBalanceTemperaturePref(new_white_balance_temperature);
        }
    }

    void setISO(int new_iso) {
        LOGGER.debug("setISO(): {}", new_iso);
        // Clamps into the range min_iso to max_iso. Unlike exposure time, the result is not saved
        // to the config.
        if (this.camController != null && supports_iso_range) {
            if (new_iso < min_iso) {
                new_iso = min_iso;
            } else if (new_iso > max_iso) {
                new_iso = max_iso;
            }
            this.camController.setISO(new_iso);
        }
    }

    void setExposureTime(long new_exposure_time) {
        LOGGER.debug("setExposureTime(): {}", new_exposure_time);
        if (this.camController != null && supports_exposure_time) {
            if (new_exposure_time < min_exposure_time) {
                new_exposure_time = min_exposure_time;
            } else if (new_exposure_time > max_exposure_time) {
                new_exposure_time = max_exposure_time;
            }
            // Clamps to the supported range, and the preference is saved only if the controller
            // accepts the value.
            if (this.camController.setExposureTime(new_exposure_time)) {
                this.camConfig.setExposureTimePref(new_exposure_time);
            }
        }
    }

    /**
     * Returns without change when the controller lists no fps ranges. Otherwise it applies the
     * pair chosen by the geometry helper as the minimum and maximum.
     */
    private void setPreviewFps() {
        LOGGER.debug("setPreviewFps()");

        List<int[]> fps_ranges = this.camController.getSupportedPreviewFpsRange();
        if (fps_ranges == null || fps_ranges.size() == 0) {
            LOGGER.debug("fps_ranges not available");
            return;
        }

        int[] selected_fps = CamGeometryHelper.getOptimalPreviewFps(fps_ranges);

        this.camController.setPreviewFpsRange(selected_fps[0], selected_fps[1]);
    }

    /**
     * A saved mode is applied without saving it again. A mode that is no longer supported falls
     * back to index 0, which is saved. With no saved mode, continuous-picture is tried through the
     * public overload, which saves it but returns at once if a photo is being taken.
     */
    private void setFocusPref(boolean auto_focus) {
        LOGGER.debug("setFocusPref()");

        String focus_value = this.camConfig.getFocusPref();

        if (focus_value.length() > 0) {
            // also need to check if in fact it's not a valid focus value for this device
            LOGGER.debug("found existing focus_value: {}", focus_value);
            if (!this.updateFocus(focus_value, true, false, auto_focus)) {

                LOGGER.debug("focus value no longer supported!");
                this.updateFocus(0, true, auto_focus);
            }
        } else {

            LOGGER.debug("found no existing focus_value");
            this.updateFocus("focus_mode_continuous_picture", true, auto_focus);
        }
    }

    /**
     * Public entry point that ignores changes while a capture is running. It always saves the new
     * value as the preference.
     */
    void updateFlash(@NonNull String flash_value) {

        LOGGER.debug("updateFlash(): {}", flash_value);
        if (phase == PHASE_TAKING_PHOTO) {
            LOGGER.debug("currently taking a photo");
            return;
        }
        updateFlash(flash_value, true);
    }

    /**
     * Switch flash value
     *
     * @param flash_value the flash value to switch to
     * @param save        whether to store the new value as the flash preference
     * @return true if the flash value is supported
     */
    private boolean updateFlash(@NonNull String flash_value, boolean save) {

        LOGGER.debug("updateFlash(): {}", flash_value);

        if (supported_flash_values != null) {
            int new_flash_index = supported_flash_values.indexOf(flash_value);
            LOGGER.debug("new_flash_index: {}", new_flash_index);
            if (new_flash_index != -1) {
                updateFlash(new_flash_index, save);
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when the index equals the current one, so picking the same flash again does not
     * cancel autofocus or rewrite the preference. The index must be within supported_flash_values.
     */
    private void updateFlash(int new_flash_index, boolean save) {

        LOGGER.debug("updateFlash(): {}", new_flash_index);

        if (supported_flash_values != null && new_flash_index != current_flash_index) {
            boolean is_first = current_flash_index == -1;
            current_flash_index = new_flash_index;
            LOGGER.debug("    current_flash_index is now {} (initial {}}", current_flash_index, is_first);
            String flash_value = supported_flash_values.get(current_flash_index);
            LOGGER.debug("    flash_value: {}", flash_value);

            String[] entry_values = new String[]{"flash_off",
                    "flash_auto",
                    "flash_on",
                    "flash_torch",
                    "flash_red_eye",
                    "flash_frontscreen_auto",
                    "flash_frontscreen_on"};
            int entry_index = -1;
            for (int i = 0; i < entry_values.length && entry_index == -1; i++) {
                if (flash_value.equals(entry_values[i])) {
                    entry_index = i;
                    LOGGER.debug("    found entry: {}", entry_index);
                }
            }

            this.setFlash(flash_value);
            if (save)
                this.camConfig.setFlashPref(flash_value);
        }
    }

    /**
     * Clearing the pending restore value first means a flash chosen during an autofocus is not
     * overwritten when that autofocus completes.
     */
    private void setFlash(String flash_value) {

        LOGGER.debug("setFlash() {}", flash_value);
        set_flash_value_after_autofocus = ""; // this overrides any previously saved setting

        if (this.camController == null) {
            LOGGER.debug("camera not opened!");
            return;
        }

        // cancel any autofocus in progress before changing the flash
        this.cancelAutoFocus();
        this.camController.setFlashValue(flash_value);

    }

    /**
     * Public entry point that returns while a capture is running. It always saves the chosen mode;
     * quiet is accepted but not used further.
     */
    void updateFocus(@NonNull String focus_value, boolean quiet, boolean auto_focus) {
        LOGGER.debug("updateFocus(): {}", focus_value);
        if (phase == PHASE_TAKING_PHOTO) {
            LOGGER.debug("currently taking a photo");
            return;
        }
        updateFocus(focus_value, quiet, true, auto_focus);
    }


    /**
     * Reports whether the device lists the mode, without changing the current selection.
     */
    private boolean supportedFocusValue(@NonNull String focus_value) {
        LOGGER.debug("supportedFocusValue(): {}", focus_value);
        if (supported_focus_values != null) {
            int new_focus_index = supported_focus_values.indexOf(focus_value);
            LOGGER.debug("new_focus_index: {}", new_focus_index);
            if (new_focus_index != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the mode is not listed or no focus list exists. The caller then falls
     * back to another mode.
     */
    private boolean updateFocus(@NonNull String focus_value, boolean quiet, boolean save, boolean auto_focus) {

        LOGGER.debug("updateFocus(): " + focus_value);

        if (supported_focus_values != null) {
            int new_focus_index = supported_focus_values.indexOf(focus_value);
            LOGGER.debug("new_focus_index: {}", new_focus_index);
            if (new_focus_index != -1) {
                updateFocus(new_focus_index, save, auto_focus);
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when the index changes, so selecting the current mode again does not restart
     * autofocus.
     */
    private void updateFocus(int new_focus_index, boolean save, boolean auto_focus) {

        LOGGER.debug("updateFocus(): " + new_focus_index + " current_focus_index: " + current_focus_index);

        if (supported_focus_values != null && new_focus_index != current_focus_index) {
            current_focus_index = new_focus_index;
            LOGGER.debug("    current_focus_index is now {}", current_focus_index);
            String focus_value = supported_focus_values.get(current_focus_index);
            LOGGER.debug("    focus_value: {}", focus_value);

            this.setFocusValue(focus_value, auto_focus);

            if (save) {
                this.camConfig.setFocusPref(focus_value);
            }
        }
    }

    /**
     * Returns the mode the UI selected, which can differ from the controller's mode while a touch
     * focus temporarily uses auto mode. Returns null when the camera is closed or no mode is
     * selected.
     */
    String getCurrentFocusValue() {
        LOGGER.debug("getCurrentFocusValue()");
        if (this.camController == null) {
            LOGGER.debug("camera not opened!");
            return null;
        }
        String focus_value = null;
        if (supported_focus_values != null && current_focus_index != -1) {
            focus_value = supported_focus_values.get(current_focus_index);
        }
        return focus_value;
    }

    /**
     * Order matters: the running autofocus is cancelled and any scheduled return to continuous
     * focus is dropped before the mode changes. The move callback is then rewired for the new
     * mode, and the areas are cleared so the new mode starts from the default region.
     */
    private void setFocusValue(String focus_value, boolean auto_focus) {
        LOGGER.debug("setFocusValue() {}", focus_value);
        if (this.camController == null) {
            LOGGER.debug("camera not opened!");
            return;
        }
        this.cancelAutoFocus();
        this.removePendingContinuousFocusReset();
        autofocus_in_continuous_mode = false;
        this.camController.setFocusValue(focus_value);
        this.setupContinuousFocusMove();
        clearFocusAreas();

        // do this last - because if in autofocus mode, want the autofocus to occur after the parameters are set up
        if (auto_focus && !focus_value.equals("focus_mode_locked")) {
            this.tryAutoFocus(false, false);
        }
    }

    /**
     * Any reported focus movement is ended first, so the UI is not left showing motion after a
     * mode change. Only continuous-picture mode gets a callback, and it forwards a start or stop
     * only when the state actually changes.
     */
    private void setupContinuousFocusMove() {
        LOGGER.debug("setupContinuousFocusMove()");
        if (continuous_focus_move_is_started) {
            continuous_focus_move_is_started = false;
            this.camConfig.onContinuousFocusMove(false);
        }

        String focus_value = current_focus_index != -1 ? supported_focus_values.get(current_focus_index) : null;
        LOGGER.debug("focus_value is {}", focus_value);
        if (this.camController != null && focus_value != null && focus_value.equals("focus_mode_continuous_picture")) {
            LOGGER.debug("set continuous picture focus move callback");
            this.camController.setContinuousFocusMoveCallback(new CamController.ContinuousFocusMoveCallback() {
                @Override
                public void onContinuousFocusMove(boolean start) {
                    if (start != continuous_focus_move_is_started) {
                        continuous_focus_move_is_started = start;
                        CamPreview.this.camConfig.onContinuousFocusMove(start);
                    }
                }
            });
        } else if (this.camController != null) {
            LOGGER.debug("remove continuous picture focus move callback");
            this.camController.setContinuousFocusMoveCallback(null);
        }
    }

    /**
     * A press during a capture only ends a burst: it sets remaining_burst_photos to 0 so no
     * further shot follows. Otherwise it makes sure the preview runs, reads the repeat preference
     * and starts the first capture. A null or non-numeric preference makes parseInt throw, which
     * falls back to a single photo.
     */
    void takePicturePressed() {
        LOGGER.debug("takePicturePressed");

        if (this.camController == null) {
            LOGGER.debug("camera not opened!");
            phase = PHASE_NORMAL;
            return;
        }
        if (!this.camGeometryHelper.hasSurface) {
            // preview surface not yet available
            LOGGER.debug("preview surface not yet available");
            phase = PHASE_NORMAL;
            return;
        }
        if (phase == PHASE_TAKING_PHOTO) {
            LOGGER.debug("already taking a photo");
            if (remaining_burst_photos != 0) {
                // if taking photos in burst mode, we want to cancel anyway
                remaining_burst_photos = 0;
            }
            return;
        }

        this.startCameraPreview();

        String photo_mode_pref = this.camConfig.getRepeatPref();
        if (photo_mode_pref != null && photo_mode_pref.equals("unlimited")) {
            LOGGER.debug("unlimited burst");
            remaining_burst_photos = -1;
        } else {
            int n_burst = 1;
            try {
                n_burst = Integer.parseInt(photo_mode_pref);
                LOGGER.debug("n_burst: {}", n_burst);
            } catch (NumberFormatException e) {
                LOGGER.error("failed to parse preference_burst_mode value: {}", photo_mode_pref);
                e.printStackTrace();
                n_burst = 1;
            }
            // set to n_burst-1, as we will be taking a photo immediately
            remaining_burst_photos = n_burst - 1;
        }

        this.takePicture();

        LOGGER.debug("takePicturePressed exit");

    }

    private void takePicture() {
        takePicture(false);
    }

    /**
     * The phase is set to taking-photo before the checks, so other actions are blocked even while
     * it returns early. Each failure path resets the phase and clears the in-operation flag.
     */
    void takePicture(boolean skip_autofocus) {

        LOGGER.debug("takePicture");

        phase = PHASE_TAKING_PHOTO;
        synchronized (this) {
            take_photo_after_autofocus = false;
        }
        if (this.camController == null) {
            LOGGER.debug("camera not opened!");
            phase = PHASE_NORMAL;
            this.camConfig.cameraInOperation(false);
            return;
        }

        if (!this.camGeometryHelper.hasSurface) {

            // preview surface not yet available
            LOGGER.debug("preview surface not yet available");
            phase = PHASE_NORMAL;
            this.camConfig.cameraInOperation(false);
            return;
        }

        this.takePhoto(skip_autofocus);

        LOGGER.debug("takePicture exit");
    }

    /**
     * Picks how to reach focus before capture. A touch focus in continuous mode waits for or
     * reuses that focus. Continuous mode runs one autofocus and captures whatever the result. A
     * skip or a success within the last 5 seconds captures at once, as does any mode other than
     * auto or macro. In auto or macro, the photo either waits for a running autofocus or starts a
     * new one.
     */
    private void takePhoto(boolean skip_autofocus) {

        LOGGER.debug("takePhoto");

        this.camConfig.cameraInOperation(true);

        String current_ui_focus_value = this.getCurrentFocusValue();
        LOGGER.debug("current_ui_focus_value is {}", current_ui_focus_value);
        final String focus_value = current_ui_focus_value;

        if (autofocus_in_continuous_mode) {
            LOGGER.debug("continuous mode where user touched to focus");
            synchronized (this) {
                if (focus_success == FOCUS_WAITING) {
                    // we're already doing an autofocus - so tell it to take a photo afterwards
                    LOGGER.debug("autofocus_in_continuous_mode: take photo after current focus");
                    take_photo_after_autofocus = true;
                    // Hints the controller that a capture will follow this autofocus. The photo
                    // itself is taken from autoFocusCompleted when the flag is seen.
                    this.camController.setCaptureFollowAutofocusHint(true);
                } else {
                    LOGGER.debug("autofocus_in_continuous_mode: no need to refocus");
                    takePhotoWhenFocused();
                }
            }
        } else if (this.camController.focusIsContinuous()) {
            LOGGER.debug("call autofocus for continuous focus mode");
            CamController.AutoFocusCallback camera_focus_callback = new CamController.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success) {
                    LOGGER.debug("continuous mode autofocus complete, success: {}", success);
                    // The capture happens whether or not focus succeeded.
                    onAutoFocusCompleted(success, FOCUS_FAILED);
                    takePhotoWhenFocused();
                }
            };

            this.camController.autoFocus(camera_focus_callback, true);
        } else if (skip_autofocus || this.recentlyFocused()) {
            if (skip_autofocus) {
                LOGGER.debug("skip_autofocus flag set");
            } else {
                LOGGER.debug("recently focused successfully, so no need to refocus");
            }
            takePhotoWhenFocused();
        } else if (focus_value == null || (!focus_value.equals("focus_mode_auto") && !focus_value.equals("focus_mode_macro"))) {
            takePhotoWhenFocused();
        } else {
            synchronized (this) {
                if (focus_success == FOCUS_WAITING) {
                    // we're already doing an autofocus - so tell it to take a photo afterwards
                    LOGGER.debug("take photo after current focus");
                    take_photo_after_autofocus = true;
                    this.camController.setCaptureFollowAutofocusHint(true);
                } else {
                    // Reset before the new autofocus. This callback goes straight to capture and
                    // does not run autoFocusCompleted's bookkeeping.
                    focus_success = FOCUS_DONE;
                    CamController.AutoFocusCallback camera_focus_callback = new CamController.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success) {
                            LOGGER.debug("cb3, autofocus complete, success: {}", success);
                            onAutoFocusCompleted(success, FOCUS_DONE);

                            // restore any flash value that was switched off for the autofocus
                            ensureFlashCorrect();

                            prepareAutoFocusPhoto();
                            takePhotoWhenFocused();
                        }
                    };

                    LOGGER.debug("start autofocus to take picture");
                    this.camController.autoFocus(camera_focus_callback, true);
                }
            }
        }

        LOGGER.debug("takePhoto exit");
    }

    /**
     * Blocks the calling thread for 100 ms before capture, but only on Camera2 with auto or
     * red-eye flash.
     */
    private void prepareAutoFocusPhoto() {
        // with auto/red-eye flash on Camera2, wait briefly before capturing
        LOGGER.debug("prepareAutoFocusPhoto");
        if (isCameraApi2) {
            String flash_value = this.camController.getFlashValue();
            if (flash_value.length() > 0 && (flash_value.equals("flash_auto") || flash_value.equals("flash_red_eye"))) {
                LOGGER.debug("wait for a bit...");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Final step before capture. It cancels a pending autofocus if the mode is locked, drops any
     * scheduled focus reset and clears the focus state so the next shot decides afresh. It then
     * sets rotation and shutter sound and hands the capture callbacks to the controller.
     */
    private void takePhotoWhenFocused() {
        LOGGER.debug("takePhotoWhenFocused");

        if (this.camController == null) {
            LOGGER.debug("camera not opened!");
            phase = PHASE_NORMAL;
            this.camConfig.cameraInOperation(false);
            return;
        }
        if (!this.camGeometryHelper.hasSurface) {
            // preview surface not yet available
            LOGGER.debug("preview surface not yet available");
            phase = PHASE_NORMAL;
            this.camConfig.cameraInOperation(false);
            return;
        }

        String focus_value = current_focus_index != -1 ? supported_focus_values.get(current_focus_index) : null;
        LOGGER.debug("focus_value is {}", focus_value);
        LOGGER.debug("focus_success is {}", focus_success);
        if (focus_value != null && focus_value.equals("focus_mode_locked") && focus_success == FOCUS_WAITING) {
            // cancel the pending autofocus when focus is locked
            this.cancelAutoFocus();
        }

        this.removePendingContinuousFocusReset();
        this.focus_success = CamPreview.FOCUS_DONE;
        this.successfully_focused = false;

        LOGGER.debug("remaining_burst_photos: " + remaining_burst_photos);

        CamController.FullPictureCallback camera_capture_callback = new CamController.FullPictureCallback() {
            // Set by onPictureTaken or onBurstPictureTaken and read in onPictureCompleted. If
            // neither ran, it stays false and the preview is not paused.
            private boolean success = false; // whether handling the taken picture succeeded

            @Override
            public void onShutter() {
                LOGGER.debug("onShutter");
                CamPreview.this.camConfig.onShutter();
            }

            @Override
            public void onPictureCompleted() {
                LOGGER.debug("onPictureCompleted");
                CamPreview.this.camConfig.onPictureCompleted();

                // On Camera1 the preview is treated as stopped after a capture, so later steps
                // restart it.
                if (!isCameraApi2) {
                    is_preview_started = false;
                }

                // The phase must leave taking-photo here, since startCameraPreview does nothing
                // while a photo is being taken.
                phase = PHASE_NORMAL;
                if (remaining_burst_photos == -1 || remaining_burst_photos > 0) {
                    if (!is_preview_started) {
                        LOGGER.debug("burst mode photos remaining: onPictureTaken about to start preview: {}", remaining_burst_photos);
                        CamPreview.this.startCameraPreview();
                        LOGGER.debug("burst mode photos remaining: onPictureTaken started preview: {}", remaining_burst_photos);
                    }
                } else {
                    phase = PHASE_NORMAL;
                    boolean pause_preview = CamPreview.this.camConfig.getPausePreviewPref();
                    LOGGER.debug("pause_preview? {}", pause_preview);

                    // The preview is held on the result only when the preference asks for it and
                    // saving the picture succeeded. Otherwise the live preview resumes and the
                    // camera stops being marked as in operation.
                    if (pause_preview && success) {
                        if (is_preview_started) {
                            CamPreview.this.camController.stopPreview(true);
                            is_preview_started = false;
                        }
                        CamPreview.this.setPreviewPaused(true);
                    } else {
                        if (!is_preview_started) {
                            CamPreview.this.startCameraPreview();
                        }
                        CamPreview.this.camConfig.cameraInOperation(false);
                        LOGGER.debug("onPictureTaken started preview");
                    }
                }
                // Returns a touch focus made in continuous mode to the UI's continuous mode after
                // the shot.
                CamPreview.this.continuousFocusReset();

                if (CamPreview.this.camController != null && focus_value != null && (
                        focus_value.equals("focus_mode_continuous_picture") || focus_value.equals("focus_mode_continuous_video")
                )) {
                    LOGGER.debug("cancelAutoFocus to restart continuous focusing");
                    CamPreview.this.camController.cancelAutoFocus();
                }

                LOGGER.debug("do we need to take another photo? remaining_burst_photos: {}", remaining_burst_photos);
                // Unlimited bursts (-1) never count down. For example, remaining 2 takes a shot
                // and drops to 1, then 0, and the burst ends after the third photo.
                if (remaining_burst_photos == -1 || remaining_burst_photos > 0) {
                    if (remaining_burst_photos > 0) {
                        remaining_burst_photos--;
                    }

                    // take the next burst photo without refocusing
                    CamPreview.this.phase = PHASE_TAKING_PHOTO;
                    CamPreview.this.takePhoto(true);
                }
            }

            @Override
            public void onPictureTaken(byte[] data) {
                LOGGER.debug("onPictureTaken");

                if (!CamPreview.this.camConfig.onPictureTaken(data)) {
                    LOGGER.error("applicationInterface.onPictureTaken failed");
                    success = false;
                } else {
                    success = true;
                }
            }

            @Override
            public void onBurstPictureTaken(List<byte[]> images) {
                LOGGER.debug("onBurstPictureTaken");
                success = true;
                if (!CamPreview.this.camConfig.onBurstPictureTaken(images)) {
                    LOGGER.error("applicationInterface.onBurstPictureTaken failed");
                    success = false;
                }
            }

            @Override
            public void onFrontScreenTurnOn() {
                LOGGER.debug("onFrontScreenTurnOn");
                CamPreview.this.camConfig.turnFrontScreenFlashOn();
            }
        };

        CamController.ErrorCallback camera_error_callback = new CamController.ErrorCallback() {
            // Resets the phase before restarting the preview, since startCameraPreview does
            // nothing while a photo is being taken.
            public void onError() {
                LOGGER.error("error from takePicture");
                CamPreview.this.camConfig.onPhotoError();
                // should try to restart the preview, so user can try again
                // need to reset the phase too!

                phase = PHASE_NORMAL;
                CamPreview.this.startCameraPreview();

                CamPreview.this.camConfig.cameraInOperation(false);
            }
        };

        this.camController.setRotation(this.camGeometryHelper.getImageVideoRotation());

        boolean enable_sound = this.camConfig.getShutterSoundPref();
        LOGGER.debug("enable_sound? {}", enable_sound);
        this.camController.enableShutterSound(enable_sound);

        LOGGER.debug("about to call takePicture");

        this.camController.takePicture(camera_capture_callback, camera_error_callback);

        LOGGER.debug("takePhotoWhenFocused exit");
    }

    /**
     * A user-requested focus: any running autofocus is cancelled first, then a manual autofocus
     * runs even if a capture is in progress.
     */
    void requestAutoFocus() {
        LOGGER.debug("requestAutoFocus");
        this.cancelAutoFocus();
        this.tryAutoFocus(false, true);
    }

    /**
     * Needs an open camera, a surface and a started preview, and a non-manual focus is also
     * skipped during a capture or timer. A manual touch in continuous mode switches the controller
     * to auto mode if listed and marks it for switching back later. Without autofocus support but
     * with a focus area set, focus is recorded as successful at once.
     */
    void tryAutoFocus(boolean startup, final boolean manual) {

        LOGGER.debug("tryAutoFocus, startup: {}, manual: {}", startup, manual);

        if (this.camController == null) {
            LOGGER.debug("camera not opened!");
            return;
        }
        if (!this.camGeometryHelper.hasSurface) {
            // preview surface not yet available
            LOGGER.debug("preview surface not yet available");
            return;
        }
        if (!is_preview_started) {
            LOGGER.debug("preview not yet started");
            return;
        }

        if (!manual && isTakingPhotoOrOnTimer()) {
            LOGGER.debug("currently taking a photo");
            return;
        }

        if (manual)
            this.removePendingContinuousFocusReset();

        if (manual && this.camController.focusIsContinuous()) {
            if (supportedFocusValue("focus_mode_auto")) {
                LOGGER.debug("switch from continuous to autofocus mode for touch focus");
                this.camController.setFocusValue("focus_mode_auto");
                autofocus_in_continuous_mode = true;
            }
        }


        if (this.camController.supportsAutoFocus()) {

            LOGGER.debug("try to start autofocus");

            // On Camera1 the startup flash is switched off here. Camera2 does this in setupCamera
            // before the preview starts.
            if (!isCameraApi2) {
                set_flash_value_after_autofocus = "";
                String old_flash_value = this.camController.getFlashValue();
                if (startup && old_flash_value.length() > 0 && !old_flash_value.equals("flash_off") && !old_flash_value.equals("flash_torch")) {
                    set_flash_value_after_autofocus = old_flash_value;
                    this.camController.setFlashValue("flash_off");
                }
                LOGGER.debug("set_flash_value_after_autofocus is now: " + set_flash_value_after_autofocus);
            }

            CamController.AutoFocusCallback camera_focus_callback = new CamController.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success) {
                    LOGGER.debug("autofocus complete: " + success);
                    CamPreview.this.autoFocusCompleted(manual, success, false);
                    CamPreview.this.onAutoFocusCompleted(success, FOCUS_SUCCESS);
                }
            };
            // Marked waiting before the controller call, so a capture requested meanwhile queues
            // itself behind this autofocus.
            focus_success = FOCUS_WAITING;
            LOGGER.debug("set focus_success to " + focus_success);
            focus_complete_time = -1;
            successfully_focused = false;
            this.camController.autoFocus(camera_focus_callback, false);
        } else if (has_focus_area) {
            // no autofocus support, but a focus area is set: treat it as focused
            focus_success = FOCUS_SUCCESS;
            focus_complete_time = System.currentTimeMillis();
        }
    }

    // Hook for subclasses, called after an autofocus completes.
    void onAutoFocusCompleted(boolean success, int new_focus_success) {
    }

    /**
     * Safe to call repeatedly; it only acts while a reset is still posted, and it clears the
     * marker so a new one can be scheduled.
     */
    private void removePendingContinuousFocusReset() {
        LOGGER.debug("removePendingContinuousFocusReset");
        if (this.reset_continuous_focus_runnable != null) {
            LOGGER.debug("remove pending reset_continuous_focus_runnable");
            this.reset_continuous_focus_handler.removeCallbacks(reset_continuous_focus_runnable);
            this.reset_continuous_focus_runnable = null;
        }
    }

    /**
     * Switches back only while the controller still sits in auto mode and the UI value differs. If
     * the mode was changed in the meantime, it is left alone.
     */
    private void continuousFocusReset() {
        LOGGER.debug("switch back to continuous focus after autofocus?");
        if (this.camController != null && this.autofocus_in_continuous_mode) {
            autofocus_in_continuous_mode = false;
            String current_ui_focus_value = this.getCurrentFocusValue();
            if (current_ui_focus_value != null && !this.camController.getFocusValue().equals(current_ui_focus_value) && this.camController.getFocusValue().equals("focus_mode_auto")) {
                this.camController.cancelAutoFocus();
                this.camController.setFocusValue(current_ui_focus_value);
            } else {
                LOGGER.debug("no need to switch back to continuous focus after autofocus, mode already changed");
            }
        }
    }

    /**
     * Cancels any autofocuses in progress. Note this does not remove focus areas, the caller should
     * call {@link #clearFocusAreas()} if required.
     */
    void cancelAutoFocus() {
        LOGGER.debug("cancelAutoFocus");
        if (this.camController != null) {
            this.camController.cancelAutoFocus();
            autoFocusCompleted(false, false, true);
        }
    }

    /**
     * Runs after any completed or cancelled autofocus and before a capture that followed one.
     */
    private void ensureFlashCorrect() {
        // restore the flash value that was switched off for autofocus, if any
        if (set_flash_value_after_autofocus.length() > 0 && this.camController != null) {
            LOGGER.debug("set flash back to: {}", set_flash_value_after_autofocus);
            this.camController.setFlashValue(set_flash_value_after_autofocus);
            set_flash_value_after_autofocus = "";
        }
    }

    // set manual to true if user has requested the autofocus (e.g., by touching screen), false if this is autofocus occurred due to some other reason (such as starting up camera, after taking a photo, etc)
    private void autoFocusCompleted(boolean manual, boolean success, boolean cancelled) {
        // A cancel marks focus done without a timestamp. A finish records success or failure and
        // the time. Only a manual success feeds recentlyFocused.
        LOGGER.debug("autoFocusCompleted, manual: {}, success: {}, cancelled: {}", manual, success, cancelled);

        if (cancelled) {
            focus_success = FOCUS_DONE;
        } else {
            focus_success = success ? FOCUS_SUCCESS : FOCUS_FAILED;
            focus_complete_time = System.currentTimeMillis();
        }

        if (manual && !cancelled && success) {
            successfully_focused = true;
            successfully_focused_time = focus_complete_time;
        }

        if (manual && this.camController != null && autofocus_in_continuous_mode) {
            String current_ui_focus_value = this.getCurrentFocusValue();

            LOGGER.debug("current_ui_focus_value: {}", current_ui_focus_value);
            // Schedules the return to continuous focus 3000 ms after a touch focus. Any earlier
            // reset should already have been removed, because tryAutoFocus drops pending resets
            // for manual focus.
            if (current_ui_focus_value != null && !this.camController.getFocusValue().equals(current_ui_focus_value) && this.camController.getFocusValue().equals("focus_mode_auto")) {
                this.reset_continuous_focus_runnable = new Runnable() {
                    @Override
                    public void run() {
                        LOGGER.debug("reset_continuous_focus_runnable running...");
                        CamPreview.this.reset_continuous_focus_runnable = null;
                        CamPreview.this.continuousFocusReset();
                    }
                };

                this.reset_continuous_focus_handler.postDelayed(reset_continuous_focus_runnable, 3000);
            }
        }

        this.ensureFlashCorrect();

        if (!cancelled && camController != null) {
            // After a real finish the controller's autofocus is cancelled so the lens is not held;
            // a cancel already did this.
            camController.cancelAutoFocus();
        }

        // A capture waiting on this autofocus runs here, even when the autofocus was cancelled.
        // For example, changing the flash during that wait triggers the shot at once.
        synchronized (this) {
            if (take_photo_after_autofocus) {
                LOGGER.debug("take_photo_after_autofocus is set");
                take_photo_after_autofocus = false;
                prepareAutoFocusPhoto();
                takePhotoWhenFocused();
            }
        }
        LOGGER.debug("autoFocusCompleted exit");
    }

    /**
     * Starts the preview only if a camera is open, no capture or timer is running and it is not
     * already started. On failure it reports to the config and returns without touching the phase.
     * In every other case it marks the preview unpaused and rewires the focus-move callback.
     */
    void startCameraPreview() {
        long debug_time = System.currentTimeMillis();
        LOGGER.debug("startCameraPreview");

        if (this.camController != null && !isTakingPhotoOrOnTimer() && !is_preview_started) {
            LOGGER.debug("starting the camera preview");

            this.camController.setRecordingHint(false);
            this.setPreviewFps();
            try {
                this.camController.startPreview();
            } catch (CamControllerException e) {
                LOGGER.debug("CamControllerException trying to startPreview");
                e.printStackTrace();
                this.camConfig.onFailedStartPreview();
                return;
            }
            is_preview_started = true;
            LOGGER.debug("startCameraPreview: time after starting camera preview: " + (System.currentTimeMillis() - debug_time));
        }
        setPreviewPaused(false);
        this.setupContinuousFocusMove();

        LOGGER.debug("startCameraPreview: total time for startCameraPreview: " + (System.currentTimeMillis() - debug_time));
    }

    /**
     * Pausing sets the paused phase. Unpausing sets the normal phase and also clears the
     * in-operation flag.
     */
    private void setPreviewPaused(boolean paused) {
        LOGGER.debug("setPreviewPaused: {}", paused);
        this.camConfig.hasPausedPreview(paused);
        if (paused) {
            phase = PHASE_PREVIEW_PAUSED;
        } else {
            phase = PHASE_NORMAL;
            this.camConfig.cameraInOperation(false);
        }
    }

    /**
     * Clears the paused flag before opening, since openCamera refuses while the activity is
     * paused.
     */
    void onResume() {
        LOGGER.debug("onResume");
        isActivityPaused = false;
        this.openCamera();
    }

    void onPause() {
        LOGGER.debug("onPause");
        isActivityPaused = true;

        // Cancelling makes onCancelled release any controller the task produced. closeCamera then
        // finds camController null and skips its own release.
        if (this.camera_open_state == OPEN_STATE_OPENING) {
            // cancel the open_camera_task
            LOGGER.debug("cancel open_camera_task");
            if (open_camera_task != null)
                open_camera_task.cancel(true);
            else {
                LOGGER.error("onPause: state is CAMERAOPENSTATE_OPENING, but open_camera_task is null");
            }
        }


        this.closeCamera(true, null);
    }

    /**
     * For example, a manual focus that succeeds at time T lets captures skip autofocus until T
     * plus 5000 ms.
     */
    private boolean recentlyFocused() {
        return successfully_focused && (System.currentTimeMillis() < successfully_focused_time + 5000);
    }

    private boolean isTakingPhotoOrOnTimer() {
        return (phase == PHASE_TAKING_PHOTO || phase == PHASE_TIMER);
    }

    /**
     * Queues a callback that receives the next preview frame as a Mat.
     *
     * @param callback -
     */
    void setSingleFrameCallback(PreviewFrame.SingleFrameCallback callback) {
        // Queues without blocking. The callback runs on the thread that delivers the next frame
        // not yet claimed by an earlier callback.
        this.frameMatCallbackQueue.offer(callback);
    }

    /**
     * Called on the main thread from the close task's onPostExecute, after the old controller has
     * been released and the state is CLOSED.
     */
    private interface CloseCameraCallback {
        void onClosed();
    }

}
