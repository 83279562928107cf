package com.ralrevan.camera;

import android.os.Handler;
import android.os.Looper;

import com.selrifen.jcp.generated.scp;

/**
 * A Runnable bound to one GazeController.
 */
class GazeController$3 implements Runnable {
    final GazeController this$0;

    static {
        scp.initialize();
        __scpClassInit();
    }

    GazeController$3(GazeController controller) {
        this$0 = controller;
    }

    @Override
    public void run() {
        // ultra mode: asks for a frame for the sampled dot every ultraFrameInterval ms until its
        // countdown ends
        final GazeController controller = this$0;
        if (!GazeController.access$300(controller)) {
            return;
        }
        final long frameTime = GazeController.access$402(controller, System.currentTimeMillis());
        FaceController.LOGGER.debug("ultra frame for DH{} at {} ms", GazeController.access$500(controller),
                frameTime - GazeController.access$200(controller));
        controller.recognitionCallback.setSingleFrameCallback(controller.dhArray[GazeController.access$500(controller)]);
        new Handler(Looper.getMainLooper()).postDelayed(this, GazeController.access$100(controller).ultraFrameInterval);
    }

    static void __scpClassInit() {
    }
}
