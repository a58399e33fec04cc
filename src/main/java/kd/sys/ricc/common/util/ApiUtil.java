/*
 * Calls the web API of another environment over HTTP and turns every failure into a business
 * error. The task methods transfer, getDestAccountData and getDestAccountMetaLogData each log in
 * anew through login and getAppToken, then post a JSON body to a path under the environment's base
 * URL with the token in the access_token header; no token is kept between calls. The data-center
 * list is fetched with a GET that carries no token. Every request goes through send, which applies
 * the timeouts, writes the body, reads the reply as UTF-8 and decides which HTTP errors to throw;
 * callers parse the returned JSON themselves, except the login reply, which parseObject reads.
 */
package kd.sys.ricc.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.exception.RiccBizException;

/**
 * <p>目标环境接口调用工具类</p><br>
 * Client side of the web API of another environment (a target data center). The environment's
 * address is the URL stored on the destination account (ricc_destaccount.evnurl, e.g.
 * "http://host:port/ierp"); every call first asks that environment for an access token with the
 * account id (ricc_destaccount.number), the app secret (appsecuret) and the target user, then
 * sends the request with the token:
 * <ul>
 * <li>POST {evnurl}/api/login.do {"accountId","appSecret","user"} -&gt; {"status","data":{"access_token"}}</li>
 * <li>GET {evnurl}/api/datacenters.do -&gt; [{"accountId","accountName"}]</li>
 * <li>POST {evnurl}/kapi/webapi/RiccWebApi (params, apiName) -&gt; ApiResult JSON</li>
 * <li>POST {evnurl}/kapi/openapi/ricc/openApi/... (params, bizType, lang) -&gt; CustomApiResult JSON</li>
 * </ul>
 * Connection, login and HTTP failures are thrown as {@link RiccBizException}.
 */
public class ApiUtil {

    private static final Log logger = LogFactory.getLog(ApiUtil.class);

    private static final String LOGIN_PATH = "/api/login.do";

    private static final String DATA_CENTER_PATH = "/api/datacenters.do";

    /**
     * 传输包接收接口（RiccWebApi，apiName=transfer）
     */
    private static final String TRANSFER_PATH = "/kapi/webapi/RiccWebApi";

    /**
     * 数据对比接口（RiccDataCompareApi.getTargetData）
     */
    private static final String DATA_COMPARE_PATH = "/kapi/openapi/ricc/openApi/dataCompare/getTargetData";

    /**
     * 获取数据接口（RiccObtainDataApi.obtainData）
     */
    private static final String OBTAIN_DATA_PATH = "/kapi/openapi/ricc/openApi/data/obtainData";

    /**
     * The same name is the key of the token inside the login reply's data object and the request
     * header name used for later calls.
     */
    private static final String TOKEN_HEADER = "access_token";

    /**
     * 30 * 1000 = 30,000 ms allowed for opening the connection.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000;

    /**
     * 传输包可能较大，读取超时放宽
     */
    private static final int READ_TIMEOUT = 30 * 60 * 1000;

    private ApiUtil() {
    }

    /**
     * 获取目标环境的访问令牌
     *
     * @param accountId 目标数据中心id
     * @param envUrl    目标环境地址
     * @param appSecret 连接密钥
     * @return access token
     */
    public static String getAppToken(String accountId, String envUrl, String appSecret) {
        return getAppToken(accountId, envUrl, appSecret, null);
    }

    /**
     * 以目标数据中心用户获取访问令牌
     *
     * @param user 目标数据中心用户，可为空
     */
    public static String getAppToken(String accountId, String envUrl, String appSecret, String user) {
        // Inputs are checked before any network traffic, so a misconfigured account fails with a
        // clear message instead of a connection error.
        if (StringUtils.isBlank(envUrl) || StringUtils.isBlank(accountId) || StringUtils.isBlank(appSecret)) {
            throw new RiccBizException(ResManager.loadKDString("目标环境的连接地址、数据中心id、连接密钥不能为空。",
                    "ApiUtil_0", "sys-ricc-platform"));
        }
        // The insertion-ordered map keeps accountId, appSecret and user in that order in the JSON;
        // a blank user leaves the key out entirely.
        Map<String, Object> body = new LinkedHashMap<>(4);
        body.put("accountId", accountId);
        body.put("appSecret", appSecret);
        if (StringUtils.isNotBlank(user)) {
            body.put("user", user);
        }
        // The login request itself is sent without a token.
        String response = post(baseUrl(envUrl) + LOGIN_PATH, JSON.toJSONString(body), null);
        JSONObject result = parseObject(response);
        JSONObject data = result.getJSONObject("data");
        String token = data == null ? null : data.getString(TOKEN_HEADER);
        // A reply with status true but no access_token in data is rejected as well; the reply's
        // message field goes into the error text, appearing as "null" when absent.
        if (!result.getBooleanValue("status") || StringUtils.isBlank(token)) {
            String msgTpl = ResManager.loadKDString("获取目标环境访问令牌失败：%s", "ApiUtil_1", "sys-ricc-platform");
            throw new RiccBizException(String.format(msgTpl, result.getString("message")));
        }
        return token;
    }

    /**
     * 获取目标环境的数据中心列表
     *
     * @param envUrl 目标环境地址
     * @return 数据中心列表（accountId、accountName）
     */
    public static List<Map<String, String>> getDestDataCenters(String envUrl) {
        JSONArray array;
        try {
            array = JSON.parseArray(getDestDataCenterStr(envUrl));
        } catch (RuntimeException e) {
            // Errors raised by send (connection or HTTP status) pass through unchanged, so only
            // real parse failures get the cannot-parse message.
            if (e instanceof RiccBizException) {
                throw e;
            }
            throw new RiccBizException(ResManager.loadKDString("目标环境返回的数据中心列表无法解析。", "ApiUtil_2",
                    "sys-ricc-platform"), e);
        }
        // When the parser yields null, an empty list is returned rather than an error.
        List<Map<String, String>> dataCenters = new ArrayList<>(array == null ? 0 : array.size());
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                // Each element is read as an object; a missing accountId or accountName becomes a
                // null value in its map.
                JSONObject one = array.getJSONObject(i);
                Map<String, String> dataCenter = new LinkedHashMap<>(2);
                dataCenter.put("accountId", one.getString("accountId"));
                dataCenter.put("accountName", one.getString("accountName"));
                dataCenters.add(dataCenter);
            }
        }
        return dataCenters;
    }

    /**
     * 获取目标环境的数据中心列表（接口返回的原文）
     *
     * @param envUrl 目标环境地址
     * @return 数据中心列表JSON
     */
    public static String getDestDataCenterStr(String envUrl) {
        if (StringUtils.isBlank(envUrl)) {
            throw new RiccBizException(ResManager.loadKDString("请先填写环境的连接地址。", "ApiUtil_3",
                    "sys-ricc-platform"));
        }
        return send("GET", baseUrl(envUrl) + DATA_CENTER_PATH, null, null);
    }

    /**
     * 传输包在线传输（及同步）
     *
     * @param data       data（传输包zip的十六进制串）、packetNumber、methodName（transfer/transferandsyn/onlysyn）
     * @param loginParam 目标数据中心登录参数，见 TransferUtil.destAccountLoginParams
     * @return 接口结果JSON（success、errorCode、message、data）
     */
    public static String transfer(Map<String, String> data, Map<String, Object> loginParam) {
        // The caller's map is copied, so adding apiName leaves it unchanged; an apiName already in
        // data is overwritten with "transfer".
        Map<String, Object> body = new HashMap<>(data);
        body.put("apiName", "transfer");
        // Login runs before baseUrl(loginParam) because it rejects a null loginParam with a
        // business error, whereas baseUrl(Map) reads from the map directly.
        String token = login(loginParam);
        return post(baseUrl(loginParam) + TRANSFER_PATH, JSON.toJSONString(body), token);
    }

    /**
     * 获取目标数据中心的对比数据（RiccDataCompareApi，bizType：meta 等）
     *
     * @param formParams  请求参数
     * @param loginParams 目标数据中心登录参数
     * @param bizType     业务类型
     * @return 接口结果JSON（status、errorCode、message、data）
     */
    public static String getDestAccountData(Map<String, Object> formParams, Map<String, Object> loginParams,
            String bizType) {
        return callOpenApi(DATA_COMPARE_PATH, formParams, loginParams, bizType);
    }

    /**
     * 获取目标数据中心的数据（RiccObtainDataApi，bizType：元数据日志、compareGetData 等）
     *
     * @param param      请求参数
     * @param loginParam 目标数据中心登录参数
     * @param bizType    业务类型
     * @return 接口结果JSON（status、errorCode、message、data）
     */
    public static String getDestAccountMetaLogData(Map<String, Object> param, Map<String, Object> loginParam,
            String bizType) {
        return callOpenApi(OBTAIN_DATA_PATH, param, loginParam, bizType);
    }

    private static String callOpenApi(String path, Map<String, Object> params, Map<String, Object> loginParam,
            String bizType) {
        // Parameters are copied so the caller's map is not modified; a null map starts an empty
        // body.
        Map<String, Object> body = params == null ? new HashMap<>(4) : new HashMap<>(params);
        // bizType always replaces any value in params, while lang is filled from the current
        // request language only when the caller has not set one.
        body.put("bizType", bizType);
        if (!body.containsKey("lang")) {
            body.put("lang", Lang.get().name());
        }
        String token = login(loginParam);
        return post(baseUrl(loginParam) + path, JSON.toJSONString(body), token);
    }

    private static String login(Map<String, Object> loginParam) {
        if (loginParam == null) {
            throw new RiccBizException(ResManager.loadKDString("目标数据中心不存在，无法连接。", "ApiUtil_4",
                    "sys-ricc-platform"));
        }
        // The keys are the destination account field names accountId, evnurl, appsecuret and
        // targetdatacenteruser; blank values for the first three are rejected by getAppToken.
        return getAppToken(ObjectConverter.toString(loginParam.get("accountId")),
                ObjectConverter.toString(loginParam.get("evnurl")),
                ObjectConverter.toString(loginParam.get("appsecuret")),
                ObjectConverter.toString(loginParam.get("targetdatacenteruser")));
    }

    private static String baseUrl(Map<String, Object> loginParam) {
        return baseUrl(ObjectConverter.toString(loginParam.get("evnurl")));
    }

    /**
     * 环境地址去掉末尾的“/”
     */
    private static String baseUrl(String envUrl) {
        if (StringUtils.isBlank(envUrl)) {
            throw new RiccBizException(ResManager.loadKDString("目标环境的连接地址不能为空。", "ApiUtil_5",
                    "sys-ricc-platform"));
        }
        String url = envUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private static JSONObject parseObject(String response) {
        try {
            // Both a parse exception and a null result, such as from an empty body, end in the
            // same business error carrying the raw reply; only the exception case is logged.
            JSONObject result = JSON.parseObject(response);
            if (result != null) {
                return result;
            }
        } catch (RuntimeException e) {
            logger.error("目标环境返回结果无法解析：" + response, e);
        }
        String msgTpl = ResManager.loadKDString("目标环境返回结果无法解析：%s", "ApiUtil_6", "sys-ricc-platform");
        throw new RiccBizException(String.format(msgTpl, response));
    }

    private static String post(String url, String body, String token) {
        return send("POST", url, body, token);
    }

    private static String send(String method, String url, String body, String token) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");
            // Only requests made after login carry the header; login and the data-center list pass
            // null.
            if (token != null) {
                connection.setRequestProperty(TOKEN_HEADER, token);
            }
            // A body is written only when one is given; a GET with a null body sends no
            // Content-Type and opens no output stream.
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // The fixed length is the UTF-8 byte count, not the character count, since most
                // Chinese characters take three bytes each.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            // For status 400 and above the reply is in the error stream, which can be null and
            // then yields an empty response.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String response = in == null ? "" : read(in);
            // An error reply that looks like a JSON object is returned to the caller, so the
            // remote API's own error code and message can be read; any other error reply is thrown
            // with the URL, the status and the body.
            if (code >= 400 && !response.trim().startsWith("{")) {
                String msgTpl = ResManager.loadKDString("请求目标环境失败，地址：%1$s，状态码：%2$s，%3$s", "ApiUtil_7",
                        "sys-ricc-platform");
                throw new RiccBizException(String.format(msgTpl, url, code, response));
            }
            return response;
        } catch (IOException e) {
            logger.error("请求目标环境失败：" + url, e);
            String msgTpl = ResManager.loadKDString("无法连接目标环境，地址：%1$s，%2$s", "ApiUtil_8",
                    "sys-ricc-platform");
            throw new RiccBizException(String.format(msgTpl, url, e.getMessage()), e);
        } finally {
            // The connection is released in finally on every path, including thrown business
            // errors.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two 8 KB reads still decodes correctly; try-with-resources closes the stream
            // that was passed in.
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
