/*
 * Stand-in for the host platform: the integration cloud's services reached through
 * DispatchServiceHelper.invokeBizService("isc", "iscb", ...).
 *   IscResourceService.importResourceWithPattern(String content, boolean overwrite): imports an
 *     integration resource. The content is JSON: one {"entity": E, "rows": [{field: value}]} or an
 *     array of them; each row is stored in entity E under its "id" (an existing row is replaced only
 *     when overwrite is true). Gives the number of rows written.
 *   IscDatabaseLinkService.testConnection(linkId) / deploy(linkId): connects with the link
 *     (isc_database_link): a "self" link is this environment; another link logs in to the
 *     environment it names ({http_protocal}://{server_ip}:{server_port}/{web_app}/api/login.do with
 *     account, appsecret_new, user). deploy stores deploystatus "1" and deploytime on a link that
 *     connects. Both give {"success": Boolean, "message": String}.
 */
package host.misc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class IscServices {

    private static final String LINK = "isc_database_link";

    private IscServices() {
    }

    static void register() {
        HostServices.register("IscResourceService", "importResourceWithPattern",
                args -> importResource((String) args[0], args.length > 1 && Boolean.TRUE.equals(args[1])));
        HostServices.register("IscDatabaseLinkService", "testConnection", args -> connect(args[0], false));
        HostServices.register("IscDatabaseLinkService", "deploy", args -> connect(args[0], true));
    }

    public static int importResource(String content, boolean overwrite) {
        if (content == null || content.trim().isEmpty()) {
            throw new IllegalArgumentException("empty integration resource");
        }
        Object json = JSON.parse(content.trim());
        JSONArray parts = json instanceof JSONArray ? (JSONArray) json : new JSONArray();
        if (json instanceof JSONObject) {
            parts.add(json);
        }
        int written = 0;
        for (int i = 0; i < parts.size(); i++) {
            JSONObject part = parts.getJSONObject(i);
            String entity = part.getString("entity");
            JSONArray rows = part.getJSONArray("rows");
            if (entity == null || rows == null) {
                throw new IllegalArgumentException("an integration resource part needs \"entity\" and \"rows\"");
            }
            for (int r = 0; r < rows.size(); r++) {
                JSONObject row = rows.getJSONObject(r);
                Object id = row.get("id");
                boolean exists = id != null && QueryServiceHelper.exists(entity, id);
                if (exists && !overwrite) {
                    continue;
                }
                DynamicObject obj = exists ? BusinessDataServiceHelper.loadSingle(id, entity)
                        : BusinessDataServiceHelper.newDynamicObject(entity);
                for (Map.Entry<String, Object> e : row.entrySet()) {
                    Object v = e.getValue();
                    obj.set(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
                }
                SaveServiceHelper.save(new DynamicObject[] {obj});
                written++;
            }
        }
        return written;
    }

    static Map<String, Object> connect(Object linkId, boolean deploy) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (linkId == null || !QueryServiceHelper.exists(LINK, linkId)) {
            result.put("success", Boolean.FALSE);
            result.put("message", "Integration link " + linkId + " does not exist.");
            return result;
        }
        DynamicObject link = BusinessDataServiceHelper.loadSingle(linkId, LINK);
        String error = "self".equals(Rows.text(link, "database_type")) ? null : login(link);
        result.put("success", error == null);
        result.put("message", error == null ? "connected" : error);
        if (error == null && deploy) {
            link.set("deploystatus", "1");
            link.set("deploytime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {link});
        }
        return result;
    }

    /** Logs in to the environment the link names; null when that works, else the reason. */
    private static String login(DynamicObject link) {
        String host = Rows.text(link, "server_ip");
        if (host == null || host.trim().isEmpty()) {
            return "The link has no server address.";
        }
        String protocol = Rows.text(link, "http_protocal");
        String port = Rows.text(link, "server_port");
        String webApp = Rows.text(link, "web_app");
        String url = (protocol == null || protocol.trim().isEmpty() ? "http" : protocol.trim()) + "://" + host.trim()
                + (port == null || port.trim().isEmpty() ? "" : ":" + port.trim())
                + (webApp == null || webApp.trim().isEmpty() ? "" : "/" + webApp.trim().replaceAll("^/+|/+$", ""))
                + "/api/login.do";
        JSONObject body = new JSONObject(true);
        body.put("accountId", Rows.text(link, "account"));
        body.put("appSecret", Rows.text(link, "appsecret_new"));
        body.put("user", Rows.text(link, "user"));
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) {
                return "HTTP " + c.getResponseCode() + " from " + url;
            }
            String text;
            try (InputStream in = c.getInputStream()) {
                text = IOUtils.toString(in, StandardCharsets.UTF_8);
            }
            JSONObject answer = JSON.parseObject(text);
            if (answer != null && answer.getBooleanValue("status")) {
                return null;
            }
            return answer == null ? "No answer from " + url : answer.getString("message");
        } catch (Exception e) {
            return "Cannot connect to " + url + ": " + e.getMessage();
        }
    }
}
