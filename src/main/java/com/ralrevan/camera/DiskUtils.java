package com.ralrevan.camera;

import android.content.Context;

import java.io.File;

/**
 * The SDK's folders under the app's files dir; CameraInternal.init sets the root.
 */
class DiskUtils {

    private static File root;

    enum Dir {
        STORAGE("storage"),
        DRAFT("draft"),
        LGS("lgs");

        private final String name;

        Dir(String name) {
            this.name = name;
        }

        /**
         * The folder, created when missing.
         */
        File getDir() {
            File dir = new File(root, name);
            dir.mkdirs();
            return dir;
        }
    }

    static void init(Context context) {
        root = new File(context.getFilesDir(), "element");
    }
}
