/*
 * Drops an annotated field from JSON and YAML output when its text equals value().
 */
package com.ralrevan.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 将此注解添加到实体的字段上，toJson时，先判断字段是否等于指定值，如果不是则序列化，反之
 * 此注解不能和{@link Omit @Omit}合用，否则本注解无用
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcludeString {
    String value();
}
