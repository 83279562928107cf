package com.ralrevan.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 将此注解标记到字段上，序列化时将忽略此字段
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Omit {
}
