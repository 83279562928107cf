/*
 * A Runnable holding one GazeController; run and __scpClassInit are native, and loading the class
 * calls scp.initialize() and then __scpClassInit().
 */
package com.ralrevan.camera;

import com.selrifen.jcp.generated.scp;

class GazeController$4 implements Runnable {
    final GazeController this$0;

    static {
        scp.initialize();
        __scpClassInit();
    }

    GazeController$4(GazeController controller) {
        this$0 = controller;
    }

    @Override
    public native void run();

    static native void __scpClassInit();
}
