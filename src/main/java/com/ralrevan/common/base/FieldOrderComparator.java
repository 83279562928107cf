/*
 * Orders reflected fields for YAML output by their @Order value, ascending, with fields lacking
 * @Order placed before any field that carries it.
 */
package com.ralrevan.common.base;

import com.ralrevan.common.annotation.Order;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
 * 按字段中标记@Order的值大小对字段排序
 * 未标记@Order的字段排在标记了@Order的字段前面
 */
final class FieldOrderComparator implements Comparator<Field> {
    @Override
    public int compare(Field o1, Field o2) {
        Order o1Order = o1.getAnnotation(Order.class);
        Order o2Order = o2.getAnnotation(Order.class);
        int GreaterThan = 1;
        int EqualTo = 0;
        int LessThan = -1;

        //bigger level
        if (o1Order != null && o2Order == null) return GreaterThan;

        if (o1Order == null && o2Order != null) return LessThan;

        // Both unmarked compare equal, so Arrays.sort, which is stable, keeps their collected
        // order.
        if (o1Order == null) return EqualTo;

        double o1Value = getOrderValue(o1Order);
        double o2Value = getOrderValue(o2Order);

        if (o1Value > o2Value) {
            return GreaterThan;
        } else if (Math.abs(o1Value - o2Value) < 1e-6) {
            return EqualTo;
        } else {
            return LessThan;
        }
    }

    private static double getOrderValue(Order order) {
        return order.value();
    }
}
