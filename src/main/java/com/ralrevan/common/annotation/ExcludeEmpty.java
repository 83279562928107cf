package com.ralrevan.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 将此注解添加到实体的字段上，toJson时，先判断字段是否为空，如果是空则不序列化
 * 此注解可以和{@link ExcludeNull}合用
 * 此注解不能和{@link Omit}合用，否则本注解无用
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcludeEmpty {
}
