/*
 * Creates directories and files when they are missing, and copies, deletes, counts and lists files
 * recursively. The getDir and getFile lookups create missing targets through createDir and
 * createNewFile. Those log failures instead of throwing, so a returned File may still not exist.
 * Paths are joined with the platform separator through ComTextUtils.merge.
 */
package com.ralrevan.common.io;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.ralrevan.common.text.ComTextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * DO NOT IMPLEMENT CONTEXT RELATED METHODS HERE!!!
 */
public class FileUtils {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static File getDir(String path) {
        return getDir(new File(path));
    }

    public static File getDir(File parent, String path) {
        return getDir(new File(parent, path));
    }

    /**
     * Each non-null segment nests one level deeper and is created if missing, while null segments
     * are skipped; getDir(root, "a", null, "b") yields root/a/b.
     */
    public static File getDir(File parent, String ... paths) {
        File dir = parent;
        for (String path : paths) {
            if (path != null) {
                dir = getDir(new File(dir, path));
            }
        }
        return dir;
    }

    /**
     * Only existence is checked, so an existing plain file with this name is returned unchanged.
     */
    public static File getDir(File dir) {
        if (!dir.exists()) {
            createDir(dir.getAbsolutePath());
        }
        return dir;
    }

    private static void createDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                LOGGER.error("mkdirs failed: {}", path);
            }
        }
    }

    public static File getFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            createNewFile(file);
        }
        return file;
    }

    public static File getFile(File dir, String name) {
        File file = new File(dir, name);
        if (!file.exists()) {
            createNewFile(file);
        }
        return file;
    }

    public static void createNewFile(File file) {
        // The parent directories are made first because File.createNewFile fails when the parent
        // is missing.
        createDir(getParentDir(file));
        try {
            if (!file.createNewFile()) {
                LOGGER.error("createNewFile failed: {}", file);
            }
        } catch (IOException e) {
            LOGGER.error("createNewFile", e);
        }
    }

    public static boolean deleteFile(File file) {
        // A null or missing file is logged and counts as failure rather than success.
        if (file == null || !file.exists()) {
            LOGGER.error("delete error: {}", file);
            return false;
        }

        boolean result = file.delete();
        if (!result) {
            LOGGER.error("deleteFile failed: {}", file.getAbsolutePath());
        }
        return result;
    }

    public static boolean copyFile(File src, File dest) {
        LOGGER.debug("copyDir {} -> {}", src.getAbsolutePath(), dest.getAbsolutePath());
        FileInputStream srcFis = null;
        FileOutputStream destFos = null;
        FileChannel srcFc = null;
        FileChannel destFc = null;
        try {
            // dest is created up front; opening the FileOutputStream truncates an existing dest
            // anyway.
            if (!dest.exists()) {
                FileUtils.createNewFile(dest);
            }
            srcFis = new FileInputStream(src);
            destFos = new FileOutputStream(dest);
            srcFc = srcFis.getChannel();
            destFc = destFos.getChannel();

            // One transferFrom call copies from position 0 for the source's current size.
            destFc.transferFrom(srcFc, 0, srcFc.size());
            return true;
        } catch (Exception e) {
            LOGGER.error("FileUtils.copyFile", e);
            return false;
        } finally {
            // Each stream and channel closes in its own try, so one failing close does not skip
            // the others.
            try {
                if (srcFis != null) srcFis.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (destFos != null) destFos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (srcFc != null) srcFc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (destFc != null) destFc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Children are removed depth first. The directory itself is deleted only if list() then shows
     * it empty, so a child that could not be removed keeps it in place and the method returns
     * false. A plain file or a missing path goes straight to deleteFile.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    deleteDir(file);
                } else {
                    deleteFile(file);
                }
            }
            if (dir.list().length == 0) {
                return deleteFile(dir);
            }
        } else {
            return deleteFile(dir);
        }
        return false;
    }

    public static File peek(String ... paths) {
        String path = FileUtils.path(paths);
        return new File(path);
    }

    public static String path(String ... paths) {
        return ComTextUtils.merge(File.separator, paths);
    }

    /**
     * Keeps the text before the last separator of the absolute path; for example /data/x/log.txt
     * gives /data/x.
     */
    public static String getParentDir(File file) {
        String fullPath = file.getAbsolutePath();
        return fullPath.substring(0, fullPath.lastIndexOf(File.separator));
    }

    /**
     * Counts regular files below dir recursively; directories never count. With no suffixes every
     * file counts. Otherwise a file counts once if its name ends with any suffix, so ends
     * {".jpg",".png"} over a.jpg, b.png and c.txt gives 2.
     */
    public static int count(File dir, String ... ends) {
        File[] files = dir.listFiles();
        int total = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                total += count(file, ends);
            } else {
                if (ends.length == 0) {
                    total++;
                }
                for (String end : ends) {
                    if (file.getName().endsWith(end)) {
                        total++;
                        break;
                    }
                }
            }
        }
        return total;
    }

    /**
     * Appends every regular file under dir to files, depth first. Entries go through getFile,
     * which creates an empty file if a listed name no longer exists.
     */
    public static void getFiles(File dir, List<File> files) {
        LOGGER.debug("get in {}", dir.getAbsolutePath());
        String[] names = dir.list();
        for (String name : names) {
            File file = getFile(dir, name);
            if (file.isDirectory()) {
                getFiles(file, files);
            } else {
                LOGGER.debug("get {}", file.getAbsolutePath());
                files.add(file);
            }
        }
    }

    /**
     * Mirrors the tree: subdirectories are created through getDir, and files are created through
     * getFile and then copied over, overwriting existing content.
     */
    public static void copyDirRecursive(File srcDir, File destDir) {
        LOGGER.debug("copyDir {} -> {}", srcDir.getAbsolutePath(), destDir.getAbsolutePath());
        for (File file : srcDir.listFiles()) {
            String path = path(destDir.getAbsolutePath(), file.getName());
            if (file.isDirectory()) {
                copyDirRecursive(file, getDir(path));
            } else {
                copyFile(file, getFile(path));
            }
        }
    }
}
