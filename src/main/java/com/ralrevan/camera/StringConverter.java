package com.ralrevan.camera;

import com.google.common.base.Function;
import com.google.gson.Gson;
import com.selrifen.jcp.generated.scp;

import java.util.Map;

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

    /**
     * null stays null, a String is kept, a number or boolean is written as it prints, a map is
     * converted by outer and written as JSON, anything else is written as JSON.
     */
    @Override
    public String apply(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return String.valueOf(value);
        }
        if (value instanceof Map) {
            return new Gson().toJson(outer.apply((Map<String, Object>) value));
        }
        return new Gson().toJson(value);
    }

    static void __scpClassInit() {
    }
}
