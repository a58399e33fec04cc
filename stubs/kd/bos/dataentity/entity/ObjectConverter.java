/* Stand-in for the host platform: value conversions. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

public class ObjectConverter {

    public static String toString(Object o) {
        return o == null ? null : DynamicObject.asString(o);
    }

    public static BigDecimal toBigDecimal(Object o) {
        if (o == null) {
            return null;
        }
        return o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(DynamicObject.asString(o).trim());
    }

    /** The value as that type; with nullable false a null gives the type's empty value. */
    public static Object convert(Object o, Class<?> type, boolean nullable) {
        if (o == null) {
            if (nullable || !type.isPrimitive() && !Number.class.isAssignableFrom(type) && type != Boolean.class) {
                return null;
            }
        }
        if (type == Long.class || type == long.class) {
            return o == null ? 0L : DynamicObject.asLong(o);
        }
        if (type == Integer.class || type == int.class) {
            return o == null ? 0 : (int) DynamicObject.asLong(o);
        }
        if (type == Boolean.class || type == boolean.class) {
            return DynamicObject.asBoolean(o);
        }
        if (type == BigDecimal.class) {
            return o == null ? BigDecimal.ZERO : toBigDecimal(o);
        }
        if (type == String.class) {
            return toString(o);
        }
        if (type == Date.class) {
            return DynamicObject.asDate(o);
        }
        if (type.isInstance(o)) {
            return o;
        }
        throw new ClassCastException("cannot convert " + o + " to " + type.getName());
    }
}
