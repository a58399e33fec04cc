/*
 * Stand-in for the host platform: this environment's web API over HTTP (com.sun.net.httpserver),
 * on 127.0.0.1, started by the console's "serve PORT".
 *
 * URL scheme. {base} = UrlService.getDomainContextUrl() = "http://127.0.0.1:{port}/ierp" (the value
 * to store as evnurl on ricc_destaccount); the "/ierp" prefix may be left out. Request and response
 * bodies are UTF-8 JSON. API calls answer HTTP 200 with the result JSON (failures included);
 * unknown routes and files answer 404.
 *
 *   POST {base}/api/login.do
 *        body {"accountId":"A","appSecret":"S","user":"U"}   (user optional)
 *        -> {"status":true,"data":{"access_token":"T","accountId":"A","user":"U","expires_in":7200}}
 *        -> {"status":false,"errorCode":"400"|"401","message":"..."} (blank account/secret, an account
 *           that is no data centre of this environment (datacenters.do), or a
 *           secret that differs from the one set for the account: WebServer.setAppSecret(A, S) or
 *           system property host.web.appsecret; with none set, any non-blank secret is accepted).
 *   GET  {base}/api/datacenters.do
 *        -> [{"accountId":"A","accountName":"A"}, ...] (the serving account,
 *           the console's accounts and those added by addDataCenter / system property
 *           host.web.accounts "A,B").
 *   POST {base}/kapi/webapi/{name}             header access_token: T (or query ?access_token=T)
 *        body: the params object, e.g. {"apiName":"transfer","data":"..","packetNumber":"..","methodName":".."}
 *        {name}: the IBillWebApiPlugin's simple class name ("RiccWebApi") or full class name.
 *        -> the ApiResult as JSON {"success":..,"errorCode":..,"message":..,"data":..}
 *           (a missing/expired token gives {"success":false,"errorCode":"401",..}).
 *   POST {base}/kapi/openapi/{path}            header access_token: T (or query ?access_token=T)
 *        {path}: "ricc/openApi/data/obtainData", "ricc/openApi/dataCompare/getTargetData"
 *        (controller value / mapping value / post-mapping value; the "ricc/" part may be left out).
 *        body: the request-body object, e.g. {"bizType":"meta","number":[..],"lang":"zh_CN"}
 *        -> what the method returned as JSON, i.e. a CustomApiResult {"status":..,"errorCode":..,
 *           "message":..,"data":..} (a missing token gives {"status":false,"errorCode":"401",..}).
 *   GET  {base}/tempfile/download.do?configKey=K&id=I   -> the temp file's bytes
 *   GET  {base}/attachment/download.do?path=P           -> the file service's bytes
 *
 * Each API call runs in the context of the console that started the server, switched to the
 * token's account and to the login's user (the account's bos_user row whose phone, number or id is
 * that user; with none, the console's user); the calls are the same ApiDispatcher calls the
 * console's api/openapi make.
 */
package host.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import host.misc.HostDb;
import host.schedule.Contexts;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.openapi.common.result.CustomApiResult;

public final class WebServer {

    public static final String CONTEXT = "/ierp";
    private static final long TOKEN_MS = 7200_000L;

    private static HttpServer server;
    private static volatile int port;
    private static RequestContext baseContext;
    private static String baseAccount;
    private static final Map<String, String[]> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Long> TOKEN_ENDS = new ConcurrentHashMap<>();
    private static final Map<String, String> SECRETS = new ConcurrentHashMap<>();
    private static final Map<String, String> DATA_CENTERS = new ConcurrentHashMap<>();

    private WebServer() {
    }

    /** The domain context URL: of the running server, else of port host.web.port (default 8090). */
    public static String contextUrl() {
        int p = port > 0 ? port : Integer.getInteger("host.web.port", 8090);
        return "http://127.0.0.1:" + p + CONTEXT;
    }

    /** Starts serving on the port (0 = any free port) in the caller's context; returns the port. */
    public static synchronized int start(int wanted) throws IOException {
        if (server != null) {
            return port;
        }
        baseContext = Contexts.capture();
        try {
            baseAccount = baseContext == null ? null : baseContext.getAccountId();
        } catch (RuntimeException e) {
            baseAccount = null;
        }
        if (baseAccount != null) {
            DATA_CENTERS.putIfAbsent(baseAccount, baseAccount);
        }
        String more = System.getProperty("host.web.accounts", "");
        for (String a : more.split(",")) {
            if (!a.trim().isEmpty()) {
                DATA_CENTERS.putIfAbsent(a.trim(), a.trim());
            }
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted), 0);
        s.createContext("/", WebServer::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "host-web");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
        port = s.getAddress().getPort();
        return port;
    }

    public static void setAppSecret(String accountId, String secret) {
        SECRETS.put(accountId, secret);
    }

    public static void addDataCenter(String accountId, String name) {
        DATA_CENTERS.put(accountId, name == null ? accountId : name);
    }

    // ---------------------------------------------------------------- routing

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(CONTEXT + "/") || path.equals(CONTEXT)) {
                path = path.substring(CONTEXT.length());
            }
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> params = FileStore.query(query == null ? "" : query);
            if (path.equals("/api/login.do")) {
                sendJson(ex, 200, login(body(ex)));
            } else if (path.equals("/api/datacenters.do")) {
                List<Map<String, String>> list = new ArrayList<>();
                for (Map.Entry<String, String> e : new java.util.TreeMap<>(DATA_CENTERS).entrySet()) {
                    Map<String, String> dc = new LinkedHashMap<>();
                    dc.put("accountId", e.getKey());
                    dc.put("accountName", e.getValue());
                    list.add(dc);
                }
                sendJson(ex, 200, ApiDispatcher.toJson(list));
            } else if (path.startsWith("/kapi/webapi/")) {
                String name = FileStore.decode(path.substring("/kapi/webapi/".length()));
                String[] session = session(ex, params);
                String body = body(ex);
                if (session == null) {
                    sendJson(ex, 200, ApiDispatcher.toJson(ApiResult.fail("invalid or expired access_token", "401")));
                } else {
                    enter(session);
                    sendJson(ex, 200, ApiDispatcher.toJson(ApiDispatcher.callWebApi(name, body)));
                }
            } else if (path.startsWith("/kapi/openapi/")) {
                String api = path.substring("/kapi/openapi/".length());
                String[] session = session(ex, params);
                String body = body(ex);
                if (session == null) {
                    sendJson(ex, 200, ApiDispatcher.toJson(CustomApiResult.fail("401", "invalid or expired access_token")));
                } else {
                    enter(session);
                    sendJson(ex, 200, ApiDispatcher.toJson(ApiDispatcher.callOpenApi(api, body)));
                }
            } else if (path.equals("/tempfile/download.do")) {
                TempFileCacheDownloadable.Content c = FileStore.tempFiles().get(params.get("configKey"), params.get("id"));
                if (c == null) {
                    sendJson(ex, 404, "{\"message\":\"temp file not found\"}");
                } else {
                    sendBytes(ex, c.getFilename(), c.getInputStream());
                }
            } else if (path.equals("/attachment/download.do")) {
                String p = params.get("path");
                InputStream in = FileStore.open(p);
                if (in == null) {
                    sendJson(ex, 404, "{\"message\":\"file not found\"}");
                } else {
                    String name = p.substring(p.replace('\\', '/').lastIndexOf('/') + 1);
                    sendBytes(ex, name, in);
                }
            } else {
                sendJson(ex, 404, "{\"message\":\"no such route: " + path.replace("\"", "") + "\"}");
            }
        } catch (Throwable e) {
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            JSONObject err = new JSONObject();
            err.put("status", false);
            err.put("success", false);
            err.put("errorCode", "500");
            err.put("message", msg);
            sendJson(ex, 500, err.toJSONString());
        } finally {
            ex.close();
        }
    }

    private static String login(String body) {
        JSONObject req = body == null || body.trim().isEmpty() ? new JSONObject() : JSON.parseObject(body);
        String account = req.getString("accountId");
        String secret = req.getString("appSecret");
        String user = req.getString("user");
        if (account == null || account.trim().isEmpty() || secret == null || secret.trim().isEmpty()) {
            return ApiDispatcher.toJson(CustomApiResult.fail("400", "accountId and appSecret are required"));
        }
        if (!DATA_CENTERS.containsKey(account)) {
            return ApiDispatcher.toJson(CustomApiResult.fail("401", "no data centre " + account + " in this environment"));
        }
        String expected = SECRETS.containsKey(account) ? SECRETS.get(account) : System.getProperty("host.web.appsecret");
        if (expected != null && !expected.equals(secret)) {
            return ApiDispatcher.toJson(CustomApiResult.fail("401", "wrong appSecret for account " + account));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, new String[] {account, user});
        TOKEN_ENDS.put(token, System.currentTimeMillis() + TOKEN_MS);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("access_token", token);
        data.put("accountId", account);
        data.put("user", user);
        data.put("expires_in", TOKEN_MS / 1000);
        return ApiDispatcher.toJson(CustomApiResult.success(data));
    }

    private static String[] session(HttpExchange ex, Map<String, String> params) {
        String token = ex.getRequestHeaders().getFirst("access_token");
        if (token == null) {
            token = params.get("access_token");
        }
        if (token == null || !TOKENS.containsKey(token)) {
            return null;
        }
        if (TOKEN_ENDS.getOrDefault(token, 0L) < System.currentTimeMillis()) {
            TOKENS.remove(token);
            TOKEN_ENDS.remove(token);
            return null;
        }
        return TOKENS.get(token);
    }

    /** Installs the server's context switched to the session's account, and to its user when that account holds it, on this thread. */
    private static void enter(String[] session) {
        Contexts.install(baseContext);
        if (session[0] != null && !session[0].equals(baseAccount)) {
            Contexts.install(Contexts.forAccount(session[0], null));
        } else {
            Contexts.install(Contexts.capture());
        }
        List<Map<String, Object>> users = HostDb.query("SELECT fid FROM t_bos_user WHERE fphone = ? OR fnumber = ? OR CAST(fid AS VARCHAR(20)) = ?",
                session[1], session[1], session[1]);
        if (!users.isEmpty()) {
            RequestContext.get().setCurrUserId(Long.parseLong(String.valueOf(users.get(0).get("fid"))));
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendBytes(HttpExchange ex, String name, InputStream in) throws IOException {
        byte[] bytes;
        try (InputStream i = in) {
            bytes = IOUtils.toByteArray(i);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Content-Disposition",
                "attachment; filename*=UTF-8''" + URLEncoder.encode(name == null ? "file" : name, "UTF-8"));
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
