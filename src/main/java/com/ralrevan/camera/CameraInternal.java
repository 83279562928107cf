/*
 * Keeps the SDK's process-wide state in static fields. The static block sets the licence entry
 * names and endpoint paths, `init` fills in the app and device values, and `MAIN_EAK` holds the
 * licence map from which the API key, URL, buckets and company config are read. Every licence
 * getter, `getUrl` and both HTTP builders go through `MAIN_EAK`, so they all see the same licence,
 * or none. `getHttpHeaders` builds the header set each client builder starts from. Flag checks
 * read one licence entry as text and split it into names.
 */
package com.ralrevan.camera;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.ralrevan.pipeline.CompanyConfig;
import com.selrifen.jcp.generated.scp;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class CameraInternal {

    /**
     * Created as a `ConcurrentHashMap` in `__scpClassInit`. `DataInspector` walks its values to
     * count queued users.
     */
    static Map<String, BaseModelMeta> META_MAP;

    /**
     * Name of the manifest meta-data entry that `init` reads the licence text from.
     */
    static String ELEMENT_EAK;
    /**
     * Null until `init` sets it, and again after any `init` that finds no accepted licence text.
     * Every getter checks it before reading.
     */
    static Eak MAIN_EAK;
    /**
     * Entry names inside the licence map; each getter reads one of them through `Eak.getString`.
     */
    static String KEY_API_KEY;
    static String KEY_API_URL;
    static String KEY_ENROLL_BUCKET;
    static String KEY_AUTH_BUCKET;
    static String KEY_MODALITIES;
    static String KEY_COMPANY_CONFIG;
    static String KEY_COMPANY_CODE;
    /**
     * Filled by `init` and null before it runs; `getHttpHeaders` sends `APP_ID`, `APP_VERSION` and
     * `DEVICE_ID`.
     */
    static String APP_VERSION;
    static String APP_ID;
    static String DEVICE_MODEL;
    static String MANUFACTURER;
    static String ANDROID_OS_VERSION;
    static String DEVICE_ID;
    static String DEVICE_LABEL;

    /**
     * Paths relative to the licence's API URL, joined to it by `getUrl` or
     * `createHttpClientBuilderByPath`.
     */
    static String ENDPOINT_BulkCreateSdkUsers;
    static String ENDPOINT_DeleteSdkUser;
    static String ENDPOINT_MarkForDeleteSdkUser;
    static String ENDPOINT_BulkVerification;
    static String ENDPOINT_BulkIdentification;
    static String ENDPOINT_UsersTrained;
    static String ENDPOINT_GetConfiguration;

    static {
        // `scp.initialize` runs first, then `__scpClassInit` assigns the constants. Until then
        // every static `String` here is null.
        scp.initialize();
        __scpClassInit();
    }

    /**
     * A licence whose "flags" entry holds "test" marks a test environment.
     */
    static boolean isTest() {
        // The null check comes first because `getFlag` calls `get` on the map itself. For example,
        // flags `"prod,Test"` yields `prod` and `Test`, and `Test` matches `test` regardless of
        // case, so the result is true.
        return MAIN_EAK != null && isFlagOn(getFlag(MAIN_EAK, "flags"), "test");
    }

    /**
     * The licence getters read null while no licence is loaded.
     */
    static String getApiKey() {
        return MAIN_EAK == null ? null : MAIN_EAK.getString(KEY_API_KEY);
    }

    static String getAuthBucket() {
        return MAIN_EAK == null ? null : MAIN_EAK.getString(KEY_AUTH_BUCKET);
    }

    static String getEnrollBucket() {
        return MAIN_EAK == null ? null : MAIN_EAK.getString(KEY_ENROLL_BUCKET);
    }

    static String getApiUrl() {
        return MAIN_EAK == null ? null : MAIN_EAK.getString(KEY_API_URL);
    }

    static CompanyConfig getCompanyConfig() {
        return MAIN_EAK == null ? null : MAIN_EAK.getCompanyConfig();
    }

    static S3ClientBuilder getS3ClientBuilder() {
        return MAIN_EAK == null ? null : S3ClientBuilder.getInstance(MAIN_EAK);
    }

    /**
     * Derived from the build properties of the device, so it is the same on every call and
     * needs no permission.
     */
    @NonNull
    static String getUniqueDeviceId() {
        // The build fields are joined with no separator and the UTF-8 bytes are turned into a
        // name-based (MD5, version 3) UUID. The result is a 36-character string that never changes
        // for one device's build.
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(device.getBytes(StandardCharsets.UTF_8)).toString();
    }

    static HashMap<String, String> getHttpHeaders(@Nullable Map<String, String> headers) {
        // Defaults are put first, then `putAll`, so a caller entry with the same name, such as
        // `x-api-key`, replaces the default. Without a licence `x-api-key` is null, which
        // `HashMap` accepts.
        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("x-api-key", getApiKey());
        httpHeaders.put("x-app-id", APP_ID);
        httpHeaders.put("x-app-version", APP_VERSION);
        httpHeaders.put("x-device-id", DEVICE_ID);
        if (headers != null) {
            httpHeaders.putAll(headers);
        }
        return httpHeaders;
    }

    /**
     * The licence's api url joined with path; null while no licence is loaded.
     */
    static String getUrl(String path) {
        String apiUrl = getApiUrl();
        if (apiUrl == null) {
            return null;
        }
        // Exactly one slash goes between the two parts: `"base/"` or `"base"` joined with
        // `"configuration"` both give `"base/configuration"`. A path that starts with a slash is
        // not trimmed.
        return apiUrl.endsWith("/") ? apiUrl + path : apiUrl + "/" + path;
    }

    static HttpClientBuilder createHttpClientBuilderByUrl(String baseUrl) {
        // The headers, including the API key, are read when this runs; a licence loaded later does
        // not reach a builder made earlier.
        return new HttpClientBuilder(baseUrl, getHttpHeaders(null));
    }

    static HttpClientBuilder createHttpClientBuilderByPath(String endPoint) {
        // Without a licence `getUrl` gives null, and that null is passed on as the base URL.
        return createHttpClientBuilderByUrl(getUrl(endPoint));
    }

    /**
     * Reads the app and device, then the app's EAK from its manifest meta-data named ELEMENT_EAK.
     * The EAK is not accepted (see decodeEak), so MAIN_EAK stays null and the SDK runs
     * unlicensed.
     */
    static void init(Context context) {
        // The log handler and disk paths are set first, so the errors logged below already go
        // through `LogHandler`.
        Logger.setHandler(new LogHandler());
        DiskUtils.init(context);
        APP_ID = context.getPackageName();
        try {
            // If the package is not found, `APP_VERSION` keeps its earlier value (null on the
            // first call) and `init` goes on.
            APP_VERSION = context.getPackageManager().getPackageInfo(APP_ID, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.getLogger().error("no package info for {}", e, APP_ID);
        }
        DEVICE_MODEL = Build.MODEL;
        MANUFACTURER = Build.MANUFACTURER;
        ANDROID_OS_VERSION = Build.VERSION.RELEASE;
        DEVICE_ID = getUniqueDeviceId();
        DEVICE_LABEL = MANUFACTURER + " " + DEVICE_MODEL;

        String eak = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(APP_ID, PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A missing meta-data bundle or a missing entry leaves `eak` null, which the next step
            // treats like refused licence text.
            eak = metaData == null ? null : metaData.getString(ELEMENT_EAK);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.getLogger().error("no application info for {}", e, APP_ID);
        }
        // Assigned on every call, so a later `init` that finds no licence text sets `MAIN_EAK`
        // back to null.
        MAIN_EAK = eak == null ? null : decodeEak(eak.getBytes(StandardCharsets.UTF_8));
        if (MAIN_EAK == null) {
            LogUtils.getLogger().error("no valid EAK for {}", APP_ID);
        }
    }

    /**
     * The key material that opens an EAK is not part of this code, so no EAK is decoded or
     * verified here: every EAK is refused with null.
     */
    static Eak decodeEak(byte[] eak) {
        return null;
    }

    /**
     * flags lists names separated by commas, spaces or brackets; names match in any case.
     */
    static boolean isFlagOn(String flags, String flag) {
        if (flags == null || flag == null) {
            return false;
        }
        // Splits on runs of characters other than letters, digits, underscore and hyphen. For
        // example, `"[test, beta-2]"` gives `""`, `"test"` and `"beta-2"`; the leading empty name
        // matches no non-empty flag.
        for (String name : flags.split("[^\\w-]+")) {
            if (name.equalsIgnoreCase(flag)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    static String getFlag(Map map, String key) {
        // `map` must not be null. A non-string value gives its printed form, so a list `["test"]`
        // becomes `"[test]"`, which `isFlagOn` then splits.
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    static void __scpClassInit() {
        // Called from the static block; every constant of the class is assigned here rather than
        // at its declaration.
        META_MAP = new ConcurrentHashMap<>();
        ELEMENT_EAK = "com.ralrevan.ELEMENT_EAK";
        KEY_API_KEY = "apiKey";
        KEY_API_URL = "apiUrl";
        KEY_ENROLL_BUCKET = "enrollBucket";
        KEY_AUTH_BUCKET = "authBucket";
        KEY_MODALITIES = "modalities";
        KEY_COMPANY_CONFIG = "companyConfig";
        KEY_COMPANY_CODE = "companyCode";
        ENDPOINT_BulkCreateSdkUsers = "sdkUsers/bulkCreate";
        ENDPOINT_DeleteSdkUser = "sdkUsers/delete";
        ENDPOINT_MarkForDeleteSdkUser = "sdkUsers/markForDelete";
        ENDPOINT_BulkVerification = "sessions/bulkVerification";
        ENDPOINT_BulkIdentification = "sessions/bulkIdentification";
        ENDPOINT_UsersTrained = "sdkUsers/usersTrained";
        ENDPOINT_GetConfiguration = "configuration";
    }

    /**
     * The licence as a map from entry name to value; its getters convert whatever value type was
     * stored.
     */
    static class Eak extends HashMap<String, Object> {
        static {
            scp.initialize();
            __scpClassInit();
        }

        String getString(String key) {
            Object value = get(key);
            return value == null ? null : value.toString();
        }

        String getString(String key, String defaultValue) {
            String value = getString(key);
            return value == null ? defaultValue : value;
        }

        /**
         * A Boolean or its text ("true"/"false").
         */
        boolean getBoolean(String key, boolean defaultValue) {
            Object value = get(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            // Any text other than `"true"` (in any case) gives false rather than the default; only
            // a missing entry gives `defaultValue`.
            return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
        }

        /**
         * The KEY_COMPANY_CONFIG entry, as JSON text or as a map, read into a CompanyConfig.
         */
        CompanyConfig getCompanyConfig() {
            Object value = get(KEY_COMPANY_CONFIG);
            if (value == null) {
                return null;
            }
            Gson gson = new Gson();
            // A map value is written back to JSON and parsed again, so `CompanyConfig` fields are
            // filled by name either way.
            return gson.fromJson(value instanceof String ? (String) value : gson.toJson(value),
                    CompanyConfig.class);
        }

        static void __scpClassInit() {
        }
    }
}
