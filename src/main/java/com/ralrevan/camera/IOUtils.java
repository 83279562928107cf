/*
 * Writes objects to files under a storage directory. OutputBuilder holds the path segments,
 * starting with the app id and a type, plus quality and thread settings; exec joins them with the
 * ids into a directory and file name and hands off to save. save turns the object into bytes, JPEG
 * for a Mat, raw for byte[], text for a String, JSON otherwise, and write puts them in the file.
 * With isNewThread on, the save runs on a new thread through IOUtils$OutputBuilder$1, which calls
 * back through access$000.
 */
package com.ralrevan.camera;

import com.ralrevan.common.base.GsonBase;
import com.ralrevan.common.io.FileUtils;
import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.google.gson.Gson;
import com.selrifen.jcp.generated.scp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;

class IOUtils {
    /**
     * Assigned in __scpClassInit, which the static block calls.
     */
    static Logger LOGGER;

    static {
        scp.initialize();
        __scpClassInit();
    }

    static boolean write(byte[] bytes, File file) {
        // FileOutputStream creates the file or overwrites its old content; a missing parent
        // directory throws IOException and the method returns false.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
            return true;
        } catch (IOException e) {
            LOGGER.error("write {}", e, file);
            return false;
        }
    }

    static native boolean append(byte[] bytes, File file);

    static native boolean truncate(File file, int startByteIndex);

    static native byte[] getDataFromFile(File file);

    static void __scpClassInit() {
        LOGGER = LogUtils.getLogger();
    }

    /**
     * Builds an output path whose segments start with the app id and then the given type, in that
     * order.
     */
    static class OutputBuilder {
        /**
         * Always this; setters return it so calls can be chained.
         */
        private final OutputBuilder instance = this;
        /**
         * The constructor puts the app id first and the type second; exec reads a copy and leaves
         * this list unchanged.
         */
        private final List<String> segments = new ArrayList<>();
        /**
         * Defaults: storage directory, quality 100, isNewThread off.
         */
        private File storeDir = DiskUtils.Dir.STORAGE.getDir();
        private int quality = 100;
        private boolean isNewThread = false;

        static {
            scp.initialize();
            __scpClassInit();
        }

        OutputBuilder(String type) {
            segments.add(CameraInternal.APP_ID);
            segments.add(type);
        }

        native OutputBuilder add(String... strings);

        OutputBuilder setNewThread(boolean value) {
            isNewThread = value;
            return instance;
        }

        native OutputBuilder setQuality(int newQuality);

        native OutputBuilder setDraft(boolean asDraft);

        native OutputBuilder setGlobal(boolean global);

        /**
         * Saves object as storeDir/segments/ids, the last id plus suffix naming the file.
         *
         * @return the file's path relative to storeDir, e.g. APP_ID/type/user/photo.jpg
         */
        String exec(String suffix, Object object, String... ids) {
            // Copied so that repeated exec calls on one builder start from the same base segments.
            List<String> dirs = new ArrayList<>(segments);
            String name = suffix;
            // E.g. segments [APP_ID, type], ids ("user", "photo") and suffix ".jpg" give dirs
            // [APP_ID, type, user] and name "photo.jpg"; with no ids the name is the suffix alone.
            if (ids.length > 0) {
                dirs.addAll(Arrays.asList(ids).subList(0, ids.length - 1));
                name = ids[ids.length - 1] + suffix;
            }
            File file = FileUtils.getFile(FileUtils.getDir(storeDir, dirs.toArray(new String[0])), name);
            // With isNewThread on, this returns before the file is written, so the returned path
            // may not exist yet.
            save(isNewThread, file, object, quality);
            dirs.add(name);
            return FileUtils.path(dirs.toArray(new String[0]));
        }

        static void save(boolean isNewThread, File file, Object object, int quality) {
            if (isNewThread) {
                // the caller may release its Mat once exec returns, so the thread saves a copy
                final Object finalObject = object instanceof Mat ? ((Mat) object).clone() : object;
                // Nothing waits for this thread or sees the result; a failed write is only logged.
                new Thread(new IOUtils$OutputBuilder$1(file, finalObject, quality)).start();
            } else {
                // Same thread: the file is written before exec returns.
                save(file, object, quality);
            }
        }

        /**
         * A Mat is written as JPEG at quality, bytes as they are, a String as text and any other
         * object as JSON.
         */
        private static void save(File file, Object object, int quality) {
            byte[] bytes;
            if (object instanceof Mat) {
                MatOfByte jpg = new MatOfByte();
                // The JPEG quality flag takes 0 to 100; 100 is the builder default.
                Imgcodecs.imencode(FileExt.JPG.ext, (Mat) object, jpg,
                        new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, quality));
                bytes = jpg.toArray();
                // The bytes are already copied into a Java array, so the native buffer can be
                // released.
                jpg.release();
            } else if (object instanceof byte[]) {
                bytes = (byte[]) object;
            } else if (object instanceof String) {
                // getBytes uses the platform default charset.
                bytes = ((String) object).getBytes();
            } else if (object instanceof GsonBase) {
                bytes = ((GsonBase) object).toJson().getBytes();
            } else {
                bytes = new Gson().toJson(object).getBytes();
            }
            // The boolean from write is dropped; a failure only shows in the log.
            write(bytes, file);
        }

        /**
         * Lets IOUtils$OutputBuilder$1 reach the private save from its own class.
         */
        static void access$000(File file, Object object, int quality) {
            save(file, object, quality);
        }

        static void __scpClassInit() {
        }
    }
}
