package com.ralrevan.camera;

import com.selrifen.jcp.generated.scp;

class FaceController$1 {
    static int[] $SwitchMap$com$element$camera$FaceController$RunType;

    static {
        // Same setup order as the other classes: scp.initialize() runs before __scpClassInit().
        scp.initialize();
        __scpClassInit();
    }

    static native void __scpClassInit();
}
