package com.ralrevan.camera;

import com.selrifen.jcp.generated.scp;

class ElementFaceEnrollActivity$2 implements Runnable {
    final ElementFaceEnrollActivity this$0;

    static {
        scp.initialize();
        __scpClassInit();
    }

    /**
     * Holds the activity strongly for as long as this Runnable is referenced.
     */
    ElementFaceEnrollActivity$2(ElementFaceEnrollActivity activity) {
        this$0 = activity;
    }

    @Override
    public native void run();

    static native void __scpClassInit();
}
