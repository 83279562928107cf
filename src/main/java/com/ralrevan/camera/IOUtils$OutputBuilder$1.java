/*
 * A Runnable holding a file, an object and a quality, all fixed at construction; run passes the
 * three values unchanged to IOUtils.OutputBuilder.access$000.
 */
package com.ralrevan.camera;

import com.selrifen.jcp.generated.scp;

import java.io.File;

final class IOUtils$OutputBuilder$1 implements Runnable {
    final File val$file;
    final Object val$finalObject;
    final int val$quality;

    static {
        scp.initialize();
        __scpClassInit();
    }

    IOUtils$OutputBuilder$1(File file, Object object, int quality) {
        val$file = file;
        val$finalObject = object;
        val$quality = quality;
    }

    @Override
    public void run() {
        IOUtils.OutputBuilder.access$000(val$file, val$finalObject, val$quality);
    }

    static void __scpClassInit() {
    }
}
