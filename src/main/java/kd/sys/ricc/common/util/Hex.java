/*
 * Encodes bytes as lowercase hex, two characters per byte, and decodes hex back after trimming
 * surrounding whitespace, accepting either case. A null input gives null in both directions.
 */
package kd.sys.ricc.common.util;

/**
 * 十六进制编码（小写），用于传输包文件流的字符串传输
 */
public class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    /**
     * 字节数组转十六进制字符串
     */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask removes the sign bits that the shift carries in, so byte -1 (0xFF) gives
            // "ff" and the index stays within 0 to 15.
            chars[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * 十六进制字符串转字节数组（不区分大小写）
     */
    public static byte[] decode(String hex) {
        if (hex == null) {
            return null;
        }
        String str = hex.trim();
        // Odd lengths such as "abc" are rejected before any byte is built.
        if (str.length() % 2 != 0) {
            throw new IllegalArgumentException("hex string length must be even: " + str.length());
        }
        byte[] data = new byte[str.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(str.charAt(i * 2), 16);
            int low = Character.digit(str.charAt(i * 2 + 1), 16);
            // Character.digit returns -1 for a non-hex character. The reported position is an
            // index into the trimmed string.
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("illegal hex character at " + (i * 2));
            }
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
