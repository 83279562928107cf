/*
 * Answers camera queries through Camera2's CameraManager, treating an integer camera id as an
 * index into the id list, which is fetched anew on each call. Every characteristics lookup goes
 * through getCharacteristics, which yields null on failure; the facing and hardware-level queries
 * turn that null into false or "n/a". The camera count reads the same list and falls back to 0.
 */
package com.ralrevan.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

/**
 * Provides basic camera information through Camera2. A camera id is the index into
 * CameraManager.getCameraIdList(), as CamController2 uses it.
 */
class CamDeviceManager2 extends CamDeviceManager {

    private final CameraManager cameraManager;

    CamDeviceManager2(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    int getNumberOfCameras() {
        try {
            return cameraManager.getCameraIdList().length;
        } catch (CameraAccessException e) {
            LOGGER.error("failed to get camera list", e);
            // Reporting zero cameras on an access failure lets callers carry on as if the device
            // had none, rather than handling the exception.
            return 0;
        }
    }

    @Override
    boolean isFrontFacing(int camId) {
        CameraCharacteristics characteristics = getCharacteristics(camId);
        Integer facing = characteristics == null ? null : characteristics.get(CameraCharacteristics.LENS_FACING);
        // A missing characteristics object or LENS_FACING entry counts as not front-facing; the
        // null check comes first so the Integer is never unboxed while null.
        return facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
    }

    /**
     * Camera2 is used only for cameras above the legacy hardware level; legacy ones run Camera2
     * over the old HAL and do better with camera API 1.
     */
    boolean allowCamera2Support(int camId) {
        Integer level = getHardwareLevelValue(camId);
        // An unknown level also yields false, so a camera whose characteristics can't be read
        // stays on camera API 1.
        return level != null && level != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
    }

    String getHardwareLevel(int camId) {
        Integer level = getHardwareLevelValue(camId);
        if (level == null) {
            return "n/a";
        }
        switch (level) {
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                return "legacy";
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                return "limited";
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                return "full";
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                return "level_3";
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL:
                return "external";
            default:
                // Any level not named above is returned as its plain number, e.g. "7".
                return String.valueOf(level);
        }
    }

    private Integer getHardwareLevelValue(int camId) {
        CameraCharacteristics characteristics = getCharacteristics(camId);
        return characteristics == null ? null : characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    }

    private CameraCharacteristics getCharacteristics(int camId) {
        try {
            String[] ids = cameraManager.getCameraIdList();
            // An index at or past the list length yields null instead of a lookup.
            return camId < ids.length ? cameraManager.getCameraCharacteristics(ids[camId]) : null;
        } catch (CameraAccessException | IllegalArgumentException e) {
            LOGGER.error("failed to get camera characteristics", e);
            return null;
        }
    }
}
