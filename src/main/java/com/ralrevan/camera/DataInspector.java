/*
 * Reports SDK health counts from three sources. From the data stores: queued users per model and
 * unsent sessions. From the providers: downloaded users and model keys. From the disk: free space
 * and file counts under the app's storage or draft folder. Each call reads afresh; only the two
 * data stores are kept from the constructor.
 */
package com.ralrevan.camera;

import android.content.Context;

import com.ralrevan.common.io.FileUtils;
import com.ralrevan.common.io.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class that provides health status about the SDK.
 */

public class DataInspector {

    /**
     * Assumed sizes in MB of one feature map and one photo; free megabytes are divided by them.
     */
    private static final float T7_SIZE_IN_MB = 0.3f;
    private static final float PHOTO_SIZE_IN_MB = 4.096f;
    private final Context context;
    private final SessionDataStore sessionStore;
    private final ServiceDataStore serviceDataStore;

    public DataInspector(final Context context) {
        this.context = context;
        this.sessionStore = new SessionDataStore(context);
        this.serviceDataStore = new ServiceDataStore(context);
    }

    /**
     * @return the number of users whose pictures have NOT been trained
     */
    public int getQueuedUserCount() {
        int count = 0;
        for (BaseModelMeta meta : CameraInternal.META_MAP.values()) {
            // Models omitted in the database are skipped; every other model adds all its users
            // across every app version.
            if (SdkUser.isOmittedModalityInDb(meta)) {
                continue;
            }
            Map<String, List<SdkUser>> usersByVersion = serviceDataStore.getUsersTrainedByAppVersion(
                    meta);
            for (String version : usersByVersion.keySet()) {
                count += usersByVersion.get(version).size();
            }
        }
        return count;
    }

    /**
     * Counts, over every user the provider returns, each internal flag key that starts with
     * `user-local-bin-path`. A user with two such keys counts twice.
     */
    public int getNumberOfModelsInSdkUsers(final boolean getDraft) {
        int count = 0;
        List<SdkUser> sdkUsers = ProviderUtil.getSdkUsers(context, (String) null);
        for (SdkUser sdkUser : sdkUsers) {
            Set<String> keys = sdkUser.getInternalFlagKeys();
            for (String key : keys) {
                if (key.startsWith("user-local-bin-path")) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * @return the number of users who has been downloaded from the cloud
     */
    public int getDownloadedUserCount() {
        return ProviderUtil.getUsers(context, CameraInternal.APP_ID, null).size();
    }

    /**
     * @return the number of sessions that has NOT been uploaded to server
     */
    public int getSessionCount() {
        return sessionStore.list().size();
    }

    /**
     * @return the amount of free space as given by {@link StorageUtils#getSpacePercentage}
     * on the storage directory
     */
    public float getPercentFreeSpaceInStorage() {
        return StorageUtils.getSpacePercentage(DiskUtils.Dir.STORAGE.getDir().getAbsolutePath());
    }

    public int getFreeSpaceInPhotoCount() {
        // The cast truncates. With 41 MB free, 41 / 4.096 gives 10 photos, and the feature map
        // count below gives 41 / 0.3, i.e. 136.
        return (int) (StorageUtils.getDiskSpaceInMb() / PHOTO_SIZE_IN_MB);
    }

    public int getFreeSpaceInFeatureMapCount() {
        return (int) (StorageUtils.getDiskSpaceInMb() / T7_SIZE_IN_MB);
    }

    public int getNumberOfPhotosOnDisk(final boolean getDraft) {
        // `getDraft` picks the draft or storage folder; the app's files sit under a subfolder
        // named by `APP_ID`.
        final File baseDir = getDraft ? DiskUtils.Dir.DRAFT.getDir() : DiskUtils.Dir.STORAGE.getDir();
        return FileUtils.count(FileUtils.getDir(baseDir + "/" + CameraInternal.APP_ID),
                FileExt.JPG.ext);
    }

    public int getNumberOfModelsOnDisk(final boolean getDraft) {
        final File baseDir = getDraft ? DiskUtils.Dir.DRAFT.getDir() : DiskUtils.Dir.STORAGE.getDir();
        // Models sit one level deeper, in the enroll bucket folder. Without a licence the bucket
        // is null and the path ends in `"null"`.
        return FileUtils.count(
                FileUtils.getDir(baseDir + "/" + CameraInternal.APP_ID + '/' + CameraInternal.getEnrollBucket()),
                FileExt.SKB.ext);
    }

    public int getNumberOfFeatureMapsOnDisk(final boolean getDraft) {
        final File baseDir = getDraft ? DiskUtils.Dir.DRAFT.getDir() : DiskUtils.Dir.STORAGE.getDir();
        return FileUtils.count(FileUtils.getDir(baseDir + "/" + CameraInternal.APP_ID),
                FileExt.T7.ext);
    }

    public List<String> getFileNameList(final boolean getDraft) {
        final File baseDir = getDraft ? DiskUtils.Dir.DRAFT.getDir() : DiskUtils.Dir.STORAGE.getDir();
        return listFileNames(
                FileUtils.getDir(baseDir + "/" + CameraInternal.APP_ID));
    }

    /**
     * Recurses depth first and returns bare file names without their folders, so the same name in
     * two folders is listed twice. A missing or unreadable folder adds nothing, because `list`
     * returns null.
     */
    private List<String> listFileNames(final File rootDir) {
        final String[] names = rootDir.list();
        final List<String> fileNameList = new ArrayList<>();
        if (names != null) {
            for (String name : names) {
                File file = FileUtils.getFile(rootDir, name);
                if (file.isDirectory()) {
                    fileNameList.addAll(listFileNames(file));
                } else {
                    fileNameList.add(name);
                }
            }
        }
        return fileNameList;
    }
}
