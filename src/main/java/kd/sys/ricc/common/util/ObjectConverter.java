/*
 * Converts loosely typed field values to Java types. toString and toBoolean handle two common
 * targets, and convert dispatches on the requested class, routing numbers and numeric text through
 * BigDecimal so range checks are exact. Inside convert, any RuntimeException is either rethrown or
 * turned into null, depending on its flag.
 */
package kd.sys.ricc.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 对象类型转换工具类
 */
public class ObjectConverter {

    private ObjectConverter() {
    }

    /**
     * 转为字符串，null 返回null
     */
    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        // Localised text gives its value for the current language, not the object's toString.
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value.toString();
    }

    /**
     * 转为布尔值：null 为false；数字非0为true；字符串 "1"、"true" 为true
     */
    public static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any nonzero number is true, for example 0.5; NaN is also true because NaN != 0
            // holds.
            return ((Number) value).doubleValue() != 0;
        }
        String str = value.toString().trim();
        // Any other text is false, for example "yes" or "2".
        return "1".equals(str) || "true".equalsIgnoreCase(str);
    }

    /**
     * 转换为指定类型
     *
     * @param value          值
     * @param targetType     目标类型：String、Long、Integer、Boolean、BigDecimal、Double、Date
     * @param throwException 无法转换时是否抛出异常，否则返回null
     * @return 转换后的值，value 为null或空字符串时返回null
     */
    public static Object convert(Object value, Class<?> targetType, boolean throwException) {
        if (value == null || targetType == null) {
            return null;
        }
        // A value already of the target type is returned as is. Primitive classes never match
        // here, because boxed values are not instances of int.class.
        if (targetType.isInstance(value)) {
            return value;
        }
        try {
            if (targetType == String.class) {
                return toString(value);
            }
            if (targetType == Boolean.class || targetType == boolean.class) {
                return toBoolean(value);
            }
            // Only a Number, read as epoch milliseconds, becomes a Date; a string throws and then
            // follows the throwException rule.
            if (targetType == Date.class) {
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
                throw new IllegalArgumentException("cannot convert " + value + " to Date");
            }
            // Numbers skip the blank check, while blank or whitespace-only text converts to null.
            String str = value instanceof Number ? null : value.toString().trim();
            if (str != null && str.isEmpty()) {
                return null;
            }
            // Building from value.toString() keeps a Double's decimal text, so 0.1 becomes exactly
            // 0.1 rather than its binary expansion.
            BigDecimal number = value instanceof Number ? new BigDecimal(value.toString()) : new BigDecimal(str);
            if (targetType == Long.class || targetType == long.class) {
                // The Exact methods throw ArithmeticException for a fractional part or an
                // overflow, for example "1.5" to Long or 3000000000 to Integer. With
                // throwException false, that exception becomes null.
                return number.longValueExact();
            }
            if (targetType == Integer.class || targetType == int.class) {
                return number.intValueExact();
            }
            if (targetType == BigDecimal.class) {
                return number;
            }
            if (targetType == Double.class || targetType == double.class) {
                return number.doubleValue();
            }
            throw new IllegalArgumentException("unsupported target type: " + targetType.getName());
        } catch (RuntimeException e) {
            if (throwException) {
                throw e;
            }
            return null;
        }
    }
}
