package com.ralrevan.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.TextureView;

/**
 * The preview view of a CamPreview. Its surface events go to the CamPreview's geometry helper,
 * which is its SurfaceTextureListener, and its size follows the preview's aspect ratio.
 */
@SuppressLint("ViewConstructor")
class CamTextureView extends TextureView {

    private final CamPreview camPreview;
    private final int[] measureSpec = new int[2];

    CamTextureView(Context context, CamPreview camPreview) {
        super(context);
        this.camPreview = camPreview;
        setSurfaceTextureListener(camPreview.getSurfaceTextureListener());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        camPreview.getMeasureSpec(measureSpec, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(measureSpec[0], measureSpec[1]);
    }

    /**
     * Hands this view's surface texture to the controller as its preview target. A failure is
     * logged; the preview then has no display but still delivers frames.
     */
    void setPreviewDisplay(CamController camController) {
        try {
            camController.setPreviewTexture(getSurfaceTexture());
        } catch (CamControllerException e) {
            CamPreview.LOGGER.error("Failed to set preview texture", e);
        }
    }
}
