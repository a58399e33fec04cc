/*
 * Null-tolerant emptiness, blankness and equality checks plus text helpers and a compression round
 * trip. The Object overloads extend the String ones to collections, maps and arrays, and
 * isBlank(Object) defers to isEmpty(Object) for those containers. Overload choice follows the
 * static type, so a String passed as Object goes through the CharSequence branch. compressString
 * and encodeStr are inverses over UTF-8 text.
 */
package kd.sys.ricc.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 字符串工具类
 */
public class StringUtils {

    /** 视为句子结束的标点 */
    private static final String SENTENCE_END = "。.！!？?；;";

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * 对象为空时返回true：null、空字符序列、空集合、空 Map、空数组
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        // Any other object is empty only when its string form is empty; e.g. Integer 0 gives "0"
        // and is not empty.
        return obj.toString().isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * 对象为空白时返回true：null、空白字符序列、空集合、空 Map、空数组，其余对象按其字符串形式判断
     */
    public static boolean isBlank(Object obj) {
        if (obj == null) {
            return true;
        }
        // Containers are judged by size, so a list holding only blank strings is not blank.
        if (obj instanceof Collection || obj instanceof Map || obj.getClass().isArray()) {
            return isEmpty(obj);
        }
        // Everything else, CharSequence included, is judged by its trimmed string form; e.g. a
        // StringBuilder of three spaces is blank.
        return isBlank(obj.toString());
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * 按字符串形式比较，两者都为null时相等
     */
    public static boolean equals(Object obj1, Object obj2) {
        // Comparing string forms makes Integer 1 equal to the String "1"; null equals only null.
        if (obj1 == null || obj2 == null) {
            return obj1 == obj2;
        }
        return obj1.toString().equals(obj2.toString());
    }

    /**
     * A null array gives null; a null element adds nothing but its separator is still written, so
     * {"a", null, "b"} with "," gives "a,,b", and a null separator simply concatenates.
     */
    public static String join(Object[] array, String separator) {
        if (array == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0 && separator != null) {
                builder.append(separator);
            }
            if (array[i] != null) {
                builder.append(array[i]);
            }
        }
        return builder.toString();
    }

    /**
     * 文本不以句末标点结尾时补一个句号
     */
    public static String addPeriodIfMissing(String str) {
        if (isBlank(str)) {
            return str;
        }
        // When a period is added, leading and trailing whitespace is dropped, but when none is
        // needed the original string is returned with its spaces; e.g. " done " becomes "done。"
        // while " done. " comes back unchanged.
        String trimmed = str.trim();
        char last = trimmed.charAt(trimmed.length() - 1);
        if (SENTENCE_END.indexOf(last) >= 0) {
            return str;
        }
        return trimmed + "。";
    }

    /**
     * 去掉字符串中的空白字符（空格、制表符、回车、换行），null 返回空字符串
     */
    public static String replaceBlank(String str) {
        if (str == null) {
            return "";
        }
        // Any run of whitespace is removed; e.g. "a b\tc\n" becomes "abc".
        return str.replaceAll("\\s*|\t|\r|\n", "");
    }

    /**
     * 将字符串中的换行替换为指定字符
     */
    public static String removeAllNewLines(String str, String replacement) {
        if (str == null) {
            return null;
        }
        // "\r\n" is tried first as a pair, so "a\r\nb" with "|" gives "a|b", not "a||b"; a null
        // replacement deletes the line breaks.
        return str.replaceAll("\r\n|\r|\n", replacement == null ? "" : replacement);
    }

    /**
     * 超过最大长度时截断
     *
     * @param maxLength 最大长度
     * @param str       字符串
     */
    public static String limitStringLength(int maxLength, String str) {
        // A null string or a negative maximum returns the input as is; the length is counted in
        // UTF-16 chars.
        if (str == null || maxLength < 0 || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength);
    }

    /**
     * 压缩字符串：UTF-8 编码后 GZIP 压缩，再做 Base64 编码。还原使用 {@link #encodeStr(String)}
     */
    public static String compressString(String str) {
        if (str == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIP stream writes its trailer, so try-with-resources must end before the
        // buffer is encoded.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * 还原 {@link #compressString(String)} 压缩后的字符串
     */
    public static String encodeStr(String compressed) {
        if (compressed == null) {
            return null;
        }
        // The text is trimmed before decoding; invalid Base64 throws IllegalArgumentException, and
        // bad GZIP data throws UncheckedIOException.
        byte[] bytes = Base64.getDecoder().decode(compressed.trim());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = gzip.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
