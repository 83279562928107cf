package com.ralrevan.camera;

import com.ralrevan.common.log.Logger;
import com.selrifen.jcp.generated.scp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class IOUtils {
    static Logger LOGGER;

    static {
        scp.initialize();
        __scpClassInit();
    }

    static native boolean write(byte[] bytes, File file);

    static native boolean append(byte[] bytes, File file);

    static native boolean truncate(File file, int startByteIndex);

    static native byte[] getDataFromFile(File file);

    static native void __scpClassInit();

    /**
     * Builds an output path whose segments start with the app id and then the given type, in that
     * order.
     */
    static class OutputBuilder {
        private final OutputBuilder instance = this;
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

        native OutputBuilder setNewThread(boolean value);

        native OutputBuilder setQuality(int newQuality);

        native OutputBuilder setDraft(boolean asDraft);

        native OutputBuilder setGlobal(boolean global);

        native String exec(String suffix, Object object, String... ids);

        static native void save(boolean isNewThread, File file, Object object, int quality);

        private static native void save(File file, Object object, int quality);

        static native void access$000(File file, Object object, int quality);

        static native void __scpClassInit();
    }
}
