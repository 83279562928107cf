/*
 * Abstract camera lookup: subclasses report the camera count and facing for each id. The helpers
 * scan ids from 0 upward and return the first match.
 */
package com.ralrevan.camera;

import com.ralrevan.common.log.Logger;

/**
 * Provides basic camera information.
 */
abstract class CamDeviceManager {

    static final Logger LOGGER = CamController.LOGGER;

    abstract int getNumberOfCameras();

    abstract boolean isFrontFacing(int camId);

    int getBackFacingCameraId() {
        for (int i = 0; i < getNumberOfCameras(); i++) {
            if (!isFrontFacing(i)) {
                return i;
            }
        }
        // Returns 0 both when no camera matches and when there are no cameras, so callers cannot
        // tell these cases apart from a real match at id 0.
        return 0;
    }

    int getFrontFacingCameraId() {
        for (int i = 0; i < getNumberOfCameras(); i++) {
            if (isFrontFacing(i)) {
                return i;
            }
        }
        return 0;
    }
}
