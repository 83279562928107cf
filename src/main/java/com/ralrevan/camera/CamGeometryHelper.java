package com.ralrevan.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry of one CamPreview: the chosen preview and picture sizes, the display orientation,
 * the mapping between camera coordinates (-1000..1000 on both axes, as camera API 1 uses them)
 * and the preview view, and the preview view's surface events.
 */
class CamGeometryHelper implements TextureView.SurfaceTextureListener {

    private final CamPreview camPreview;

    CamController.CameraFeatures cameraFeatures;
    CamController.PreviewSizeCallback previewSizeCallback;
    boolean hasSurface;

    /**
     * Preview size in the camera's (landscape) orientation; null until chosen.
     */
    private CamController.Size previewSize;
    /**
     * Device orientation in degrees from the orientation listener, or -1 when none reported yet.
     */
    private int currentOrientation = -1;
    private final Matrix previewToCameraMatrix = new Matrix();

    CamGeometryHelper(CamPreview camPreview) {
        this.camPreview = camPreview;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        hasSurface = true;
        camPreview.onSurfaceCreated();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (camPreview.isCameraApi2 && camPreview.camController != null) {
            configureTransform();
        }
        camPreview.onSurfaceChanged();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        hasSurface = false;
        camPreview.onSurfaceDestroyed();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    void reset() {
        cameraFeatures = null;
        previewSize = null;
    }

    void init(CamController.CameraFeatures cameraFeatures) {
        this.cameraFeatures = cameraFeatures;
    }

    /**
     * Rotation of the display in degrees (0, 90, 180 or 270).
     */
    private int getDisplayRotation() {
        switch (camPreview.camConfig.activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Sets the clockwise rotation of the preview for the current display rotation; the front
     * camera's preview is mirrored, so its rotation is taken the other way.
     */
    void setCameraDisplayOrientation() {
        CamController camController = camPreview.camController;
        int sensorOrientation = camController.getCameraFeatures().sensorOrientation;
        int rotation = getDisplayRotation();
        int result;
        if (camController.isFrontFacing()) {
            result = (360 - (sensorOrientation + rotation) % 360) % 360;
        } else {
            result = (sensorOrientation - rotation + 360) % 360;
        }
        CamPreview.LOGGER.debug("display orientation: {}", result);
        camController.setDisplayOrientation(result);
    }

    /**
     * Chooses the picture and preview sizes, sets them on the controller and gives the
     * controller the frame worker for the preview size, with the CamPreview as frame callback.
     */
    void setPreviewAndPictureSizes() {
        CamController camController = camPreview.camController;
        CamConfig camConfig = camPreview.camConfig;
        CamController.Size pictureSize = chooseSize(cameraFeatures.picture_sizes,
                camConfig.getMaxPictureSide(), camConfig.getAspectRatio());
        if (pictureSize != null) {
            camController.setPictureSize(pictureSize.width, pictureSize.height);
        }
        previewSize = chooseSize(cameraFeatures.preview_sizes,
                camConfig.getMaxFrameSide(), camConfig.getAspectRatio());
        if (previewSize == null) {
            CamPreview.LOGGER.error("no preview size");
            return;
        }
        CamPreview.LOGGER.debug("preview size: {}", previewSize.width + "x" + previewSize.height);
        camController.setPreviewSize(previewSize.width, previewSize.height);
        camController.addPreviewFrameWorker(new PreviewFrameWorker(camPreview, previewSize.width, previewSize.height));
        if (previewSizeCallback != null) {
            previewSizeCallback.onPreviewSize(previewSize.width, previewSize.height);
        }
        camPreview.camTextureView.requestLayout();
    }

    /**
     * The largest size whose longer side is at most maxSide and whose aspect ratio is within 0.05
     * of the given one; else the largest within maxSide; else the smallest size.
     */
    private static CamController.Size chooseSize(List<CamController.Size> sizes, int maxSide, double aspectRatio) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        CamController.Size best = null;
        CamController.Size bestAnyRatio = null;
        CamController.Size smallest = null;
        for (CamController.Size size : sizes) {
            int area = size.width * size.height;
            if (smallest == null || area < smallest.width * smallest.height) {
                smallest = size;
            }
            if (Math.max(size.width, size.height) > maxSide) {
                continue;
            }
            if (bestAnyRatio == null || area > bestAnyRatio.width * bestAnyRatio.height) {
                bestAnyRatio = size;
            }
            double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
            if (Math.abs(ratio - aspectRatio) < 0.05 && (best == null || area > best.width * best.height)) {
                best = size;
            }
        }
        return best != null ? best : bestAnyRatio != null ? bestAnyRatio : smallest;
    }

    /**
     * The range with the highest maximum; among those, the one with the lowest minimum.
     */
    static int[] getOptimalPreviewFps(List<int[]> fpsRanges) {
        int[] selected = fpsRanges.get(0);
        for (int[] range : fpsRanges) {
            if (range[1] > selected[1] || (range[1] == selected[1] && range[0] < selected[0])) {
                selected = range;
            }
        }
        return new int[]{selected[0], selected[1]};
    }

    /**
     * Fills camConfig.uiMatrix with the mapping from camera coordinates to the preview view, and
     * this helper's inverse mapping.
     */
    private void calculateMatrices() {
        Matrix matrix = camPreview.camConfig.uiMatrix;
        View view = camPreview.camTextureView;
        matrix.reset();
        // the front camera's preview is mirrored
        matrix.setScale(camPreview.camController.isFrontFacing() ? -1 : 1, 1);
        matrix.postRotate(camPreview.camController.getDisplayOrientation());
        matrix.postScale(view.getWidth() / 2000f, view.getHeight() / 2000f);
        matrix.postTranslate(view.getWidth() / 2f, view.getHeight() / 2f);
        matrix.invert(previewToCameraMatrix);
    }

    /**
     * One focus and metering area of 100 by 100 camera units around the view point (x, y).
     */
    List<CamController.Area> getAreas(int x, int y) {
        calculateMatrices();
        float[] point = {x, y};
        previewToCameraMatrix.mapPoints(point);
        int focusSize = 50;
        int left = Math.max(-1000, Math.min(1000 - 2 * focusSize, (int) point[0] - focusSize));
        int top = Math.max(-1000, Math.min(1000 - 2 * focusSize, (int) point[1] - focusSize));
        List<CamController.Area> areas = new ArrayList<>();
        areas.add(new CamController.Area(new Rect(left, top, left + 2 * focusSize, top + 2 * focusSize), 1000));
        return areas;
    }

    /**
     * Maps a rect in portrait frame coordinates (as PreviewFrame.getPortrait gives the frames)
     * into the preview view, mirrored for the front camera as its preview is shown.
     */
    void translateRectInPreview(Rect rect) {
        if (previewSize == null) {
            return;
        }
        View view = camPreview.camTextureView;
        float scaleX = (float) view.getWidth() / previewSize.height;
        float scaleY = (float) view.getHeight() / previewSize.width;
        RectF out = new RectF(rect.left * scaleX, rect.top * scaleY, rect.right * scaleX, rect.bottom * scaleY);
        if (camPreview.camController != null && camPreview.camController.isFrontFacing()) {
            out.set(view.getWidth() - out.right, out.top, view.getWidth() - out.left, out.bottom);
        }
        out.round(rect);
    }

    /**
     * Measures the preview view at the preview's aspect ratio inside the given size.
     */
    void getMeasureSpec(int[] spec, int widthSpec, int heightSpec) {
        if (previewSize == null) {
            spec[0] = widthSpec;
            spec[1] = heightSpec;
            return;
        }
        double aspectRatio = (double) Math.max(previewSize.width, previewSize.height)
                / Math.min(previewSize.width, previewSize.height);
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);
        boolean widthLonger = width > height;
        int longSide = widthLonger ? width : height;
        int shortSide = widthLonger ? height : width;
        if (longSide > shortSide * aspectRatio) {
            longSide = (int) (shortSide * aspectRatio);
        } else {
            shortSide = (int) (longSide / aspectRatio);
        }
        spec[0] = View.MeasureSpec.makeMeasureSpec(widthLonger ? longSide : shortSide, View.MeasureSpec.EXACTLY);
        spec[1] = View.MeasureSpec.makeMeasureSpec(widthLonger ? shortSide : longSide, View.MeasureSpec.EXACTLY);
    }

    /**
     * Camera2 draws the preview into the texture in the sensor's orientation for display
     * rotation 0; for other display rotations the view's transform turns it upright.
     */
    void configureTransform() {
        TextureView view = camPreview.camTextureView;
        if (previewSize == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        int rotation = getDisplayRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, view.getWidth(), view.getHeight());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (rotation == 90 || rotation == 270) {
            RectF bufferRect = new RectF(0, 0, previewSize.height, previewSize.width);
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) view.getHeight() / previewSize.height,
                    (float) view.getWidth() / previewSize.width);
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(rotation - 180, centerX, centerY);
        } else if (rotation == 180) {
            matrix.postRotate(180, centerX, centerY);
        }
        view.setTransform(matrix);
    }

    void onOrientationChanged(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        currentOrientation = ((orientation + 45) / 90 * 90) % 360;
    }

    /**
     * Clockwise rotation that turns a picture from the sensor upright for the current device
     * orientation (the display rotation while no orientation has been reported).
     */
    int getImageVideoRotation() {
        int orientation = currentOrientation != -1 ? currentOrientation : getDisplayRotation();
        int sensorOrientation = cameraFeatures == null ? 0 : cameraFeatures.sensorOrientation;
        if (camPreview.camController != null && camPreview.camController.isFrontFacing()) {
            return (sensorOrientation - orientation + 360) % 360;
        }
        return (sensorOrientation + orientation) % 360;
    }
}
