package com.ralrevan.camera;

import java.util.HashMap;
import java.util.Locale;

/**
 * One biometric modality the SDK runs (its model version and whether its models are loaded). As a
 * map it holds its own entries, {@code modality} and {@code version}.
 */
class BaseModelMeta extends HashMap<String, Object> {

    enum Modality {
        FACE
    }

    final Modality modality;

    final String version;

    volatile boolean isReady;

    private BaseModelMeta(Modality modality, String version) {
        this.modality = modality;
        this.version = version;
        put("modality", modality.name());
        put("version", version);
    }

    /**
     * Registers the modality in CameraInternal.META_MAP under its name, for example "face".
     */
    static BaseModelMeta initModality(String modality, String version) {
        BaseModelMeta meta = new BaseModelMeta(Modality.valueOf(modality.toUpperCase(Locale.ROOT)), version);
        CameraInternal.META_MAP.put(modality, meta);
        return meta;
    }
}
