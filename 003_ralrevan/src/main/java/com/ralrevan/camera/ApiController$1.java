package com.ralrevan.camera;

import com.selrifen.jcp.generated.scp;

class ApiController$1 {
    static int[] $SwitchMap$com$element$camera$EnrollStatus;

    static {
        scp.initialize();
        __scpClassInit();
    }

    static native void __scpClassInit();
}
