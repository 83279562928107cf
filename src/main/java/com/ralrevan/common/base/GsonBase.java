/*
 * Gives subclasses JSON conversion through Gson, where field annotations can drop values from the
 * output, plus static helpers that parse JSON into a bean, a map or a list of maps. toJson first
 * checks whether any field in the class chain carries Omit, ExcludeEmpty, ExcludeNull,
 * ExcludeString or ExcludeNumber. If none does, it serializes the object as it is. Otherwise it
 * copies the object through its no-argument constructor, sets the fields to be dropped to null on
 * the copy, and serializes the copy, relying on Gson leaving out null fields by default. toString
 * returns toJson, and update copies another instance's non-null fields into this one.
 */
package com.ralrevan.common.base;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevan.common.annotation.ExcludeEmpty;
import com.ralrevan.common.annotation.ExcludeNull;
import com.ralrevan.common.annotation.ExcludeNumber;
import com.ralrevan.common.annotation.ExcludeString;
import com.ralrevan.common.annotation.Omit;
import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.google.common.annotations.Beta;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * GSON基类
 */
public abstract class GsonBase {
    private static Logger LOGGER = LogUtils.getLogger();

    /**
     * HTML escaping is off, so characters such as < and = are written as they are.
     */
    private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Skips transient and static fields; serves toExpJson and fromExpJson, which apply no
     * annotation filtering.
     */
    private static Gson gsonExp = new GsonBuilder().disableHtmlEscaping().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC).create();

    @SuppressWarnings("unchecked")
    public final String toJson() {
        Class<? extends GsonBase> c = this.getClass();
        boolean needsFiltering = false;
        Object newBean;
        // Omitted primitive fields, which cannot be set to null on the copy.
        List<String> omittedPrimitives = new ArrayList<>();
        try {
            //查找被注解标注的字段，如果找到了需要创建副本
            //后续在副本上设置null值，查找制定注解的属性
            List<Field> fields = getAllFields(c);
            Iterator<Field> iterator = fields.iterator();
            while (iterator.hasNext()) {
                Field field = iterator.next();
                if (field.getAnnotation(Omit.class) != null || field.getAnnotation(ExcludeEmpty.class) != null || field.getAnnotation(ExcludeNull.class) != null
                        || field.getAnnotation(ExcludeString.class) != null || field.getAnnotation(ExcludeNumber.class) != null) {
                    needsFiltering = true;
                    break;
                }
            }
            //没有任何属性标注了标识属性，就不需要处理Class了
            if (!needsFiltering) return gson.toJson(this);

            //如果标注了标识属性，就需要处理
            Constructor constructor = c.getDeclaredConstructor();

            //复制
            if (!constructor.isAccessible()) constructor.setAccessible(true);
            // Reaching this line needs a no-argument constructor of any visibility; without one
            // the catch below returns unfiltered JSON.
            newBean = constructor.newInstance();
            for (Field field : fields) {
                //静态字段不属于实例，无需复制
                if (Modifier.isStatic(field.getModifiers())) continue;
                if (!field.isAccessible()) field.setAccessible(true);
                // Setting a field to null further down changes only the copy, never this object.
                field.set(newBean, field.get(this));
            }

            //处理副本
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                if (field.getAnnotation(Omit.class) != null) {
                    //注解Omit优先级：最高
                    if (field.getType().isPrimitive()) omittedPrimitives.add(field.getName());
                    else field.set(newBean, null);
                } else if (field.getAnnotation(ExcludeEmpty.class) != null) {
                    // String, List, Map and arrays are dropped when empty; any other type
                    // is dropped when its toString() is empty.
                    if (field.getType() == String.class) {
                        Object value = field.get(newBean);
                        if (value != null && ((String) value).isEmpty()) field.set(newBean, null);
                    } else if (List.class.isAssignableFrom(field.getType())) {
                        Object value = field.get(newBean);
                        if (value != null && ((List<?>) value).isEmpty()) field.set(newBean, null);
                    } else if (Map.class.isAssignableFrom(field.getType())) {
                        Object value = field.get(newBean);
                        if (value != null && ((Map<?, ?>) value).isEmpty()) field.set(newBean, null);
                    } else if (field.getType().isArray()) {
                        Object value = field.get(newBean);
                        if (value != null && Array.getLength(value) == 0) field.set(newBean, null);
                    } else {
                        Object value = field.get(newBean);
                        if (value != null && value.toString().isEmpty()) field.set(newBean, null);
                    }
                } else if (field.getAnnotation(ExcludeNull.class) != null && field.get(newBean) == null) {
                    //注解ExcludeNull优先级：次之
                    field.set(newBean, null);
                } else if (field.getAnnotation(ExcludeString.class) != null) {
                    //注解ExcludeString优先级：最低
                    if (field.getType() != String.class)
                        throw new RuntimeException("[" + field.getName() + "] is not a String object");
                    // A non-String field type throws above, and the catch turns that into
                    // unfiltered output for the whole object.
                    String value = (String) field.get(newBean);
                    // compareTo returns 0 only for identical text, so the match is exact and
                    // case-sensitive.
                    if (value != null && value.compareTo(field.getAnnotation(ExcludeString.class).value()) == 0)
                        field.set(newBean, null);
                } else if (field.getAnnotation(ExcludeNumber.class) != null) {
                    //注解ExcludeNumber优先级：最低
                    if (!(field.getType() == Float.class || field.getType() == Double.class))
                        throw new RuntimeException("[" + field.getName() + "] is not a (Float,Double) primitive");
                    // Only Float and Double wrapper fields pass the check above; a double or int
                    // field throws, which leads to unfiltered output. The match uses exact
                    // equality, e.g. @ExcludeNumber(0) drops 0.0f but keeps 0.0001f.
                    Number value = (Number) field.get(newBean);
                    if (value != null && value.doubleValue() == field.getAnnotation(ExcludeNumber.class).value())
                        field.set(newBean, null);
                }
            }
        } catch (Exception e) {
            // The original object is serialized here, so annotations are ignored for this call.
            LOGGER.warning("Failed when pick-G", e);
            return gson.toJson(this);
        }

        JsonObject tree = gson.toJsonTree(newBean).getAsJsonObject();
        // Keys are matched by Java field name, e.g. an omitted int field named count is removed as
        // "count".
        for (String name : omittedPrimitives) tree.remove(name);
        return gson.toJson(tree);
    }

    public final String toExpJson() {
        // No annotation filtering; only transient and static fields are skipped.
        return gsonExp.toJson(this);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        // Parses with the same Gson instance as toJson; annotations have no effect on parsing.
        return gson.fromJson(json, classOfT);
    }

    public static <T> T fromExpJson(String json, Class<T> classOfT) {
        return gsonExp.fromJson(json, classOfT);
    }

    public static Map<String, Object> toMap(String json) {
        // MapTypeToken carries the generic Map<String, Object> type, and Gson fills in its default
        // value objects, such as Double for every number, e.g. 5 becomes 5.0.
        return gson.fromJson(json, new MapTypeToken().getType());
    }

    public static List<Map<String, Object>> toList(String json) {
        // Same as toMap, for a JSON array of objects.
        return gson.fromJson(json, new ListMapTypeToken().getType());
    }

    @Override
    public String toString() {
        // Text form is JSON, so string concatenation and logging run the same reflective copy as
        // toJson.
        return this.toJson();
    }

    /**
     * 将bean中的非空字段值复制到本对象，原有字段值会被覆盖
     */
    public <T> void update(T bean) {
        // A null bean leaves this object unchanged.
        if (bean == null) return;

        // An exact class match is required, so a subclass instance is rejected too.
        if (this.getClass() != bean.getClass()) {
            throw new RuntimeException("Update with a bean which is from a different class");
        }

        Class<? extends GsonBase> c = this.getClass();
        List<Field> fields = getAllFields(c);

        fields.addAll(Arrays.asList(bean.getClass().getDeclaredFields()));
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object value = field.get(bean);
                // Only null skips a field; get boxes primitive values, which are never null, so
                // they always overwrite, e.g. an int 0 in bean replaces this object's 5.
                if (value != null) {
                    field.set(this, value);
                }
            } catch (Exception e) {
                // A field that cannot be read or written is logged, and the remaining fields are
                // still copied.
                LOGGER.warning("", e);
            }
        }
    }

    /**
     * Recurses to the top first, so superclass fields precede subclass fields, and returns a new
     * mutable list that callers may extend; it stops at GsonBase, whose own fields are never
     * included.
     */
    private static List<Field> getAllFields(Class<?> clazz) {
        if (clazz == GsonBase.class || clazz.isInterface()) {
            return new ArrayList<>();
        }
        List<Field> fields = getAllFields(clazz.getSuperclass());
        fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
        return fields;
    }

    /**
     * 将Map转换为指定类型的实例
     */
    @Beta
    @Nullable
    public static <T> T fromMap(Map<String, Object> attrs, Class<T> instanceType) {
        Gson gson = GsonBase.gson;
        // Round-trips through a JSON tree, so map keys are matched against the type's fields the
        // same way parsing would match them.
        JsonElement jsonElement = gson.toJsonTree(attrs);
        return gson.fromJson(jsonElement, instanceType);
    }

    /**
     * Typed read access to a Map, such as one produced by toMap.
     */
    public static class MapUnWrapper {
        private final Map map;

        public MapUnWrapper(Object object) {
            try {
                // A non-Map argument fails the cast and is reported as "Not a map"; null passes
                // and leaves map null, for which containsKey returns false.
                this.map = (Map) object;
            } catch (Exception e) {
                throw new RuntimeException("Not a map");
            }
        }

        public Map getMap() {
            return map;
        }

        public boolean containsKey(String key) {
            return this.map != null && this.map.containsKey(key);
        }

        @NonNull
        public String getString(String key) {
            Object obj = this.map.get(key);
            if (obj != null) {
                return obj.toString();
            } else {
                // A missing or null value comes back as the literal text NULL, never as null.
                return "NULL";
            }
        }

        @NonNull
        public List getList(String key) {
            Object obj = this.map.get(key);
            if (obj != null) {
                return (List) obj;
            } else {
                // A new empty list is returned on each miss; it is not stored in the map.
                return new ArrayList();
            }
        }

        public Integer getInt(String key, int defaultValue) {
            Object obj = this.map.get(key);
            if (obj != null && obj instanceof Number) {
                // Gson-parsed numbers arrive as Double, so 3.7 yields 3 by truncation; a
                // non-number such as the string "3" yields the default.
                return ((Number) obj).intValue();
            } else {
                return defaultValue;
            }
        }

        public Long getLong(String key, long defaultValue) {
            Object obj = this.map.get(key);
            if (obj != null && obj instanceof Number) {
                // Truncates the same way as getInt, e.g. 2.9 gives 2.
                return ((Number) obj).longValue();
            } else {
                return defaultValue;
            }
        }

        public Boolean getBoolean(String key, boolean defaultValue) {
            Object obj = this.map.get(key);
            // Only a real Boolean counts; the string "true" yields the default.
            if (obj != null && obj instanceof Boolean) {
                return (Boolean) obj;
            } else {
                return defaultValue;
            }
        }
    }
}
