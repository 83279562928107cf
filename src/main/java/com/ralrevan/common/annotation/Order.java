/*
 * Sort key for a field; FieldOrderComparator orders fields ascending by value().
 */
package com.ralrevan.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 属性排序优先级的注解
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Order {
    double value();
}
