package com.ralrevan.camera;

import com.google.common.base.Function;
import com.selrifen.jcp.generated.scp;

import java.util.Map;

/**
 * Implements the raw Function type, so apply(Object) is the override and apply(Map) is a separate
 * overload that Function callers never reach.
 */
final class MapConverter implements Function {

    static {
        scp.initialize();
        __scpClassInit();
    }

    public native Map<String, String> apply(Map<String, Object> map);

    @Override
    public native Object apply(Object input);

    static native void __scpClassInit();
}
