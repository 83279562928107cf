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
    public String apply(Object key) {
        if (key == null || key instanceof String) {
            return (String) key;
        }
        if (key instanceof Number || key instanceof Boolean || key instanceof Character) {
            return String.valueOf(key);
        }
        if (key instanceof Map) {
            return new Gson().toJson(outer.apply((Map<String, Object>) key));
        }
        return new Gson().toJson(key);
    }

    static void __scpClassInit() {
    }
}
