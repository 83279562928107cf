/*
 * Answers camera count and facing through the legacy android.hardware.Camera API.
 */
package com.ralrevan.camera;

import android.hardware.Camera;

class CamDeviceManager1 extends CamDeviceManager {

    @SuppressWarnings("deprecation")
    @Override
    int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    @SuppressWarnings("deprecation")
    @Override
    boolean isFrontFacing(int camId) {
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(camId, cameraInfo);
            return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        } catch (RuntimeException e) {
            LOGGER.error("failed to set parameters", e);
            return false;
        }
    }

}
