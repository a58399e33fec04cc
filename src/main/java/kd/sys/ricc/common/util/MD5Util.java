package kd.sys.ricc.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * MD5 摘要校验（兼容旧版本传输包的签名）
 */
public class MD5Util {

    private MD5Util() {
    }

    /**
     * 校验输入流内容的 MD5 摘要（十六进制）是否与签名一致，不区分大小写
     *
     * @param in   输入流，读取到末尾，由调用方关闭
     * @param sign 签名
     */
    public static boolean md5CheckForInputStream(InputStream in, String sign) throws IOException {
        return Sha256Util.digestCheck(in, sign, "MD5");
    }
}
