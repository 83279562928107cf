/*
 * Runs the cloud upload job as a WorkManager `Worker`. `doWork` fails at once if the work was
 * already stopped; otherwise it passes itself as the `SyncTerminator` to `CloudUtils.exec`.
 * `setGlobalUploadConfig` stores a value under a fixed preference key.
 */
package com.ralrevan.camera;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralrevan.common.PrefsManager;

/**
 * The worker that runs the cloud upload job through {@link CloudUtils#exec}.
 */
public class CloudWorker extends Worker implements CloudUtils.SyncTerminator {

    static final String PREF_GLOBAL_UPLOAD_CONFIG = "com.ralrevan.PREF_GLOBAL_UPLOAD_CONFIG";

    public CloudWorker(@NonNull final Context context, @NonNull final WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (isStopped()) {
            return Result.failure();
        }
        // Success is reported whenever `exec` returns normally.
        CloudUtils.exec(this);
        return Result.success();
    }

    static void setGlobalUploadConfig(Context context, String value) {
        PrefsManager.getInstance(context).putValue(PREF_GLOBAL_UPLOAD_CONFIG, value);
    }
}
