package com.ralrevan.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 标记此注解后，字段不再嵌套在所属对象下，而是以{@link #targetFieldName()}为名字输出到顶层
 * <p>
 * 注意：
 * 此注解只能用于顶层对象的字段
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FlatField {
    /**
     * 输出时使用的字段名
     *
     * @return 字段名字符串
     */
    String targetFieldName();
}
