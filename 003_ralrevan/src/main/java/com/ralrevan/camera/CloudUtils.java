package com.ralrevan.camera;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrifen.jcp.generated.scp;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Static fields have no initializer and read as null or zero until assigned.
 */
class CloudUtils {

    private static String T_TAG;
    private static int MAX_EVENTS_IN_A_FILE;
    private static String LGS_BUCKET;

    static {
        scp.initialize();
        __scpClassInit();
    }

    static native void exec(CloudWorker worker);

    private static native void uploadDirAll(final File rootDir,
                                            final S3ClientBuilder s3Builder,
                                            final SyncTerminator terminator);

    /**
     * s3Builder and dir are required; fileDeleter and terminator may be null.
     */
    static native void uploadDir(@NonNull S3ClientBuilder s3Builder, @NonNull File dir,
                                 @Nullable FileUploadedCallback fileDeleter,
                                 @Nullable SyncTerminator terminator);

    /*
        synchronized so only one thread can run this block of code at a time
     */
    static synchronized native void cleanUpDir(File dir);

    static native void combineLgsFiles();

    static native void uploadFileThenDelete(@NonNull S3ClientBuilder s3,
                                            @NonNull final File file,
                                            @Nullable final FileUploadedCallback fileDeleter);

    private static native List<Map<String, String>> read(File configFile);

    private static native void write(List<Map<String, String>> configList);

    private static native void uploadDeviceInfo(Context context);

    static native void __scpClassInit();

    interface FileUploadedCallback {
        void onFileUploaded(String f);
    }

    interface FileUploadedCallback2 extends FileUploadedCallback {
        void onFailed(String f, String error);
    }

    /**
     * Lets long uploads check for cancellation. CloudWorker and DashboardWorker satisfy it through
     * the getApplicationContext() and isStopped() they inherit from Worker.
     */
    interface SyncTerminator {
        Context getApplicationContext();
        boolean isStopped();
    }
}
