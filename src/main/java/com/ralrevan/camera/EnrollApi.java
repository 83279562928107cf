/*
 * Controller for one enrolment run. add appends each accepted frame to photoBatch and advances
 * photoCount; attachFeatures and savePhotoAndReleaseMat then fill in that holder's features and
 * write its JPEG, recording the path in pathList. createFeature_saveUser gathers the features that
 * are present, stores them for the user together with the photo paths, and logs completion. Each
 * stage is logged to LGS as an ENROLL_STAGE event, and onActivityFinish writes a final ENROLL
 * record whose level depends on the result.
 */
package com.ralrevan.camera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.selrifen.jcp.generated.scp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;

class EnrollApi extends ApiController {
    /**
     * Target photo count, fixed at construction and returned by getMaxEnrollmentImages.
     */
    private final int requiredPhotoCount;
    /**
     * Number of frames passed to add. It is also the serial of the next holder, so serials run 0,
     * 1, 2 and on.
     */
    private int photoCount;
    /**
     * Holders in the order they were added, so each holder's position equals its serial.
     */
    final List<EnrollDataHolder> photoBatch = new ArrayList<>();
    /**
     * Paths of saved enrolment photos, later stored as JSON in the user's photo-keys flag.
     */
    final List<String> pathList = new ArrayList<>();
    /**
     * Writes files under the enroll bucket from CameraInternal.
     */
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
        outputBuilder = new IOUtils.OutputBuilder(CameraInternal.getEnrollBucket());
    }

    native void reset();

    native boolean isAllImagesTaken();

    int getCount() {
        return photoCount;
    }

    int getMaxEnrollmentImages() {
        return requiredPhotoCount;
    }

    void onInvalidImage() {
        // Logs RETAKE_NO_FACE only; photoBatch and photoCount are unchanged.
        addLgsEvent(EnrollStage.RETAKE_NO_FACE, null);
    }

    /**
     * Adds the frame to the batch as the next photo.
     */
    EnrollDataHolder add(Mat mat, EnrollStage enrollStage) {
        // The serial is read before the increment, so the first holder gets 0.
        EnrollDataHolder data = new EnrollDataHolder(meta.modality.name(), photoCount);
        data.mat = mat;
        data.condition = enrollStage.name();
        photoBatch.add(data);
        // Incremented after the holder is queued, so getCount includes this photo once add
        // returns.
        photoCount++;
        addLgsEvent(enrollStage, null);
        return data;
    }

    /**
     * Stores the feature array reference as given. A null feature leaves the holder without
     * features, and filterMat_combineFeatures will skip it.
     */
    synchronized void attachFeatures(
        EnrollDataHolder data,
        @Nullable float[] feature,
        String applicant,
        Map<String, Object> extra) {
        data.features = feature;
        // A null extra leaves featureExtra as the empty TreeMap from the constructor.
        if (extra != null) {
            data.featureExtra.putAll(extra);
        }
    }

    /**
     * Writes the photo as JPEG under the enroll bucket, categoryDir/fileName; an enrolment photo's
     * path joins pathList.
     */
    synchronized void savePhotoAndReleaseMat(
        EnrollDataHolder data,
        String categoryDir,
        @NonNull String fileName,
        boolean enroll) {
        // A holder whose Mat was never set or has already been released is skipped, so a second
        // call writes nothing.
        if (data.mat == null) {
            return;
        }
        String path = outputBuilder.exec(FileExt.JPG.ext, data.mat, categoryDir, fileName);
        // photoName is the file name plus the extension, for example "T_2" becomes "T_2.jpg";
        // pathList gets the path returned by exec.
        data.photoName = fileName + FileExt.JPG.ext;
        if (enroll) {
            pathList.add(path);
        }
        // Released and cleared after writing, so the holder no longer holds pixel data.
        data.mat.release();
        data.mat = null;
    }

    /**
     * Releases any photo still held and returns the features of the photos that have them.
     */
    synchronized float[][] filterMat_combineFeatures() {
        // Holders without features are dropped, so the result can be shorter than photoBatch, or
        // empty.
        List<float[]> features = new ArrayList<>();
        for (EnrollDataHolder data : photoBatch) {
            // Frees any frame that was never saved, so no Mat in the batch stays unreleased.
            if (data.mat != null) {
                data.mat.release();
                data.mat = null;
            }
            if (data.features != null) {
                features.add(data.features);
            }
        }
        return features.toArray(new float[0][]);
    }

    /**
     * Stores the batch's features as the user's features of this modality and version, with the
     * photo keys; extra, the enrolment report, goes to LGS.
     */
    void createFeature_saveUser(
        Context applicationContext,
        Map<String, Object> extra) {
        float[][] features = filterMat_combineFeatures();
        ServiceDataStore store = new ServiceDataStore(applicationContext);
        // An existing stored user is updated; otherwise a new one is built from userInfo.
        SdkUser user = store.get(userInfo.userId);
        if (user == null) {
            user = SdkUser.getInstance(userInfo);
        }
        // pathList becomes a JSON array of path strings. It is set before save, so it is stored
        // with the features.
        user.putInternalFlag(SdkUser.EXTRA_FLAG_PHOTO_KEYS, new Gson().toJson(pathList));
        store.save(user, meta, features, meta.version);
        // The report map is logged as the policy of the COMPLETION event.
        addLgsEvent(EnrollStage.COMPLETION, new Gson().toJson(extra));
    }

    native List<EnrollDataHolder> sort(Comparator<EnrollDataHolder> comparator);

    /**
     * Finishing with no result counts as ENROLL_CANCELLED; the run is logged to LGS.
     */
    @Override
    void onActivityFinish(Activity activity) {
        super.onActivityFinish(activity);
        // USER_ENROLLED stays INFO, ENROLL_CANCELLED gives WARN, and any other value, including
        // null, gives ERROR.
        String level = AnalyticsUtils.LGS_LV_INFO;
        if (BaseCameraActivity.ENROLL_CANCELLED.equals(result)) {
            level = AnalyticsUtils.LGS_LV_WARN;
        } else if (!BaseCameraActivity.USER_ENROLLED.equals(result)) {
            level = AnalyticsUtils.LGS_LV_ERROR;
        }
        // The userId, photoCount and modality entries go into the returned map before endLog is
        // called.
        Map<String, String> props = AnalyticsUtils.log(level, "ENROLL", result);
        props.put("userId", activity.getIntent().getStringExtra(BaseCameraActivity.EXTRA_ELEMENT_USER_ID));
        // Counts every frame passed to add, including frames without features.
        props.put("photoCount", Integer.toString(photoCount));
        props.put("modality", meta.modality.name());
        AnalyticsUtils.endLog();
    }

    private void addLgsEvent(EnrollStage enrollStage, String policy) {
        // policy is added only when it is non-null; add and onInvalidImage pass null.
        Map<String, String> props = AnalyticsUtils.log(AnalyticsUtils.LGS_LV_INFO, "ENROLL_STAGE", enrollStage.name());
        if (policy != null) {
            props.put("policy", policy);
        }
    }

    private synchronized native void processExData(UserInfo userInfo);

    private native void fillEnrollReport(Map<String, Object> errorInfo);

    /**
     * Asks whether to abort the enrolment: "yes" finishes the activity, "no" runs onClickListener.
     */
    void onBackKey(@NonNull BaseActivity activity, @NonNull DialogInterface.OnClickListener onClickListener) {
        // A new fragment is made on each back press. Its fields are set before show, so
        // onCreateDialog uses this activity and listener.
        EnrollAlertDialogFragment dialog = new EnrollAlertDialogFragment();
        dialog.baseActivity = activity;
        dialog.listener = onClickListener;
        dialog.show(activity.getSupportFragmentManager(), EnrollAlertDialogFragment.class.getSimpleName());
    }

    static void __scpClassInit() {
    }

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
