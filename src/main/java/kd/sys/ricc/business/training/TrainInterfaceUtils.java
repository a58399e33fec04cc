/*
 * Sends GET, form POST and JSON POST requests to the API base from
 * TrainConfigUtils.getCloudConfig, with the caller's path appended. All three go through invoke.
 * It opens one HttpURLConnection, writes a UTF-8 body when one is given, reads the body of any
 * status code and parses it as JSON. On an empty body or any exception it logs and returns null.
 * addEnvParam puts envId, timestamp and sign into a string parameter map, so it is called on that
 * map before the request is sent.
 */
package kd.sys.ricc.business.training;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 培训云端接口调用工具类
 * <p>
 * HTTP client of the training cloud. Every call returns the parsed JSON body, or null when the
 * call could not be made or the body is not JSON; the caller decides on success with
 * TrainCourseUtils.checkIsInvokeFail. Calls of a bound environment carry the environment id, a
 * timestamp and a signature (SHA-256 over envId, timestamp and secret), so the secret itself never
 * goes over the wire after binding.
 */
public class TrainInterfaceUtils {

    private static final Log log = LogFactory.getLog(TrainInterfaceUtils.class);

    /**
     * Both timeouts are in milliseconds: 10 s to connect, and 30 s to wait for data once
     * connected.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    private static final int READ_TIMEOUT = 30000;

    private TrainInterfaceUtils() {
    }

    /**
     * GET请求，参数拼接在地址上
     *
     * @param params 参数
     * @param path   接口路径
     * @return 返回结果
     */
    public static JSONObject doGetHttp(Map<String, String> params, String path) {
        // An empty query leaves the URL without a trailing '?'. getApiUrl runs outside invoke's
        // try, so a missing API base throws KDBizException to the caller instead of yielding null.
        String query = toQuery(params);
        String url = getApiUrl(path) + (query.isEmpty() ? "" : "?" + query);
        return invoke("GET", url, null, null);
    }

    /**
     * POST请求，参数以表单提交
     *
     * @param params 参数
     * @param path   接口路径
     * @return 返回结果
     */
    public static JSONObject doPostHttp(Map<String, String> params, String path) {
        // With null or all-null params the form body is an empty string, which is still non-null,
        // so invoke still opens output and sends the Content-Type.
        return invoke("POST", getApiUrl(path), toQuery(params), "application/x-www-form-urlencoded; charset=UTF-8");
    }

    /**
     * POST请求，参数以json提交（参数值可以是列表）
     *
     * @param params 参数
     * @param path   接口路径
     * @return 返回结果
     */
    public static JSONObject doCommonPostHttp(Map<String, Object> params, String path) {
        // Unlike the form variant, values are not URL-encoded here; fastjson serializes the whole
        // map, so list values become JSON arrays.
        return invoke("POST", getApiUrl(path), new JSONObject(params).toJSONString(), "application/json; charset=UTF-8");
    }

    /**
     * 添加环境参数
     *
     * @param params  参数
     * @param addEnv  是否添加环境id
     * @param addSign 是否添加时间戳和签名
     */
    public static void addEnvParam(Map<String, String> params, boolean addEnv, boolean addSign) {
        // Each getter loads the config row again. envId is null when no ricc_trainconfig row
        // exists, and then neither envId nor a signature is added.
        String envId = TrainConfigUtils.getEnvironmentId();
        if (addEnv && envId != null) {
            params.put("envId", envId);
        }
        String secret = TrainConfigUtils.getSecret();
        // The signature needs both the environment id and the secret, so addSign on an unbound
        // environment adds nothing and raises no error.
        if (addSign && envId != null && secret != null) {
            // Epoch milliseconds, taken once so the same value goes into both the parameter and
            // the signed text.
            String timestamp = String.valueOf(System.currentTimeMillis());
            params.put("timestamp", timestamp);
            params.put("sign", sign(envId, timestamp, secret));
        }
    }

    /**
     * 签名：sha256(envId + "\n" + timestamp + "\n" + secret)，十六进制小写
     */
    public static String sign(String envId, String timestamp, String secret) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The three fields are joined with newlines. For example, envId "e1", timestamp "123"
            // and secret "s" hash the UTF-8 bytes of "e1\n123\ns".
            byte[] hash = digest.digest((envId + "\n" + timestamp + "\n" + secret).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff turns a negative byte into 0 to 255, so each byte gives
                // exactly two hex digits (-1 becomes "ff"). The 32-byte digest yields 64
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception ex) {
            // Every Java platform must support SHA-256, so this only rethrows unexpected failures
            // as an unchecked exception.
            throw new IllegalStateException(ex);
        }
    }

    private static String getApiUrl(String path) {
        return TrainConfigUtils.getCloudConfig().getApiHttp() + path;
    }

    /**
     * Builds key=value pairs in the map's iteration order with UTF-8 URL encoding. For example,
     * {a: "x y", b: null} gives "a=x+y": null values are dropped, and a null map gives an empty
     * string.
     */
    private static String toQuery(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (Exception ex) {
            // UTF-8 is always supported, so the checked encoding exception is rethrown unchecked.
            throw new IllegalStateException(ex);
        }
        return sb.toString();
    }

    private static JSONObject invoke(String method, String url, String body, String contentType) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Accept", "application/json");
            // GET passes a null body, so only POSTs switch to output mode and send a Content-Type.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and above are read from the error stream. A JSON error body is
            // therefore still returned as a JSONObject, and the caller must judge success from its
            // content.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = read(in);
            // getErrorStream may return null; read turns that into null, and it lands here
            // together with a truly empty body.
            if (StringUtils.isEmpty(text)) {
                log.error("TrainInterfaceUtils_invoke_empty: " + method + " " + url + " status " + status);
                return null;
            }
            // A body that fastjson cannot parse makes it throw, and the catch below turns that
            // into a logged null.
            return JSONObject.parseObject(text);
        } catch (Exception ex) {
            log.error("TrainInterfaceUtils_invoke_error: " + method + " " + url, ex);
            return null;
        } finally {
            if (conn != null) {
                // Disconnecting in finally releases the connection on every path, including the
                // null returns.
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream, and never 0 with this non-empty buffer, so the
            // loop ends only at the end of the stream.
            while ((n = input.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
