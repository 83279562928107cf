package com.ralrevan.camera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrifen.jcp.generated.scp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;

class EnrollApi extends ApiController {
    /**
     * Fixed at construction from requiredEnrollmentPhotoCount.
     */
    private final int requiredPhotoCount;
    private int photoCount;
    final List<EnrollDataHolder> photoBatch = new ArrayList<>();
    final List<String> pathList = new ArrayList<>();
    final IOUtils.OutputBuilder outputBuilder;

    static {
        scp.initialize();
        __scpClassInit();
    }

    EnrollApi(
        Activity activity,
        BaseModelMeta meta, int requiredEnrollmentPhotoCount) {
        super(activity, "enroll", meta);
        this.requiredPhotoCount = requiredEnrollmentPhotoCount;
        // Output paths are built under CameraInternal.getEnrollBucket(), which is read once here.
        outputBuilder = new IOUtils.OutputBuilder(CameraInternal.getEnrollBucket());
    }

    native void reset();

    native boolean isAllImagesTaken();

    native int getCount();

    native int getMaxEnrollmentImages();

    native void onInvalidImage();

    native EnrollDataHolder add(Mat mat, EnrollStage enrollStage);

    /**
     * The synchronized methods share this instance's monitor, so attaching features, saving
     * photos, combining features and processing extra data never overlap on one EnrollApi.
     */
    synchronized native void attachFeatures(
        EnrollDataHolder data,
        @Nullable float[] feature,
        String applicant,
        Map<String, Object> extra);

    synchronized native void savePhotoAndReleaseMat(
        EnrollDataHolder data,
        String categoryDir,
        @NonNull String fileName,
        boolean enroll);

    synchronized native float[][] filterMat_combineFeatures();

    native void createFeature_saveUser(
        Context applicationContext,
        Map<String, Object> extra);

    native List<EnrollDataHolder> sort(Comparator<EnrollDataHolder> comparator);

    @Override
    native void onActivityFinish(Activity activity);

    private native void addLgsEvent(EnrollStage enrollStage, String policy);

    private synchronized native void processExData(UserInfo userInfo);

    private native void fillEnrollReport(Map<String, Object> errorInfo);

    native void onBackKey(@NonNull BaseActivity activity, @NonNull DialogInterface.OnClickListener onClickListener);

    static native void __scpClassInit();

    /**
     * Reports the EnrollStage reached. onEnrollCompleted also passes the policy map.
     */
    interface EnrollCallback {

        /**
         * callback for photo capture completed
         */
        void onEnrollCompleted(EnrollStage enrollStage, Map<String, Object> policy);

        /**
         * callback for enrollment error
         */
        void onEnrollError(EnrollStage enrollStage);
    

    }
}
