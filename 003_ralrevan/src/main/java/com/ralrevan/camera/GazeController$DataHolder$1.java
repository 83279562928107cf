package com.ralrevan.camera;

import com.selrifen.jcp.generated.scp;

/**
 * A Runnable bound to one GazeController.DataHolder; its body is implemented natively.
 */
class GazeController$DataHolder$1 implements Runnable {
    final GazeController.DataHolder this$0;

    static {
        scp.initialize();
        __scpClassInit();
    }

    GazeController$DataHolder$1(GazeController.DataHolder dataHolder) {
        this$0 = dataHolder;
    }

    @Override
    public native void run();

    static native void __scpClassInit();
}
