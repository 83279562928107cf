/*
 * Reads and writes typed values in Android SharedPreferences, either in a named private file or in
 * the default preferences, and uses Gson to store objects as JSON strings. Lists of objects are
 * saved as a string set with one JSON entry per object. Keyed collections are saved as one JSON
 * object that maps keys to JSON strings, all under a single preference key. Every write opens a
 * fresh editor and calls apply. The map helpers read the whole map, change it and write it back,
 * and the two synchronized ones keep those cycles from overlapping within one instance.
 */
package com.ralrevan.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrefsManager {

    protected static final Logger LOGGER = LogUtils.getLogger();

    private final SharedPreferences sharedPrefs;
    /**
     * serializeSpecialFloatingPointValues lets NaN and infinite values be written to JSON instead
     * of making Gson throw.
     */
    private final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    public PrefsManager(Context context, String prefsName) {
        sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public PrefsManager(Context context) {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static PrefsManager defaultPrefsManager;

    /**
     * The first call builds the shared instance over the default preferences from the context it
     * is given; contexts passed on later calls are ignored.
     */
    public static PrefsManager getInstance(Context context) {
        if (defaultPrefsManager == null) {
            defaultPrefsManager = new PrefsManager(context);
        }
        return defaultPrefsManager;
    }


    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void removeAll() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Clears every key in this preferences file, not only the keys this class wrote.
        editor.clear();
        editor.apply();
    }

    public boolean contains(String key) {
        return sharedPrefs.contains(key);
    }

    public void putValue(String key, String value) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void putValue(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void putValue(String key, long value) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void putValue(String key, float value) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public void putValue(String key, Set<String> value) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    public void putValue(String key, List<String> value) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The list becomes a LinkedHashSet, so duplicates collapse into one entry; for example
        // ["a","b","a"] is stored as {"a","b"}.
        editor.putStringSet(key, Sets.newLinkedHashSet(value));
        editor.apply();
    }


    public String getStringValue(String key) {
        // A missing key reads as the empty string, which getJson and getMap treat as no value.
        return getStringValue(key, "");
    }

    public String getStringValue(String key, String defaultValue) {
        return sharedPrefs.getString(key, defaultValue);
    }


    public <T> T getJson(String key, Class<T> clz) {
        String jsonStr = getStringValue(key);
        // A missing or empty string returns null instead of going to Gson.
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        return gson.fromJson(jsonStr, clz);
    }

    public Set<String> getStringSet(String key) {
        // The fresh empty set is the default, so getList gets an empty set rather than null when
        // the key is missing.
        return getStringSet(key, new LinkedHashSet<String>());
    }

    public Set<String> getStringSet(String key, Set<String> defaultSet) {
        return sharedPrefs.getStringSet(key, defaultSet);
    }

    /**
     * get a json set to a list of target objects
     */
    public <T> List<T> getList(String key, final Class<T> clz) {
        Set<String> jsonSet = getStringSet(key);
        if (jsonSet.size() == 0) {
            return new ArrayList<>();
        }
        Function<String, T> mapperFun = new Function<String, T>() {
            @Override
            public T apply(String strValue) {
                return gson.fromJson(strValue, clz);
            }
        };

        // Lists.transform gives a lazy view, and copying it into a new ArrayList parses each JSON
        // element once. Gson parse errors reach the caller.
        List<T> values = Lists.transform(new ArrayList<String>(jsonSet), mapperFun);
        return new ArrayList<>(values);
    }

    public <T> void saveList(String key, List<T> values) {
        Function<T, String> func = new Function<T, String>() {

            @Override
            public String apply(T value) {
                return gson.toJson(value);
            }
        };
        // The lazy view is serialized element by element when putValue copies it into a set, so
        // two objects with identical JSON are stored as one entry.
        List<String> strings = Lists.transform(values, func);
        putValue(key, strings);
    }


    public boolean getBooleanValue(String key) {
        return getBooleanValue(key, false);
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        return sharedPrefs.getBoolean(key, defaultValue);
    }

    public long getLongValue(String key) {
        return getLongValue(key, 0L);
    }

    public long getLongValue(String key, long defaultValue) {
        return sharedPrefs.getLong(key, defaultValue);
    }

    public float getFloatValue(String key) {
        return getFloatValue(key, 0.0f);
    }

    public float getFloatValue(String key, float defaultValue) {
        return sharedPrefs.getFloat(key, defaultValue);
    }


    public void putValue(String key, Map<String, String> value) {
        // The whole map is stored as a single JSON string under key, which getMap reads back.
        putValue(key, gson.toJson(value));
    }


    public Map<String, String> getMap(String key) {
        String json = getStringValue(key);
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        // For a missing key the empty string makes Gson return null, which is replaced by an empty
        // HashMap so callers can always put into the result.
        Map<String, String> map = gson.fromJson(json, type);
        if (map == null) {
            map = new HashMap<>();
        }
        return map;
    }


    /**
     * An existing entry under key is overwritten, and then the whole map is written back.
     */
    public synchronized <T> void putObjectToMap(String listName, String key, T value) {
        Map<String, String> originalObjects = getMap(listName);
        originalObjects.put(key, gson.toJson(value));
        putValue(listName, originalObjects);
    }

    public synchronized <T> List<String> putObjectsToMap(String listName,
                                                         List<String> keys, List<T> objects) {
        Map<String, String> originalObjects = getMap(listName);
        if (keys.size() != objects.size()) {
            LOGGER.error("mismatch size, key = {} vs list = {}", keys.size(), objects.size());
        }
        // Keys and objects pair up by index up to the shorter list; for example 3 keys and 2
        // objects give at most 2 new entries, after the size mismatch is logged.
        int size = Math.min(keys.size(), objects.size());
        List<String> dupIds = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            String key = keys.get(i);
            T object = objects.get(i);
            // Existing keys keep their old value and are reported back. A key repeated inside keys
            // is also reported on its second occurrence, because its first occurrence has just
            // been put.
            if (originalObjects.containsKey(key)) {
                LOGGER.debug("got dup key: {} to {}", key, originalObjects.get(key));
                dupIds.add(key);
            } else {
                originalObjects.put(key, gson.toJson(object));
            }
        }
        // The map is rewritten even when every key was a duplicate.
        putValue(listName, originalObjects);
        return dupIds;
    }

    /**
     * Returns null when the key is missing or when parsing throws, since the exception is logged
     * and swallowed. The TypeToken form suits generic target types.
     */
    public <T> T getObjectFromMap(String listName, String key, TypeToken<T> type) {
        T object = null;
        try {
            Map<String, String> map = getMap(listName);
            String json = map.get(key);
            if (json != null)
                object = gson.fromJson(json, type.getType());
        } catch (Exception e) {
            LOGGER.error("error parsing from shared prefs", e);
        }
        return object;
    }


    /**
     * Unlike the TypeToken form, a missing key yields a new instance from the class's no-argument
     * constructor. If that constructor fails, the error is logged and null is returned.
     */
    public <T> T getObjectFromMap(String listName, String key, Class<T> clz){
        T object = null;
        try {
            Map<String, String> map = getMap(listName);
            String json = map.get(key);
            if (json != null)
                object = gson.fromJson(json, clz);
            else
                object = clz.newInstance();
        } catch (Exception e) {
            LOGGER.error("error parsing from shared prefs", e);
        }
        return object;
    }

    /**
     * Builds one object per stored map value. Parse errors are not caught here, unlike in
     * getObjectFromMap.
     */
    public <T> List<T> getMapToList(String listName, Class<T> clz){
        Map<String, String> map = getMap(listName);
        List<T> objects = new ArrayList<>();
        for(String key : map.keySet()){
            String json = map.get(key);
            objects.add(gson.fromJson(json, clz));
        }
        return objects;
    }

}
