package com.ralrevan.camera;

import com.selrifen.jcp.generated.scp;

class ElementFaceEnrollActivity$3 implements Runnable {
    final ElementFaceEnrollActivity this$0;

    static {
        scp.initialize();
        __scpClassInit();
    }

    /**
     * Like the other Runnable, this keeps the activity reachable while it is referenced.
     */
    ElementFaceEnrollActivity$3(ElementFaceEnrollActivity activity) {
        this$0 = activity;
    }

    @Override
    public native void run();

    static native void __scpClassInit();
}
