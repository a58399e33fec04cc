/*
 * Stand-in for the host platform's outside training cloud: a small working replacement of the
 * training cloud's REST service and its sign-in service, served on localhost with
 * com.sun.net.httpserver from in-memory state.
 *
 * State: issued secrets, bound environments, cloud accounts (uids), course lists with their quiz,
 * list items, joins, learning records and quiz records, one-time sign-in codes and SSO sessions.
 * The console fills the content (TrainingCommands), as the cloud's own back office would.
 *
 * Endpoints (JSON answers {code, errorCode, message, data}; code "200"/errorCode "0" on success):
 *   POST /space-checklist/env-bind     secret                      -> data.envId
 *   GET  /space-checklist              env                         -> data [{id,title,recommendation,quizId,requirement}]
 *   GET  /space-checklist/items        id + env                    -> data {id, category:[{name, items:[...]}]}
 *   POST /space-checklist/transfer     uid + env                   -> hands the environment to uid
 *   GET  /space-checklist/learn-records id,uid,pageSize,pageIndex,from? + env -> last, data [...]
 *   POST /space-checklist/join         JSON {id, uid:[..]} + env   -> joins the uids to the list
 *   GET  /space-checklist/quiz-records uid, ids, from? + env       -> data [{id,answerId,scores,pass,createdAt}]
 *   POST /account/auth-code            uid + env                   -> data.authCode (one use, 5 minutes)
 *   GET  /sso/login?auth_code&redirect_url -> 302 to redirect_url with a session cookie
 *   GET  /people/center                -> the signed-in account's learning list (HTML)
 * "env" = envId, timestamp (ms) and sign = sha256hex(envId + "\n" + timestamp + "\n" + secret).
 */
package host.training;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class TrainingCloud {

    /** The setting the app reads for the cloud's address. */
    public static final String URL_PROPERTY = "ricc.training.url";

    private static final long SIGN_WINDOW_MS = 10 * 60 * 1000L;
    private static final long CODE_TTL_MS = 5 * 60 * 1000L;

    private static final TrainingCloud INSTANCE = new TrainingCloud();

    private final AtomicLong ids = new AtomicLong(100000L);
    /** secret -> product number it was issued for. */
    private final Map<String, String> secrets = new HashMap<>();
    /** envId -> {envId, secret, productNo, owner}. */
    private final Map<String, JSONObject> envs = new LinkedHashMap<>();
    /** uid -> name. */
    private final Map<String, String> accounts = new LinkedHashMap<>();
    /** list id -> {id, title, recommendation, quizId, requirement}. */
    private final Map<String, JSONObject> lists = new LinkedHashMap<>();
    /** item id -> {id, list, category, title, sourceType, num, resourceType, url, resourceId}. */
    private final Map<String, JSONObject> items = new LinkedHashMap<>();
    /** list id -> joined uids. */
    private final Map<String, Set<String>> joins = new HashMap<>();
    /** uid#itemId -> {itemId, uid, status, finishedAt, lastVisitAt, updatedAt}. */
    private final Map<String, JSONObject> learnRecords = new LinkedHashMap<>();
    /** quiz answers {id (list id), uid, answerId, scores, pass, createdAt}. */
    private final List<JSONObject> quizRecords = new ArrayList<>();
    /** one-time sign-in code -> {uid, expires}. */
    private final Map<String, JSONObject> authCodes = new HashMap<>();
    /** session token -> uid. */
    private final Map<String, String> sessions = new HashMap<>();

    private HttpServer server;
    private int port;

    private TrainingCloud() {
    }

    public static TrainingCloud get() {
        return INSTANCE;
    }

    // ---- server ----

    /** Starts serving on 127.0.0.1 (0 = any free port), points the app at it, and gives the base URL. */
    public synchronized String start(int wanted) throws IOException {
        if (server != null) {
            stop();
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted), 0);
        s.createContext("/", this::serve);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "training-cloud");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
        port = s.getAddress().getPort();
        String url = baseUrl();
        System.setProperty(URL_PROPERTY, url);
        return url;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized String baseUrl() {
        return server == null ? null : "http://127.0.0.1:" + port;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            JSONObject params = params(ex);
            if ("/sso/login".equals(path)) {
                ssoLogin(ex, params);
                return;
            }
            if ("/people/center".equals(path)) {
                peopleCenter(ex);
                return;
            }
            JSONObject answer;
            synchronized (this) {
                answer = route(ex.getRequestMethod(), path, params);
            }
            send(ex, 200, "application/json; charset=UTF-8", answer.toJSONString());
        } catch (Exception e) {
            send(ex, 500, "application/json; charset=UTF-8", fail("500", "500", String.valueOf(e)).toJSONString());
        }
    }

    private JSONObject route(String method, String path, JSONObject p) {
        boolean post = "POST".equalsIgnoreCase(method);
        if (post && "/space-checklist/env-bind".equals(path)) {
            return envBind(p.getString("secret"));
        }
        JSONObject env = checkEnv(p);
        if (env == null) {
            return fail("401", "40101", "invalid environment or signature");
        }
        switch (path) {
            case "/space-checklist":
                return ok(new JSONArray(new ArrayList<Object>(lists.values())));
            case "/space-checklist/items":
                return items(p.getString("id"));
            case "/space-checklist/transfer":
                return post ? transfer(env, p.getString("uid")) : fail("405", "405", "POST only");
            case "/space-checklist/learn-records":
                return learnRecords(p);
            case "/space-checklist/join":
                return post ? join(p) : fail("405", "405", "POST only");
            case "/space-checklist/quiz-records":
                return quizRecords(p);
            case "/account/auth-code":
                return post ? authCode(p.getString("uid")) : fail("405", "405", "POST only");
            default:
                return fail("404", "404", "no such endpoint " + path);
        }
    }

    // ---- endpoints ----

    private JSONObject envBind(String secret) {
        if (secret == null || !secrets.containsKey(secret)) {
            return fail("400", "40001", "invalid secret");
        }
        for (JSONObject env : envs.values()) {
            if (secret.equals(env.getString("secret"))) {
                return ok(data("envId", env.getString("envId")));
            }
        }
        JSONObject env = new JSONObject();
        env.put("envId", UUID.randomUUID().toString().replace("-", ""));
        env.put("secret", secret);
        env.put("productNo", secrets.get(secret));
        envs.put(env.getString("envId"), env);
        return ok(data("envId", env.getString("envId")));
    }

    private JSONObject checkEnv(JSONObject p) {
        JSONObject env = envs.get(p.getString("envId"));
        String timestamp = p.getString("timestamp");
        if (env == null || timestamp == null || p.getString("sign") == null) {
            return null;
        }
        try {
            if (Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) > SIGN_WINDOW_MS) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return sign(env.getString("envId"), timestamp, env.getString("secret")).equals(p.getString("sign")) ? env : null;
    }

    private JSONObject items(String listId) {
        JSONObject list = lists.get(listId);
        if (list == null) {
            return fail("404", "40401", "no such checklist " + listId);
        }
        Map<String, JSONArray> categories = new LinkedHashMap<>();
        for (JSONObject item : items.values()) {
            if (listId.equals(item.getString("list"))) {
                JSONObject copy = new JSONObject(new LinkedHashMap<>(item));
                copy.remove("list");
                copy.remove("category");
                categories.computeIfAbsent(item.getString("category"), k -> new JSONArray()).add(copy);
            }
        }
        JSONArray category = new JSONArray();
        categories.forEach((name, rows) -> {
            JSONObject c = new JSONObject();
            c.put("name", name);
            c.put("items", rows);
            category.add(c);
        });
        JSONObject data = new JSONObject();
        data.put("id", listId);
        data.put("category", category);
        return ok(data);
    }

    private JSONObject transfer(JSONObject env, String uid) {
        if (uid == null || !accounts.containsKey(uid)) {
            return fail("400", "40002", "unknown account " + uid);
        }
        env.put("owner", uid);
        return ok(null);
    }

    private JSONObject learnRecords(JSONObject p) {
        String listId = p.getString("id");
        String uid = p.getString("uid");
        if (!lists.containsKey(listId)) {
            return fail("404", "40401", "no such checklist " + listId);
        }
        int pageSize = Math.max(1, intParam(p, "pageSize", 100));
        int pageIndex = Math.max(1, intParam(p, "pageIndex", 1));
        long from = p.getString("from") == null ? 0L : Long.parseLong(p.getString("from"));
        List<JSONObject> rows = learnRecords.values().stream()
                .filter(r -> r.getString("uid").equals(uid))
                .filter(r -> items.containsKey(r.getString("itemId")) && listId.equals(items.get(r.getString("itemId")).getString("list")))
                .filter(r -> r.getLongValue("updatedAt") >= from)
                .sorted((a, b) -> Long.compare(a.getLongValue("updatedAt"), b.getLongValue("updatedAt")))
                .collect(Collectors.toList());
        int start = Math.min(rows.size(), (pageIndex - 1) * pageSize);
        int end = Math.min(rows.size(), start + pageSize);
        JSONArray data = new JSONArray();
        for (JSONObject r : rows.subList(start, end)) {
            JSONObject copy = new JSONObject(new LinkedHashMap<>(r));
            copy.remove("updatedAt");
            data.add(copy);
        }
        JSONObject answer = ok(data);
        answer.put("last", end >= rows.size());
        return answer;
    }

    private JSONObject join(JSONObject p) {
        String listId = p.getString("id");
        if (!lists.containsKey(listId)) {
            return fail("404", "40401", "no such checklist " + listId);
        }
        JSONArray uids = p.getJSONArray("uid");
        if (uids == null || uids.isEmpty()) {
            return fail("400", "40003", "no uid");
        }
        List<String> unknown = new ArrayList<>();
        for (Object uid : uids) {
            if (accounts.containsKey(String.valueOf(uid))) {
                joins.computeIfAbsent(listId, k -> new HashSet<>()).add(String.valueOf(uid));
            } else {
                unknown.add(String.valueOf(uid));
            }
        }
        return unknown.isEmpty() ? ok(null) : fail("400", "40002", "unknown accounts " + unknown);
    }

    private JSONObject quizRecords(JSONObject p) {
        String uid = p.getString("uid");
        Set<String> listIds = new HashSet<>();
        for (String id : String.valueOf(p.getString("ids")).split(",")) {
            if (!id.trim().isEmpty()) {
                listIds.add(id.trim());
            }
        }
        long from = p.getString("from") == null ? 0L : Long.parseLong(p.getString("from"));
        JSONArray data = new JSONArray();
        for (JSONObject r : quizRecords) {
            if (r.getString("uid").equals(uid) && listIds.contains(r.getString("id")) && r.getLongValue("createdAt") >= from) {
                data.add(r);
            }
        }
        return ok(data);
    }

    private JSONObject authCode(String uid) {
        if (uid == null || !accounts.containsKey(uid)) {
            return fail("400", "40002", "unknown account " + uid);
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        JSONObject entry = new JSONObject();
        entry.put("uid", uid);
        entry.put("expires", System.currentTimeMillis() + CODE_TTL_MS);
        authCodes.put(code, entry);
        return ok(data("authCode", code));
    }

    private void ssoLogin(HttpExchange ex, JSONObject p) throws IOException {
        String uid = null;
        synchronized (this) {
            JSONObject entry = authCodes.remove(p.getString("auth_code"));
            if (entry != null && entry.getLongValue("expires") >= System.currentTimeMillis()) {
                uid = entry.getString("uid");
            }
        }
        if (uid == null) {
            send(ex, 401, "text/html; charset=UTF-8", "<html><body>invalid or used auth code</body></html>");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        synchronized (this) {
            sessions.put(token, uid);
        }
        String redirect = p.getString("redirect_url");
        ex.getResponseHeaders().add("Set-Cookie", "tc_session=" + token + "; Path=/; HttpOnly");
        ex.getResponseHeaders().add("Location", redirect == null || redirect.isEmpty() ? "/people/center" : redirect);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void peopleCenter(HttpExchange ex) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String uid = null;
        StringBuilder html = new StringBuilder("<html><body>");
        synchronized (this) {
            if (cookie != null) {
                for (String part : cookie.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && "tc_session".equals(kv[0])) {
                        uid = sessions.get(kv[1]);
                    }
                }
            }
            if (uid != null) {
                html.append("<h1>").append(accounts.get(uid)).append(" (").append(uid).append(")</h1><ul>");
                for (JSONObject list : lists.values()) {
                    if (joins.getOrDefault(list.getString("id"), new HashSet<>()).contains(uid)) {
                        html.append("<li>").append(list.getString("title")).append("<ul>");
                        for (JSONObject item : items.values()) {
                            if (list.getString("id").equals(item.getString("list"))) {
                                JSONObject r = learnRecords.get(uid + "#" + item.getString("id"));
                                html.append("<li>").append(item.getString("title")).append(": ")
                                        .append(r == null ? "unstart" : r.getIntValue("status") == 1 ? "complete" : "learning")
                                        .append("</li>");
                            }
                        }
                        html.append("</ul></li>");
                    }
                }
                html.append("</ul>");
            }
        }
        if (uid == null) {
            send(ex, 401, "text/html; charset=UTF-8", "<html><body>please sign in</body></html>");
            return;
        }
        send(ex, 200, "text/html; charset=UTF-8", html.append("</body></html>").toString());
    }

    // ---- back office (console) ----

    public synchronized String issueSecret(String productNo) {
        String secret = UUID.randomUUID().toString().replace("-", "");
        secrets.put(secret, productNo == null ? "" : productNo);
        return secret;
    }

    public synchronized String addAccount(String name) {
        String uid = String.valueOf(ids.incrementAndGet());
        accounts.put(uid, name);
        return uid;
    }

    /** Adds or (with "id") changes a course list: title, recommendation, quiz (true/false), requirement. */
    public synchronized JSONObject putList(JSONObject in) {
        String id = in.getString("id");
        JSONObject list = id == null ? null : lists.get(id);
        if (list == null) {
            list = new JSONObject(new LinkedHashMap<>());
            list.put("id", id == null ? String.valueOf(ids.incrementAndGet()) : id);
            list.put("quizId", "0");
            list.put("requirement", 0.0);
            lists.put(list.getString("id"), list);
        }
        if (in.containsKey("title")) {
            list.put("title", in.getString("title"));
        }
        if (in.containsKey("recommendation")) {
            list.put("recommendation", in.getString("recommendation"));
        }
        if (in.containsKey("quiz")) {
            boolean quiz = in.getBooleanValue("quiz");
            if (quiz && "0".equals(list.getString("quizId"))) {
                list.put("quizId", String.valueOf(ids.incrementAndGet()));
            } else if (!quiz) {
                list.put("quizId", "0");
            }
        }
        if (in.containsKey("requirement")) {
            list.put("requirement", in.getDoubleValue("requirement"));
        }
        return list;
    }

    public synchronized boolean removeList(String id) {
        items.values().removeIf(i -> id.equals(i.getString("list")));
        joins.remove(id);
        return lists.remove(id) != null;
    }

    /** Adds or (with "id") changes an item of a list: list, category, title, sourceType, num, resourceType, url, resourceId. */
    public synchronized JSONObject putItem(JSONObject in) {
        String id = in.getString("id");
        JSONObject item = id == null ? null : items.get(id);
        if (item == null) {
            String listId = in.getString("list");
            if (listId == null || !lists.containsKey(listId)) {
                throw new IllegalArgumentException("no such checklist " + listId);
            }
            item = new JSONObject(new LinkedHashMap<>());
            item.put("id", id == null ? String.valueOf(ids.incrementAndGet()) : id);
            item.put("list", listId);
            item.put("category", "default");
            items.put(item.getString("id"), item);
        }
        for (String key : new String[] {"category", "title", "sourceType", "num", "resourceType", "url", "resourceId"}) {
            if (in.containsKey(key)) {
                item.put(key, in.getString(key));
            }
        }
        return item;
    }

    public synchronized boolean removeItem(String id) {
        return items.remove(id) != null;
    }

    /** A learning report of an account on an item: status 1 = complete, else learning. */
    public synchronized JSONObject learn(String uid, String itemId, int status) {
        if (!accounts.containsKey(uid) || !items.containsKey(itemId)) {
            throw new IllegalArgumentException("unknown account or item");
        }
        long now = System.currentTimeMillis();
        JSONObject r = learnRecords.computeIfAbsent(uid + "#" + itemId, k -> {
            JSONObject n = new JSONObject(new LinkedHashMap<>());
            n.put("itemId", itemId);
            n.put("uid", uid);
            n.put("status", 0);
            n.put("finishedAt", 0L);
            return n;
        });
        if (r.getIntValue("status") != 1) {
            r.put("status", status == 1 ? 1 : 2);
        }
        if (status == 1 && r.getLongValue("finishedAt") == 0L) {
            r.put("finishedAt", now);
        }
        r.put("lastVisitAt", now);
        r.put("updatedAt", now);
        return r;
    }

    /** A quiz answer of an account on a list's quiz. */
    public synchronized JSONObject answer(String uid, String listId, int scores, int pass) {
        JSONObject list = lists.get(listId);
        if (!accounts.containsKey(uid) || list == null || "0".equals(list.getString("quizId"))) {
            throw new IllegalArgumentException("unknown account, or list without quiz");
        }
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("id", listId);
        r.put("uid", uid);
        r.put("answerId", String.valueOf(ids.incrementAndGet()));
        r.put("scores", scores);
        r.put("pass", pass);
        r.put("createdAt", System.currentTimeMillis());
        quizRecords.add(r);
        return r;
    }

    public synchronized JSONObject snapshot() {
        JSONObject s = new JSONObject(new LinkedHashMap<>());
        s.put("url", baseUrl());
        s.put("environments", new ArrayList<>(envs.values()).stream().map(e -> {
            JSONObject c = new JSONObject(new LinkedHashMap<>(e));
            c.remove("secret");
            return c;
        }).collect(Collectors.toList()));
        s.put("accounts", accounts);
        s.put("lists", lists.values());
        s.put("items", items.values());
        s.put("joins", joins);
        s.put("learnRecords", learnRecords.values());
        s.put("quizRecords", quizRecords);
        return s;
    }

    // ---- helpers ----

    static String sign(String envId, String timestamp, String secret) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((envId + "\n" + timestamp + "\n" + secret).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int intParam(JSONObject p, String key, int dflt) {
        try {
            return p.getString(key) == null ? dflt : Integer.parseInt(p.getString(key));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static JSONObject data(String key, Object value) {
        JSONObject d = new JSONObject();
        d.put(key, value);
        return d;
    }

    private static JSONObject ok(Object data) {
        JSONObject a = new JSONObject(new LinkedHashMap<>());
        a.put("code", "200");
        a.put("errorCode", "0");
        a.put("message", "success");
        a.put("data", data);
        return a;
    }

    private static JSONObject fail(String code, String errorCode, String message) {
        JSONObject a = new JSONObject(new LinkedHashMap<>());
        a.put("code", code);
        a.put("errorCode", errorCode);
        a.put("message", message);
        return a;
    }

    /** Query string, then a form or JSON body, merged into one object. */
    private static JSONObject params(HttpExchange ex) throws IOException {
        JSONObject p = new JSONObject();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String body = read(ex.getRequestBody());
        if (!body.isEmpty()) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("json")) {
                p.putAll(JSON.parseObject(body));
            } else {
                parseForm(body, p);
            }
        }
        return p;
    }

    private static void parseForm(String text, JSONObject p) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
