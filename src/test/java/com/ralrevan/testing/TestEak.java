package com.ralrevan.testing;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * A decoded licence for tests. No EAK is ever decoded (CameraInternal.decodeEak accepts none), so a
 * test that works behind the licence installs one of these into CameraInternal.MAIN_EAK itself.
 */
public final class TestEak {
    private final Map<String, Object> eak;

    @SuppressWarnings("unchecked")
    private TestEak() {
        try {
            Constructor<?> c = Class.forName("com.ralrevan.camera.CameraInternal$Eak").getDeclaredConstructor();
            c.setAccessible(true);
            eak = (Map<String, Object>) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Face modality, enroll and auth buckets, an API key and URL, a company code. */
    public static TestEak face() {
        return new TestEak()
                .key("KEY_API_KEY", "test-api-key")
                .key("KEY_API_URL", "http://127.0.0.1:1/")
                .key("KEY_ENROLL_BUCKET", "enroll")
                .key("KEY_AUTH_BUCKET", "auth")
                .key("KEY_MODALITIES", "face")
                .key("KEY_COMPANY_CODE", "test-company");
    }

    /** Sets the entry named by CameraInternal's static field keyField (e.g. "KEY_API_URL"). */
    public TestEak key(String keyField, Object value) {
        return put((String) internal(keyField), value);
    }

    /** Sets the entry of the literal key (e.g. "s3Type"). */
    public TestEak put(String key, Object value) {
        eak.put(key, value);
        return this;
    }

    /** Puts this licence into CameraInternal.MAIN_EAK. */
    public TestEak install() {
        setMainEak(eak);
        return this;
    }

    /** Leaves the SDK without a licence. */
    public static void uninstall() {
        setMainEak(null);
    }

    private static void setMainEak(Object value) {
        try {
            field("MAIN_EAK").set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object internal(String name) {
        try {
            return field(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws ReflectiveOperationException {
        Field f = Class.forName("com.ralrevan.camera.CameraInternal").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
