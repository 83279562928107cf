package com.ralrevan.camera;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device camera's sensor, and for the display's drawing that gives a shown
 * TextureView its surface; Robolectric has neither. The camera device itself is Robolectric's: the
 * caller adds a front camera to ShadowCameraManager (Camera2) or ShadowCamera (camera API 1).
 *
 * <pre>
 * CameraFeedStandIn.showPreview(activity);   // the preview view of an SDK camera screen gets its
 *                                            // surface, so the SDK opens the camera (on the main
 *                                            // looper, which the caller idles)
 * CameraFeedStandIn.feed(activity, imageFile); // the sensor sees the image: one preview frame
 * </pre>
 *
 * A frame is the image as the sensor would take it: turned by the camera's sensor orientation,
 * scaled to cover the preview size and cropped to it, in NV21. It goes into the open controller's
 * own frame path: for camera API 1 through the camera's preview callback, for Camera2 by posting a
 * buffer on the surface of the controller's ImageReader. Robolectric's ImageReader images carry no
 * pixels, so {@link SensorImage} (to be listed in the Robolectric shadows) gives them the planes
 * of the frame posted last, laid out as a camera does (Y, then V and U interleaved).
 */
public final class CameraFeedStandIn {

    static {
        nu.pattern.OpenCV.loadLocally();
    }

    private static final Map<ImageReader, byte[]> FRAMES = new WeakHashMap<>();

    private CameraFeedStandIn() {
    }

    private static CamPreview camPreview(Activity activity) {
        return ((BaseCameraActivity) activity).camPreview;
    }

    /**
     * Gives the camera screen's preview view a surface texture and reports it available.
     */
    public static void showPreview(Activity activity) {
        TextureView view = camPreview(activity).camTextureView;
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
    }

    /**
     * Delivers one preview frame showing the image file to the camera opened by the activity.
     *
     * @throws IllegalStateException when no camera preview is running
     */
    public static void feed(Activity activity, File image) {
        CamController controller = camPreview(activity).camController;
        if (controller instanceof CamController1) {
            android.hardware.Camera camera = ((CamController1) controller).camera;
            ShadowCamera shadowCamera = Shadow.extract(camera);
            if (!shadowCamera.isPreviewing()) {
                throw new IllegalStateException("camera preview not started");
            }
            android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
            shadowCamera.invokePreviewCallback(nv21(image, size.width, size.height,
                    controller.getCameraFeatures().sensorOrientation));
        } else if (controller instanceof CamController2 && ((CamController2) controller).captureSession != null) {
            ImageReader reader = ((CamController2) controller).previewImageReader;
            byte[] frame = nv21(image, reader.getWidth(), reader.getHeight(),
                    controller.getCameraFeatures().sensorOrientation);
            synchronized (FRAMES) {
                FRAMES.put(reader, frame);
            }
            Surface surface = reader.getSurface();
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
        } else {
            throw new IllegalStateException("camera preview not started");
        }
    }

    /**
     * The image turned back by the sensor orientation (a frame turned clockwise by it is upright),
     * covering width x height, as NV21.
     */
    private static byte[] nv21(File file, int width, int height, int sensorOrientation) {
        Mat image = Imgcodecs.imread(file.getPath());
        if (image.empty()) {
            throw new IllegalArgumentException("cannot read image " + file);
        }
        for (int turn = 0; turn < sensorOrientation / 90; turn++) {
            Mat turned = new Mat();
            Core.rotate(image, turned, Core.ROTATE_90_COUNTERCLOCKWISE);
            image.release();
            image = turned;
        }
        double scale = Math.max((double) width / image.cols(), (double) height / image.rows());
        Mat scaled = new Mat();
        Imgproc.resize(image, scaled, new Size(Math.ceil(image.cols() * scale), Math.ceil(image.rows() * scale)));
        Mat frame = scaled.submat(new Rect((scaled.cols() - width) / 2, (scaled.rows() - height) / 2, width, height));
        Mat i420 = new Mat();
        Imgproc.cvtColor(frame, i420, Imgproc.COLOR_BGR2YUV_I420);
        byte[] planar = new byte[width * height * 3 / 2];
        i420.get(0, 0, planar);
        image.release();
        scaled.release();
        i420.release();
        // I420 holds all U, then all V; NV21 interleaves them V first
        byte[] nv21 = planar.clone();
        int ySize = width * height;
        int chroma = ySize / 4;
        for (int i = 0; i < chroma; i++) {
            nv21[ySize + 2 * i] = planar[ySize + chroma + i];
            nv21[ySize + 2 * i + 1] = planar[ySize + i];
        }
        return nv21;
    }

    /**
     * The images of an ImageReader get the planes of the frame last posted to it.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class SensorImage extends ShadowImageReader.ShadowSurfaceImage {

        @RealObject
        private Image image;

        @Implementation
        protected Image.Plane[] getPlanes() {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            byte[] frame;
            synchronized (FRAMES) {
                frame = FRAMES.get(reader);
            }
            int width = reader.getWidth();
            int ySize = width * reader.getHeight();
            return new Image.Plane[]{
                    new Plane(ByteBuffer.wrap(frame, 0, ySize).slice(), width, 1),
                    new Plane(ByteBuffer.wrap(frame, ySize + 1, ySize / 2 - 1).slice(), width, 2),
                    new Plane(ByteBuffer.wrap(frame, ySize, ySize / 2 - 1).slice(), width, 2)};
        }
    }

    private static final class Plane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
