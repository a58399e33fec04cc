/*
 * Compares a stream's content with an expected hexadecimal digest; the public method fixes SHA-256
 * and digestCheck leaves the algorithm open to package callers.
 */
package kd.sys.ricc.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 摘要校验，传输包子文件的签名为文件内容 SHA-256 摘要的十六进制字符串
 */
public class Sha256Util {

    private Sha256Util() {
    }

    /**
     * 校验输入流内容的 SHA-256 摘要（十六进制）是否与签名一致，不区分大小写
     *
     * @param in   输入流，读取到末尾，由调用方关闭
     * @param sign 签名
     */
    public static boolean signCheckForInputStream(InputStream in, String sign) throws IOException {
        return digestCheck(in, sign, "SHA-256");
    }

    /**
     * 校验输入流内容按指定算法的摘要（十六进制）是否与签名一致，不区分大小写
     */
    static boolean digestCheck(InputStream in, String sign, String algorithm) throws IOException {
        // A null stream or blank signature returns false before any byte is read.
        if (in == null || StringUtils.isBlank(sign)) {
            return false;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is rethrown unchecked, so only read errors surface as
            // IOException.
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            digest.update(buffer, 0, len);
        }
        // The signature is trimmed and compared ignoring case, so "AB12 " matches digest text
        // "ab12".
        return Hex.encode(digest.digest()).equalsIgnoreCase(sign.trim());
    }
}
