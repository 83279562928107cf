package com.ralrevan.camera;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevan.pipeline.CompanyConfig;
import com.selrifen.jcp.generated.scp;

import java.util.HashMap;
import java.util.Map;

/**
 * Static fields here have no initializer, so each reads null until something assigns it.
 */
class CameraInternal {

    /**
     * DataInspector.getQueuedUserCount iterates these values and throws NullPointerException while
     * this map is still null.
     */
    static Map<String, BaseModelMeta> META_MAP;

    static String ELEMENT_EAK;
    static Eak MAIN_EAK;
    static String KEY_API_KEY;
    static String KEY_API_URL;
    static String KEY_ENROLL_BUCKET;
    static String KEY_AUTH_BUCKET;
    static String KEY_MODALITIES;
    static String KEY_COMPANY_CONFIG;
    static String KEY_COMPANY_CODE;
    static String APP_VERSION;
    static String APP_ID;
    static String DEVICE_MODEL;
    static String MANUFACTURER;
    static String ANDROID_OS_VERSION;
    static String DEVICE_ID;
    static String DEVICE_LABEL;

    static String ENDPOINT_BulkCreateSdkUsers;
    static String ENDPOINT_DeleteSdkUser;
    static String ENDPOINT_MarkForDeleteSdkUser;
    static String ENDPOINT_BulkVerification;
    static String ENDPOINT_BulkIdentification;
    static String ENDPOINT_UsersTrained;
    static String ENDPOINT_GetConfiguration;

    static {
        // Runs once, when the class is first initialized, so both calls happen before any native
        // method of this class can run.
        scp.initialize();
        __scpClassInit();
    }

    static native boolean isTest();

    static native String getApiKey();

    static native String getAuthBucket();

    static native String getEnrollBucket();

    static native String getApiUrl();

    static native CompanyConfig getCompanyConfig();

    static native S3ClientBuilder getS3ClientBuilder();

    @NonNull
    static native String getUniqueDeviceId();

    /**
     * headers may be null.
     */
    static native HashMap<String, String> getHttpHeaders(@Nullable Map<String, String> headers);

    static native String getUrl(String path);

    static native HttpClientBuilder createHttpClientBuilderByUrl(String baseUrl);

    static native HttpClientBuilder createHttpClientBuilderByPath(String endPoint);

    static native void init(Context context);

    static native Eak decodeEak(byte[] eak);

    static native boolean isFlagOn(String flags, String flag);

    @Nullable
    static native String getFlag(Map map, String key);

    static native void __scpClassInit();

    /**
     * Eak is a plain HashMap, so it is not synchronized; share one instance across threads only
     * with outside locking. Its static block runs separately from the outer class's block.
     */
    static class Eak extends HashMap<String, Object> {
        static {
            scp.initialize();
            __scpClassInit();
        }

        native String getString(String key);

        native String getString(String key, String defaultValue);

        native boolean getBoolean(String key, boolean defaultValue);

        native CompanyConfig getCompanyConfig();

        static native void __scpClassInit();
    }
}
