/*
 * Converts a map of objects into a new map of strings by running `StringConverter` on each value,
 * which sends nested maps back here. The raw `apply(Object)` casts its input to a map and calls
 * the typed `apply`.
 */
package com.ralrevan.camera;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.selrifen.jcp.generated.scp;

import java.util.HashMap;
import java.util.Map;

final class MapConverter implements Function {

    static {
        scp.initialize();
        __scpClassInit();
    }

    /**
     * A copy of map with every value turned into a String by StringConverter.
     */
    public Map<String, String> apply(Map<String, Object> map) {
        // `transformValues` returns a lazy view; copying it into a `HashMap` converts every value
        // once, here.
        return new HashMap<>(Maps.transformValues(map, new StringConverter(this)));
    }

    @Override
    public Object apply(Object input) {
        return apply((Map<String, Object>) input);
    }

    static void __scpClassInit() {
    }
}
