package com.ralrevan.camera;

import com.google.common.base.Function;
import com.selrifen.jcp.generated.scp;

class StringConverter implements Function<Object, String> {

    /**
     * Set once in the constructor and never reassigned; the constructor does not check for null.
     */
    final MapConverter outer;

    static {
        scp.initialize();
        __scpClassInit();
    }

    StringConverter(MapConverter outer) {
        this.outer = outer;
    }

    @Override
    public native String apply(Object key);

    static native void __scpClassInit();
}
