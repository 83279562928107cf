/*
 * Keeps one snapshot of device, app and camera details in shared preferences, and tracks whether
 * it has been uploaded for the current OS release. saveCamInfoToLocal writes the snapshot only
 * once. setCamInfoUploaded stores the OS release at upload time. shouldUploadCamInfo combines the
 * two, so a saved snapshot becomes due again after an OS update.
 */
package com.ralrevan.camera;

import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;

import com.ralrevan.common.PrefsManager;
import com.ralrevan.common.base.GsonBase;

import java.util.Map;
import java.util.TreeMap;

class CamInfoCollectionHelper {

    private static final String PREF_CAMERA_FEATURES = "com.ralrevan.PREF_CAMERA_FEATURES";
    private static final String PREF_CAMERA_FEATURES_UPDATED = "com.ralrevan.PREF_CAMERA_FEATURES_UPDATED";

    /**
     * The Map parameter is stored under appInfo's "extra" key, and the CameraFeatures object goes
     * in under cameraInfo.
     */
    static void saveCamInfoToLocal(CamPreview camPreview, CamController.CameraFeatures features, Map appInfo) {
        Context ctx = camPreview.getContext();
        // avoid overwriting, only save once
        if (isCamInfoSaved(ctx)) {
            MasterWorker.LOGGER.debug("CameraFeature already saved before, not going to save it anymore");
            return;
        }

        MasterWorker.LOGGER.debug("saveDeviceInfo...");
        CamInfo info = new CamInfo();
        info.deviceInfo.put("deviceId", CameraInternal.DEVICE_ID);
        info.deviceInfo.put("osVersion", CameraInternal.ANDROID_OS_VERSION);
        info.deviceInfo.put("manufacturer", CameraInternal.MANUFACTURER);
        info.deviceInfo.put("deviceModel", CameraInternal.DEVICE_MODEL);

        info.appInfo.put("appId", ctx.getPackageName());
        info.appInfo.put("appVersion", CameraInternal.APP_VERSION);
        info.appInfo.put("evPercent", camPreview.getCamConfig().evPercent);
        info.appInfo.put("extra", appInfo);

        info.cameraInfo.put("camId", camPreview.camController.cameraId);
        // Records which camera API the preview actually uses, while configCamApi below records the
        // configured value, so the two can differ.
        info.cameraInfo.put("camApi", camPreview.isCameraApi2 ? "2" : "1");
        info.cameraInfo.put("facing", camPreview.camController.isFrontFacing() ? "front" : "back");
        info.cameraInfo.put("configCamApi", camPreview.getCamConfig().camApi);
        info.cameraInfo.put("hardwareLevel", camPreview.getCamConfig().hardwareLevel);
        info.cameraInfo.put("cameraFeatures", features);
        // store
        PrefsManager.getInstance(ctx).putValue(PREF_CAMERA_FEATURES, info.toJson());
    }

    @Nullable
    static CamInfo getCamInfo(Context ctx) {
        return PrefsManager.getInstance(ctx).getJson(PREF_CAMERA_FEATURES, CamInfo.class);
    }

    static boolean isCamInfoSaved(Context ctx) {
        return PrefsManager.getInstance(ctx).contains(PREF_CAMERA_FEATURES);
    }

    /**
     * Marks the device params as uploaded for the current OS version.
     *
     * @param ctx
     */
    static void setCamInfoUploaded(Context ctx) {
        // Stores the OS release string rather than a flag, so the uploaded state holds only while
        // that release stays the same.
        PrefsManager.getInstance(ctx).putValue(PREF_CAMERA_FEATURES_UPDATED, Build.VERSION.RELEASE);
    }

    static boolean isCamInfoUploaded(Context ctx) {
        String lastUpdateOs = PrefsManager.getInstance(ctx).getStringValue(PREF_CAMERA_FEATURES_UPDATED, "");
        // we need to upload new data for new OS
        return Build.VERSION.RELEASE.equals(lastUpdateOs);
    }

    static boolean shouldUploadCamInfo(Context ctx) {
        // Test runs and MinIO storage never upload, whatever the saved or synced state.
        if (CameraInternal.isTest()) return false;
        if (AwsClient.MINIO.equals(CameraInternal.MAIN_EAK.getString("s3Type"))) return false;
        // Read local DB to determine if there's the data uploaded or not
        // Store or query from shared preferences
        boolean isSaved = isCamInfoSaved(ctx);
        boolean isSynced = isCamInfoUploaded(ctx);
        MasterWorker.LOGGER.debug("shouldUploadCamInfo?... Data saved: {}. Synced: {}", isSaved, isSynced);
        // Uploads only when a snapshot exists and has not been uploaded under the current OS
        // release.
        return !isSynced && isSaved;
    }


    static class CamInfo extends GsonBase {
        /**
         * TreeMaps keep the keys sorted, so the JSON written to preferences lists fields in the
         * same order every time.
         */
        Map<String, Object> deviceInfo = new TreeMap<>();
        Map<String, Object> cameraInfo = new TreeMap<>();
        Map<String, Object> appInfo = new TreeMap<>();
    }
}
