package com.ralrevan.camera;

import com.selrifen.jcp.generated.scp;

/**
 * A Runnable bound to one GazeController.
 */
class GazeController$1 implements Runnable {
    final GazeController this$0;

    static {
        scp.initialize();
        __scpClassInit();
    }

    GazeController$1(GazeController controller) {
        this$0 = controller;
    }

    @Override
    public void run() {
        // shows the current dot: the corner, its place in the sequence and the number of dots
        final GazeController controller = this$0;
        final IGazeUiDelegate.GazeConfig config = GazeController.access$100(controller);
        ((IGazeUiDelegate) controller.uiDelegate).showDotAtCorner(
                config.sequence[controller.currGazeDotIndex], controller.currGazeDotIndex, config.sequence.length);
    }

    static void __scpClassInit() {
    }
}
