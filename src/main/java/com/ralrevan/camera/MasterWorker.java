package com.ralrevan.camera;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.selrifen.jcp.generated.scp;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The Master Worker is the entrypoint worker that hands its work to a {@link Delegate}.
 */
public class MasterWorker extends Worker {
    static Logger LOGGER;

    private static Delegate sDelegate;
    private static int PERIOD_IN_MINUTE;
    private static String KEY_DISPATCH_MS;

    static {
        scp.initialize();
        __scpClassInit();
    }

    /**
     * WorkManager creates workers through this (Context, WorkerParameters) constructor, so its
     * signature must stay.
     */
    public MasterWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    public ListenableWorker.Result doWork() {
        LOGGER.debug("doWork, dispatched at {}", getInputData().getLong(KEY_DISPATCH_MS, 0));
        if (sDelegate == null) {
            return ListenableWorker.Result.failure();
        }
        sDelegate.handle(this);
        return ListenableWorker.Result.success();
    }

    static void setDelegate(Delegate delegate) {
        sDelegate = delegate;
    }

    /**
     * Enqueues the periodic work unless it is already enqueued or running. The request carries
     * the dispatch time under KEY_DISPATCH_MS.
     */
    static void dispatch() {
        if (isActive()) {
            LOGGER.debug("dispatch: already active");
            return;
        }
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(MasterWorker.class,
                PERIOD_IN_MINUTE, TimeUnit.MINUTES)
                .setConstraints(getConstraints())
                .addTag(getWorkTag())
                .setInputData(new Data.Builder()
                        .putLong(KEY_DISPATCH_MS, System.currentTimeMillis()).build())
                .build();
        WorkManager.getInstance().enqueue(request);
        LOGGER.debug("dispatch: {}", request.getId());
    }

    /**
     * Cancels every work under the tag: the periodic MasterWorker and the work it started.
     */
    static void cancel() {
        WorkManager.getInstance().cancelAllWorkByTag(getWorkTag());
    }

    static boolean isActive() {
        return getActive() != null;
    }

    static String getWorkTag() {
        return MasterWorker.class.getName();
    }

    /**
     * The first work under the tag that is enqueued, running or blocked; null when none is, or
     * when WorkManager cannot tell.
     */
    private static WorkInfo getActive() {
        try {
            List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosByTag(getWorkTag()).get();
            for (WorkInfo info : infos) {
                if (!info.getState().isFinished()) {
                    return info;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            LOGGER.error("getActive {}", e, e.getMessage());
        }
        return null;
    }

    /**
     * The sync talks to the API server and S3, so it needs a network.
     */
    private static Constraints getConstraints() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    static Constraints access$000() {
        return getConstraints();
    }

    static void __scpClassInit() {
        LOGGER = LogUtils.getLogger();
        sDelegate = new Delegate();
        PERIOD_IN_MINUTE = (int) TimeUnit.MILLISECONDS.toMinutes(PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS);
        KEY_DISPATCH_MS = "dispatch_ms";
    }

    /**
     * Does the actual work for a MasterWorker; handle receives the running worker.
     */
    static class Delegate {

        static {
            scp.initialize();
            __scpClassInit();
        }

        /**
         * Enqueues the dashboard sync and then the cloud upload, under the master's tag, so a
         * cancel() also stops them.
         */
        void handle(Worker worker) {
            OneTimeWorkRequest dashboard = new OneTimeWorkRequest.Builder(DashboardWorker.class)
                    .setConstraints(MasterWorker.access$000())
                    .addTag(getWorkTag())
                    .build();
            OneTimeWorkRequest cloud = new OneTimeWorkRequest.Builder(CloudWorker.class)
                    .setConstraints(MasterWorker.access$000())
                    .addTag(getWorkTag())
                    .build();
            WorkManager.getInstance(worker.getApplicationContext()).beginWith(dashboard).then(cloud).enqueue();
        }

        static void __scpClassInit() {
        }
    }
}
