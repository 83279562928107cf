/*
 * Syncs dashboard data as a WorkManager `Worker` through one `ServiceDispatcher`, which gets this
 * worker as its `SyncTerminator`. It deletes users (passing the `markForDeletionEnabled` boolean
 * resource), then syncs users, then sessions. `isStopped` is checked before each step and at the
 * end, so a stop between steps skips the rest and reports failure.
 */
package com.ralrevan.camera;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralrevan.face.R;

public class DashboardWorker extends Worker implements CloudUtils.SyncTerminator {

    public DashboardWorker(@NonNull final Context context, @NonNull final WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ServiceDispatcher dispatcher = new ServiceDispatcher(getApplicationContext(), this);
        if (isStopped()) {
            return Result.failure();
        }
        dispatcher.deleteUsers(getApplicationContext().getResources().getBoolean(R.bool.markForDeletionEnabled));
        if (isStopped()) {
            return Result.failure();
        }
        dispatcher.syncUsers();
        if (isStopped()) {
            return Result.failure();
        }
        dispatcher.syncSessions();
        if (isStopped()) {
            return Result.failure();
        }
        return Result.success();
    }
}
