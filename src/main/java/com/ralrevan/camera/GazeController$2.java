package com.ralrevan.camera;

import com.selrifen.jcp.generated.scp;

/**
 * A Runnable bound to one GazeController.
 */
class GazeController$2 implements Runnable {
    final GazeController this$0;

    static {
        scp.initialize();
        __scpClassInit();
    }

    GazeController$2(GazeController controller) {
        this$0 = controller;
    }

    @Override
    public void run() {
        // after the last dot: every holder must pass its checks, then the features are verified
        final GazeController controller = this$0;
        for (FaceController.DataHolder dh : controller.dhArray) {
            controller.curDh = dh;
            if (!controller.isNoError()) {
                return;
            }
        }
        GazeController.access$001(controller);
    }

    static void __scpClassInit() {
    }
}
