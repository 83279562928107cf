/*
 * Writes objects as indented YAML-like text by reflection, starting from append with an empty
 * indent. appendField chooses a form from the value's runtime type: null or empty text becomes
 * "null", maps, lists and arrays become nested blocks or one bracketed line, boxed primitives and
 * strings become quoted scalars, and other objects are walked field by field, recursing with four
 * more spaces. Object fields are sorted with FieldOrderComparator and filtered by the ExcludeNull,
 * ExcludeEmpty, ExcludeString and ExcludeNumber annotations. FlatField fields of the top-level
 * object are written at top level instead of being nested.
 */
package com.ralrevan.common.base;

import androidx.annotation.NonNull;

import com.ralrevan.common.annotation.ExcludeEmpty;
import com.ralrevan.common.annotation.ExcludeNull;
import com.ralrevan.common.annotation.ExcludeNumber;
import com.ralrevan.common.annotation.ExcludeString;
import com.ralrevan.common.annotation.FlatField;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * YAML基类
 */
public class YamlBase {

    /**
     * 附加属性到string builder
     *
     * @param stringBuilder  string builder
     * @param name           name of field
     * @param fieldInstances 实例，如果实例是对象、Map或非基本类型的数组/list，则生成多行的表达方式，否则是单行表达方式
     */
    public static void append(StringBuilder stringBuilder, String name, Object fieldInstances) {
        // The empty indent marks top level, which is the only level where fieldInstances may hold
        // FlatField fields.
        appendField(stringBuilder, "", name, fieldInstances);
        stringBuilder.append("\n");
    }

    private static double getNumberValue(ExcludeNumber type) {
        return type.value();
    }

    private static String getStringValue(ExcludeString type) {
        return type.value();
    }

    private static String getTargetFieldName(FlatField flatField) {
        return flatField.targetFieldName();
    }

    @SuppressWarnings("unchecked")
    private static void appendField(StringBuilder stringBuilder, String preBlanks, String fieldName, Object fieldInstances) {
        // A value whose toString is empty or exactly "null" is written as null, so an empty String
        // field yields name: "null" rather than an empty string.
        if (Objects.toString(fieldInstances, "").isEmpty() || Objects.toString(fieldInstances, "null").compareTo("null") == 0) {
            appendLine(stringBuilder, preBlanks, fieldName, "null");
            return;
        }

        Class<?> fieldClass = fieldInstances.getClass();
        // The value's runtime class decides the form, not the declared field type.
        if (Map.class.isAssignableFrom(fieldClass)) {
            Map<?, ?> map = (Map<?, ?>) fieldInstances;
            if (map.isEmpty()) {
                appendLine(stringBuilder, preBlanks, fieldName, "null");
            } else {
                appendLine(stringBuilder, preBlanks, fieldName, "");
                // Map entries go four spaces deeper than the header line.
                appendMap(stringBuilder, preBlanks + "    ", map);
            }
        } else if (List.class.isAssignableFrom(fieldClass)) {
            List<Object> list = (List<Object>) fieldInstances;
            if (list.isEmpty()) {
                appendLine(stringBuilder, preBlanks, fieldName, "null");
            } else if (list.get(0) != null && isPrimitiveOrPrimitiveWrapperOrString(list.get(0))) {
                appendLine(stringBuilder, preBlanks, fieldName, formatArrayWithBrackets(list));
            } else {
                appendLine(stringBuilder, preBlanks, fieldName, "");
                // Block items are indented two more spaces and each starts with "-".
                appendList(stringBuilder, preBlanks, list);
            }
        } else if (fieldClass.isArray()) {
            // Primitive arrays such as int[] are boxed item by item.
            Object[] array = new Object[Array.getLength(fieldInstances)];
            for (int i = 0; i < array.length; i++) array[i] = Array.get(fieldInstances, i);
            if (array.length == 0) {
                appendLine(stringBuilder, preBlanks, fieldName, "null");
            } else if (array[0] != null && isPrimitiveOrPrimitiveWrapperOrString(array[0])) {
                // e.g. int[]{1, 2} is written as name: "[1, 2]".
                appendLine(stringBuilder, preBlanks, fieldName, formatArrayWithBrackets(Arrays.asList(array)));
            } else {
                appendLine(stringBuilder, preBlanks, fieldName, "");
                appendArray(stringBuilder, preBlanks, array);
            }
        } else if (isPrimitiveOrPrimitiveWrapperOrString(fieldInstances)) {
            // e.g. an Integer 5 becomes name: "5".
            appendLine(stringBuilder, preBlanks, fieldName, fieldInstances.toString());
        } else {
            //收集本类及父类的字段，父类字段在前
            List<Field> fields = new ArrayList<>();
            // Inserting at index 0 puts each superclass's fields ahead of those collected so far;
            // Object's own fields are never read.
            for (Class<?> c = fieldClass; c != null && c != Object.class; c = c.getSuperclass()) {
                fields.addAll(0, Arrays.asList(c.getDeclaredFields()));
            }
            Field[] sortedFields = fields.toArray(new Field[fields.size()]);
            // Arrays.sort on objects is stable, so fields without @Order keep this collected order
            // and come before the @Order fields.
            sort(sortedFields);
            // Nested fields are buffered here, so FlatField entries written directly to
            // stringBuilder appear before this object's header and its fields.
            StringBuilder varBuilderTemp = new StringBuilder();
            for (Field field : sortedFields) {
                //常量不序列化进入YAML，因为他们没有实际的意义。
                if (isStatic(field)) continue;
                // An unreadable field yields null here and is treated as a null value.
                Object instance = getFieldValue(fieldInstances, field);
                // fieldValue is the text form that the ExcludeEmpty and ExcludeString tests below
                // use.
                String fieldValue = pickFieldForValue(instance, field.getName());

                //Exclude null values
                if (instance == null && field.getAnnotation(ExcludeNull.class) != null) continue;

                //Exclude empty objects
                if (field.getAnnotation(ExcludeEmpty.class) != null && fieldValue.isEmpty())
                    continue;

                //Exclude strings
                if (field.getAnnotation(ExcludeString.class) != null) {
                    // A null field reads as the text "null" here, so @ExcludeString("null") also
                    // drops null fields.
                    if (getStringValue(field.getAnnotation(ExcludeString.class)).compareTo(fieldValue) == 0)
                        continue;
                }

                //Exclude numbers
                if (field.getAnnotation(ExcludeNumber.class) != null && instance instanceof Number) {
                    // Compares exactly after widening to double, e.g. @ExcludeNumber(0) drops an
                    // int 0 or a long 0; values that are not numbers skip this test.
                    if (getNumberValue(field.getAnnotation(ExcludeNumber.class)) == ((Number) instance).doubleValue())
                        continue;
                }
                if (field.getAnnotation(FlatField.class) != null) {
                    // Only the object passed to append with an empty indent may have FlatField
                    // fields; a deeper object throws.
                    if (!preBlanks.isEmpty())
                        throw new RuntimeException("Field annotated with FlatField type can only occure in top level");
                    // Written through append, so the entry gets its own trailing newline and sits
                    // at top level under targetFieldName.
                    append(stringBuilder, getTargetFieldName(field.getAnnotation(FlatField.class)), instance);
                } else {
                    appendField(varBuilderTemp, preBlanks + "    ", field.getName(), instance);
                }
            }
            appendLine(stringBuilder, preBlanks, fieldName, "");
            stringBuilder.append(varBuilderTemp);
        }
    }

    private static String pickFieldForValue(Object instance, String fieldName) {
        // Text form for the exclusion tests: "null" for null, a String as it is, and toString for
        // other values apart from the map case below.
        if (instance == null) return "null";
        if (instance instanceof String) return (String) instance;
        if (Map.class.isAssignableFrom(instance.getClass())) {
            // Looked up in a hash copy, so a sorted map of other key types compares no String.
            Object mapVal = new HashMap<>((Map<?, ?>) instance).get(fieldName);
            if (mapVal == null) return "null";
            return mapVal.toString();
        }
        return instance.toString();
    }

    private static void sort(Field[] fields) {
        if (fields.length == 0) return;
        Arrays.sort(fields, new FieldOrderComparator());
    }

    private static void appendLine(StringBuilder stringBuilder, String preBlanks, String fieldName, String fieldValue) {
        // Each entry starts with a line break, so the output begins with one and append's trailing
        // newline separates top-level entries.
        stringBuilder.append("\n").append(preBlanks);
        //没有名字的是列表项
        stringBuilder.append(fieldName.isEmpty() ? "-" : fieldName + ":");
        //空值表示后面跟着嵌套的内容
        if (fieldValue.isEmpty()) return;
        stringBuilder.append(" ");
        // Values already in double quotes are written as they are; all others are wrapped, e.g. 5
        // becomes "5", with backslashes, quotes and line breaks escaped.
        if (fieldValue.startsWith("\"") && fieldValue.endsWith("\"")) {
            // A value that begins and ends with a double quote is taken as already quoted and
            // written without escaping.
            stringBuilder.append(fieldValue);
        } else {
            // A line break inside the value becomes the two characters \n, which keeps each entry
            // on one line.
            stringBuilder.append("\"").append(fieldValue.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r")).append("\"");
        }
    }

    /**
     * Each element becomes a "-" item two spaces deeper, and nested values recurse through
     * appendField.
     */
    private static void appendArray(StringBuilder stringBuilder, String preBlanks, Object[] instances) {
        StringBuilder fieldBuilder = new StringBuilder();
        for (Object inst : instances) {
            appendField(fieldBuilder, preBlanks + "  ", "", inst);
        }
        stringBuilder.append(fieldBuilder);
    }

    /**
     * Joins elements with a comma and a space, writing null as "null", e.g. [1, null, 3];
     * appendLine then quotes the result.
     */
    private static String formatArrayWithBrackets(List<Object> arrayVar) {
        StringBuilder tmpArrayVar = new StringBuilder();
        Iterator<Object> i = arrayVar.iterator();
        while (i.hasNext()) {
            String str = Objects.toString(i.next(), "null");
            if (tmpArrayVar.length() > 0) tmpArrayVar.append(", ").append(str);
            else tmpArrayVar.append(str);
        }

        return "[" + tmpArrayVar + "]";
    }

    /**
     * Same layout as appendArray, for lists.
     */
    private static void appendList(StringBuilder stringBuilder, String preBlanks, List<Object> fieldInstances) {
        StringBuilder sb_field = new StringBuilder();
        for (Object inst : fieldInstances) {
            appendField(sb_field, preBlanks + "  ", "", inst);
        }
        stringBuilder.append(sb_field);
    }

    private static void appendMap(StringBuilder stringBuilder, String preBlanks, Map<?, ?> fieldInstance) {
        // TreeMap sorts the keys' text so output order does not depend on the map's iteration
        // order; any key type is written as its text, a null key as "null".
        TreeMap<String, Object> orderedMap = new TreeMap<>();
        for (Map.Entry<?, ?> entry : fieldInstance.entrySet()) {
            // Keys with the same text collapse into one entry, and whichever the source map yields
            // last wins.
            orderedMap.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        Iterator<Map.Entry<String, Object>> it = orderedMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> pair = it.next();
            // Each entry is written at the given indent with the key as its field name; nested
            // values recurse.
            appendField(stringBuilder, preBlanks, pair.getKey(), pair.getValue());
        }
    }

    /**
     * Any access failure is swallowed and yields null, which callers treat like a null field.
     */
    private static Object getFieldValue(Object instance, Field field) {
        try {
            if (!field.isAccessible()) field.setAccessible(true);
            return field.get(instance);//这里不能用field.getInt(instance)这个方法，他对boolean类型没有转化功能
        } catch (IllegalAccessError | IllegalArgumentException | IllegalAccessException ignore) {
        }
        return null;
    }

    /**
     * Boxed primitives and String count as scalars; other types such as BigDecimal or enums are
     * walked as objects.
     */
    private static boolean isPrimitiveOrPrimitiveWrapperOrString(@NonNull Object instance) {
        return
                //Primitive
                instance instanceof Boolean ||
                instance instanceof Double || instance instanceof Float ||
                instance instanceof Byte || instance instanceof Character || instance instanceof Short
                || instance instanceof Integer || instance instanceof Long

                        //String
                        || instance instanceof String;
    }

    private static boolean isStatic(Field field) {
        // Masks the modifier bits, e.g. private static final keeps only the STATIC bit, which then
        // equals Modifier.STATIC.
        return Modifier.STATIC == (field.getModifiers() & Modifier.STATIC);
    }
}
