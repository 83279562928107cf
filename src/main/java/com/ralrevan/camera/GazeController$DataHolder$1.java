package com.ralrevan.camera;

import com.selrifen.jcp.generated.scp;

/**
 * A Runnable bound to one GazeController.DataHolder.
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
    public void run() {
        // the engine and the checks on the holder's frame, off the camera thread
        this$0.faceController.runDataHolderCall(this$0);
    }

    static void __scpClassInit() {
    }
}
