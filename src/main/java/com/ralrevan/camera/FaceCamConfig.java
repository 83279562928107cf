/*
 * Picks the camera API string ("1" or "2") and the exposure percent for face work. It uses the
 * front camera, with flash off and continuous-picture focus.
 */
package com.ralrevan.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;

/**
 * Camera configurations for face detection/verification/recognition
 */
class FaceCamConfig extends CamConfig {

  @SuppressLint("ObsoleteSdkInt")
  @SuppressWarnings("ConstantConditions")
  FaceCamConfig(Activity activity) {
    super(activity);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // This one device model is always given API "1".
      if (Build.MODEL.equals("ASUS_X00KD")) {
        camApi = "1";
      }

      else if (BaseActivity.isRoboDevice()) {
        // isRoboDevice devices are always given API "2".
        camApi = "2";
      }

      else {
        CamDeviceManager2 camDeviceManager2 = new CamDeviceManager2(activity.getBaseContext());
        int frontCameraId = camDeviceManager2.getFrontFacingCameraId();
        // Other devices use API "2" only when the front camera allows it; hardwareLevel is
        // recorded only on this path.
        camApi = camDeviceManager2.allowCamera2Support(frontCameraId) ?
            "2" : "1";
        hardwareLevel = camDeviceManager2.getHardwareLevel(frontCameraId);
      }
    }

    else {
      // Before Lollipop only API "1" is chosen.
      camApi = "1";
    }

    // Exposure follows the final API: 27 for "1", 20 for "2".
    if ("1".equals(camApi)) {
      evPercent = 27;
    }

    else {
      evPercent = 20;
    }
  }

  @Override
  boolean useBackFacingCamera() {
    // Always the front camera.
    return false;
  }

  @Override
  int getMaxFrameSide() {
    return super.getMaxFrameSide();
  }

  @Override
  String getFlashPref() {
    return "flash_off";
  }

  @Override
  String getFocusPref() {
    return "focus_mode_continuous_picture";
  }

  @Override
  boolean getStartupFocusPref() {
    return true;
  }
}
