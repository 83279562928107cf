/*
 * Uploads locally queued files to cloud storage and prunes what was sent. exec drives each run:
 * without a client from CameraInternal it does nothing; otherwise it merges event TXT files into
 * LGS batches, uploads the LGS folder to the lgs bucket, uploads every bucket folder under the
 * storage folder to the bucket named after that folder, and finally sends device camera info when
 * it is due. exec's builder is re-pointed with setBucket before each folder, so whichever bucket
 * was set last receives the next upload. Each file is deleted once its upload succeeds, and
 * folders left empty are removed afterwards; the worker's isStopped is checked between steps and
 * between files.
 */
package com.ralrevan.camera;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrevan.common.bytes.ComIOUtils;
import com.ralrevan.common.io.FileUtils;
import com.ralrevan.common.log.TimeLogger;
import com.ralrevan.common.text.ComTextUtils;
import com.selrifen.jcp.generated.scp;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static fields have no initializer and read as null or zero until assigned.
 */
class CloudUtils {

    private static String T_TAG;
    /**
     * Set to 500 by __scpClassInit when the class initializes.
     */
    private static int MAX_EVENTS_IN_A_FILE;
    private static String LGS_BUCKET;

    static {
        // Runs once at class initialization, so the tag, batch size and bucket are set before any
        // static method here uses them.
        scp.initialize();
        __scpClassInit();
    }

    static void exec(CloudWorker worker) {
        S3ClientBuilder s3Builder = CameraInternal.getS3ClientBuilder();
        // no licence, no client: nothing is uploaded and the files stay
        if (s3Builder == null) return;
        // Merging before the upload lets the LGS folder upload below include the new batch files.
        combineLgsFiles();
        if (worker.isStopped()) return;
        // Must come before uploadDir, which sends to whatever bucket the builder holds;
        // uploadDirAll later re-points the same builder for each folder.
        s3Builder.setBucket(LGS_BUCKET);
        uploadDir(s3Builder, DiskUtils.Dir.LGS.getDir(), null, worker);
        if (worker.isStopped()) return;
        uploadDirAll(DiskUtils.Dir.STORAGE.getDir(), s3Builder, worker);
        if (worker.isStopped()) return;
        // The worker's application context decides whether camera info still needs sending.
        uploadDeviceInfo(worker.getApplicationContext());
    }

    /**
     * rootDir holds one folder per app id, and each of those one folder per bucket
     * (IOUtils.OutputBuilder writes &lt;APP_ID&gt;/&lt;bucket&gt;/...).
     */
    private static void uploadDirAll(final File rootDir,
                                     final S3ClientBuilder s3Builder,
                                     final SyncTerminator terminator) {
        File[] appDirs = rootDir.listFiles();
        // listFiles gives null for a missing or unreadable folder, which ends the walk with
        // nothing uploaded.
        if (appDirs == null) return;
        for (File appDir : appDirs) {
            File[] bucketDirs = appDir.listFiles();
            if (bucketDirs == null) continue;
            for (File bucketDir : bucketDirs) {
                // Checked for each bucket folder, so a stop request ends the walk before the next
                // folder, and cleanUpDir is skipped too.
                if (terminator != null && terminator.isStopped()) return;
                if (!bucketDir.isDirectory()) continue;
                // The folder name is the bucket name: files under <app id>/foo go to bucket foo.
                s3Builder.setBucket(bucketDir.getName());
                uploadDir(s3Builder, bucketDir, null, terminator);
            }
        }
        // Runs even when some uploads failed; only folders left empty are removed.
        cleanUpDir(rootDir);
    }

    /**
     * s3Builder and dir are required; fileDeleter and terminator may be null.
     */
    static void uploadDir(@NonNull S3ClientBuilder s3Builder, @NonNull File dir,
                          @Nullable FileUploadedCallback fileDeleter,
                          @Nullable SyncTerminator terminator) {
        // A missing folder or a plain file uploads nothing.
        if (!dir.isDirectory()) return;
        List<File> files = new ArrayList<>();
        FileUtils.getFiles(dir, files);
        TimeLogger.log(T_TAG, "uploadDir {} | {} files to {}", dir, files.size(), s3Builder.bucket);
        for (File file : files) {
            // A stop request leaves the remaining files on disk for the next run; cleanUpDir still
            // runs.
            if (terminator != null && terminator.isStopped()) break;
            uploadFileThenDelete(s3Builder, file, fileDeleter);
        }
        cleanUpDir(dir);
    }

    /*
        synchronized so only one thread can run this block of code at a time
     */
    static synchronized void cleanUpDir(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (!child.isDirectory()) continue;
            // Children are emptied first, so a chain of folders holding no files is removed
            // bottom-up in one pass; dir itself is never deleted.
            cleanUpDir(child);
            String[] left = child.list();
            if (left != null && left.length == 0) {
                FileUtils.deleteFile(child);
            }
        }
    }

    /**
     * Merges the event lists that AnalyticsUtils.endLog leaves in the LGS folder as TXT files into
     * LGS files of at most MAX_EVENTS_IN_A_FILE events each, then deletes the TXT files.
     */
    static void combineLgsFiles() {
        File[] files = DiskUtils.Dir.LGS.getDir().listFiles();
        if (files == null) return;
        List<File> merged = new ArrayList<>();
        List<Map<String, String>> events = new ArrayList<>();
        for (File file : files) {
            if (!FileExt.TXT.hasExt(file.getName())) continue;
            events.addAll(read(file));
            merged.add(file);
        }
        // Events from all TXT files are pooled before splitting, so 1,200 events give files of
        // 500, 500 and 200, whichever file they came from.
        for (int i = 0; i < events.size(); i += MAX_EVENTS_IN_A_FILE) {
            write(events.subList(i, Math.min(i + MAX_EVENTS_IN_A_FILE, events.size())));
        }
        // TXT files are deleted only after every batch is written, including one that read turned
        // into an empty list.
        for (File file : merged) {
            FileUtils.deleteFile(file);
        }
        TimeLogger.log(T_TAG, "combineLgsFiles {} files | {} events", merged.size(), events.size());
    }

    /**
     * The key is the file's path below the DiskUtils folder that holds it.
     */
    static void uploadFileThenDelete(@NonNull S3ClientBuilder s3,
                                     @NonNull final File file,
                                     @Nullable final FileUploadedCallback fileDeleter) {
        String key = file.getName();
        for (DiskUtils.Dir dir : DiskUtils.Dir.values()) {
            String root = dir.getDir().getAbsolutePath() + File.separator;
            // The first folder whose path prefixes the file wins: <STORAGE>/app/b/x.jpg gets key
            // app/b/x.jpg, and a file under none of them keeps its bare name.
            if (file.getAbsolutePath().startsWith(root)) {
                key = file.getAbsolutePath().substring(root.length());
                break;
            }
        }
        S3TransferReceipt receipt = s3.setUploader(key, file).doUpload();
        // The receipt alone decides whether the local copy is deleted.
        if (receipt.isSuccessful()) {
            FileUtils.deleteFile(file);
            if (fileDeleter != null) fileDeleter.onFileUploaded(file.getAbsolutePath());
        } else {
            TimeLogger.log(T_TAG, "upload failed {} | {}", key, receipt.result);
            // Only the extended callback hears of failures; the file stays on disk for the next
            // run.
            if (fileDeleter instanceof FileUploadedCallback2) {
                ((FileUploadedCallback2) fileDeleter).onFailed(file.getAbsolutePath(), receipt.result.name());
            }
        }
    }

    /**
     * An unreadable or empty file gives an empty list.
     */
    private static List<Map<String, String>> read(File file) {
        List<Map<String, String>> list = null;
        try {
            String json = new String(ComIOUtils.getDataFromInputStream(new FileInputStream(file)));
            Type mapType = TypeToken.getParameterized(Map.class, String.class, String.class).getType();
            list = new Gson().fromJson(json, TypeToken.getParameterized(List.class, mapType).getType());
        } catch (Exception e) {
            TimeLogger.log(T_TAG, "read {} | {}", file, e.getMessage());
        }
        return list == null ? new ArrayList<Map<String, String>>() : list;
    }

    /**
     * Writes the list as a new LGS file in the LGS folder.
     */
    private static void write(List<Map<String, String>> events) {
        // Millisecond time plus eight random characters keeps names distinct when several batches
        // are written in the same millisecond.
        String fileName = System.currentTimeMillis() + "_" + ComTextUtils.generateRandomAlphanumerics(8) + FileExt.LGS.ext;
        File dstFile = FileUtils.getFile(DiskUtils.Dir.LGS.getDir(), fileName);
        IOUtils.write(new Gson().toJson(events).getBytes(), dstFile);
    }

    private static void uploadDeviceInfo(Context context) {
        if (!CamInfoCollectionHelper.shouldUploadCamInfo(context)) return;
        CamInfoCollectionHelper.CamInfo info = CamInfoCollectionHelper.getCamInfo(context);
        if (info == null) return;
        // Key is device/<device id>/<OS version>.txt, so each OS version of a device gets its own
        // entry.
        String key = "device/" + CameraInternal.DEVICE_ID + "/" + CameraInternal.ANDROID_OS_VERSION + FileExt.TXT.ext;
        // exec returns early without a builder, so this call is reached only after one was
        // obtained.
        S3TransferReceipt receipt = CameraInternal.getS3ClientBuilder().setBucket(LGS_BUCKET)
                .setUploader(key, FileExt.getContentType(key), info.toJson().getBytes()).doUpload();
        if (receipt.isSuccessful()) {
            // Marked only on success, so a failed upload is retried on a later run.
            CamInfoCollectionHelper.setCamInfoUploaded(context);
        }
    }

    static void __scpClassInit() {
        T_TAG = "CloudUtils";
        MAX_EVENTS_IN_A_FILE = 500;
        LGS_BUCKET = "lgs";
    }

    interface FileUploadedCallback {
        void onFileUploaded(String f);
    }

    /**
     * Adds a failure hook; uploadFileThenDelete calls onFailed with the file path and the receipt
     * result's name.
     */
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
