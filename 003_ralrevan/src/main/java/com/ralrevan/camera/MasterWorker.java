package com.ralrevan.camera;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralrevan.common.log.Logger;
import com.selrifen.jcp.generated.scp;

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
    public native ListenableWorker.Result doWork();

    static native void setDelegate(Delegate delegate);

    static native void dispatch();

    static native void cancel();

    static native boolean isActive();

    static native String getWorkTag();

    private static native WorkInfo getActive();

    private static native Constraints getConstraints();

    static native Constraints access$000();

    static native void __scpClassInit();

    /**
     * Does the actual work for a MasterWorker; handle receives the running worker.
     */
    static class Delegate {

        static {
            scp.initialize();
            __scpClassInit();
        }

        native void handle(Worker worker);

        static native void __scpClassInit();
    }
}
