/*
 * Turns raw packet JSON values into Date, BigDecimal and boolean field values; both toDate and
 * toDecimal treat null, blank text and the text "null" as empty, giving null and zero
 * respectively.
 */
package kd.sys.ricc.common.util.setter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.sys.ricc.common.util.ObjectConverter;

/**
 * 数据包 JSON 值转换为字段值：日期时间、数值、布尔
 */
public class PacketValueConverter {

    /**
     * SimpleDateFormat.parse need not consume the whole string, so longer patterns come first;
     * with a shorter one earlier, "2024-01-02 10:20:30" would match "yyyy-MM-dd" and silently lose
     * its time.
     */
    private static final String[] DATE_PATTERNS = {
        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssXX", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"
    };

    private PacketValueConverter() {
    }

    /**
     * 转日期：支持 Date、毫秒数（数字或数字字符串）和常见日期格式字符串，空值返回null
     */
    public static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String str = value.toString().trim();
        if (str.isEmpty() || "null".equalsIgnoreCase(str)) {
            return null;
        }
        // Nine or more digits, optionally negative, are epoch milliseconds; "20240102" has eight
        // digits and goes to the patterns instead.
        if (str.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(str));
        }
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(str);
            } catch (ParseException e) {
                // 尝试下一种格式
            }
        }
        // Reached when no pattern parses, including non-lenient rejections such as month 13.
        throw new IllegalArgumentException("cannot convert to date: " + str);
    }

    /**
     * 转数值：空值返回0
     */
    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String str = value.toString().trim();
        if (str.isEmpty() || "null".equalsIgnoreCase(str)) {
            return BigDecimal.ZERO;
        }
        // Text that is not a number throws NumberFormatException; other Number types go through
        // toString, so a Double keeps its printed digits.
        return new BigDecimal(str);
    }

    /**
     * 转布尔：true、"true"、"1" 及非0数字为true，其余（含空值）为false
     */
    public static boolean toBoolean(Object value) {
        return ObjectConverter.toBoolean(value);
    }
}
