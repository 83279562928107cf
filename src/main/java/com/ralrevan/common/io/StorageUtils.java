/*
 * Reports free space on a file system through StatFs, either in megabytes or as a percentage of
 * all blocks, and returns -1 for an empty path. It also resolves directories under the external
 * storage root and creates them through FileUtils.getDir when they are missing.
 */
package com.ralrevan.common.io;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;

import java.io.File;

public class StorageUtils {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static long getSpaceInMb(String dir) {
        LOGGER.debug("getSpaceInMb: {}", dir);
        if (TextUtils.isEmpty(dir)) {
            return -1;
        }
        StatFs statFs = new StatFs(dir);
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        // Available blocks times block size, divided by 1048576 with integer truncation; 4096-byte
        // blocks with 1000 available give 4096000 / 1048576 = 3 MB.
        return blockSize * availableBlocks / (1024 * 1024);

    }

    public static float getSpacePercentage(String dir) {
        LOGGER.debug("getSpaceInMb: {}", dir);
        if (TextUtils.isEmpty(dir)) {
            return -1;
        }
        StatFs statFs = new StatFs(dir);
        if (statFs.getBlockCount() == 0) {
            return -1;
        }
        // The float multiply avoids integer division; 250 available of 1000 blocks gives 25.0.
        return statFs.getAvailableBlocks() * 100.0f / statFs.getBlockCount();
    }

    public static long getDiskSpaceInMb() {
        File dir = Environment.getDataDirectory();
        return getSpaceInMb(dir.getAbsolutePath());
    }

    public static boolean isLowDiskSpace(int leastSpace) {
        // Free space at or below leastSpace megabytes counts as low; the check uses the data
        // directory.
        return getDiskSpaceInMb() <= leastSpace;
    }

    public static File getDiskRootDir() {
        return Environment.getExternalStorageDirectory();
    }

    public static File getDirOnDisk(String name) {
        return FileUtils.getDir(getDiskRootDir(), name);
    }

    /**
     * Each name adds one nested level, which is created if missing.
     */
    public static File getDirOnDisk(String ... names) {
        File dir = getDiskRootDir();
        for (String name : names) {
            dir = FileUtils.getDir(dir, name);
        }
        return dir;
    }

}
