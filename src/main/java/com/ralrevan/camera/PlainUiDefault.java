package com.ralrevan.camera;

import com.ralrevan.face_cam.R;

/**
 * View delegate for initializing common views in default UI scheme
 */
class PlainUiDefault extends PlainUiBase {

  PlainUiDefault(BaseCameraActivity activity) {
    super(activity);
  }

  @Override
  public void doOnFaceDetected() {
    // Base fade-in runs first; the prompt text is then swapped, and doOnFaceMovedAway switches it
    // back.
    super.doOnFaceDetected();
    stencilText.setText(R.string.msg_hold_face);
  }
}
