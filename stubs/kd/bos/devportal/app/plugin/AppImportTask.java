/*
 * Stand-in for the host platform: the app centre's import task. Params: urlarr (JSON array of
 * {fileName: temp-file URL}) and bizcloudid (the cloud the apps go to). Each file is a metadata
 * package zip (zips inside are opened too); its files are installed into the host's tables:
 * <n>.cld -> bos_devportal_bizcloud (only when no cloud of that number exists), <n>.app ->
 * bos_devportal_bizapp (in cloud bizcloudid) with its function packets -> bos_devportal_bizunit,
 * <n>.dym -> bos_formmeta, <n>.js.json -> ide_pluginscript, *.sql under dbschema/ or preinsdata/ ->
 * run on the database. Rows keep their ids (an existing row is replaced). The result is the task's
 * custom data: {"success": "true"|"false", "error": text,
 *  "installmsg": {"successlist": [{file: msg}], "errorlist": [{file: msg}], "repeatsqllist": []},
 *  "detail": [{"result": "success"|"error", "errorMsgList": [], "warnMsgList": [], "subDeployResultInfoList": []}]}.
 */
package kd.bos.devportal.app.plugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AppImportTask extends AbstractTask {

    private final List<Map<String, String>> successList = new ArrayList<>();
    private final List<Map<String, String>> errorList = new ArrayList<>();
    private final List<Map<String, Object>> detail = new ArrayList<>();
    private String cloudId;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> data = new LinkedHashMap<>();
        try {
            Object bizCloud = params.get("bizcloudid");
            cloudId = bizCloud == null ? null : bizCloud.toString();
            Object urls = params.get("urlarr");
            JSONArray urlArr = urls instanceof String ? JSON.parseArray((String) urls) : (JSONArray) JSON.toJSON(urls);
            if (urlArr == null || urlArr.isEmpty()) {
                throw new IllegalArgumentException("urlarr names no package");
            }
            for (int i = 0; i < urlArr.size(); i++) {
                for (Map.Entry<String, Object> e : urlArr.getJSONObject(i).entrySet()) {
                    InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(String.valueOf(e.getValue()));
                    if (in == null) {
                        error(e.getKey(), "The package file is gone: " + e.getValue());
                        continue;
                    }
                    try (InputStream pkg = in) {
                        importZip(e.getKey(), IOUtils.toByteArray(pkg));
                    }
                }
                feedbackProgress((i + 1) * 100 / urlArr.size(), "", null);
            }
            data.put("success", "true");
        } catch (Exception e) {
            data.put("success", "false");
            data.put("error", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        Map<String, Object> installMsg = new LinkedHashMap<>();
        installMsg.put("successlist", successList);
        installMsg.put("errorlist", errorList);
        installMsg.put("repeatsqllist", new ArrayList<Object>());
        data.put("installmsg", installMsg);
        data.put("detail", detail);
        feedbackCustomdata(data);
    }

    private void importZip(String name, byte[] bytes) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.isDirectory()) {
                    continue;
                }
                String file = entry.getName().replace('\\', '/');
                byte[] content = IOUtils.toByteArray(zip);
                try {
                    if (file.endsWith(".zip")) {
                        importZip(file, content);
                    } else if (importFile(file, new String(content, StandardCharsets.UTF_8))) {
                        success(file);
                    }
                } catch (RuntimeException ex) {
                    error(file, ex.getMessage() == null ? ex.toString() : ex.getMessage());
                }
            }
        }
    }

    /** Installs one file; false when the file is not one to install (descriptions, lists). */
    private boolean importFile(String file, String text) {
        String lower = file.toLowerCase();
        if (lower.endsWith(".cld")) {
            JSONObject cloud = JSON.parseObject(text).getJSONObject("cloud");
            if (cloud != null && !QueryServiceHelper.exists("bos_devportal_bizcloud",
                    new QFilter[] {new QFilter("number", "=", cloud.getString("number"))})) {
                save("bos_devportal_bizcloud", cloud, Collections.<String, Object>emptyMap());
            }
            return true;
        }
        if (lower.endsWith(".app")) {
            JSONObject json = JSON.parseObject(text);
            JSONObject app = json.getJSONObject("app");
            Map<String, Object> fix = new LinkedHashMap<>();
            if (cloudId != null) {
                fix.put("bizcloud", cloudId);
            }
            save("bos_devportal_bizapp", app, fix);
            JSONArray units = json.getJSONArray("functionpackets");
            for (int i = 0; units != null && i < units.size(); i++) {
                Map<String, Object> unitFix = new LinkedHashMap<>();
                unitFix.put("bizappid", app.get("id"));
                save("bos_devportal_bizunit", units.getJSONObject(i), unitFix);
            }
            return true;
        }
        if (lower.endsWith(".dym")) {
            JSONObject json = JSON.parseObject(text);
            JSONObject form = json.getJSONObject("form");
            if (form == null) {
                form = new JSONObject(true);
                form.put("id", json.get("id"));
                form.put("number", json.get("number"));
                form.put("name", json.get("number"));
            }
            save("bos_formmeta", form, Collections.<String, Object>emptyMap());
            return true;
        }
        if (lower.endsWith(".js.json")) {
            save("ide_pluginscript", JSON.parseObject(text), Collections.<String, Object>emptyMap());
            return true;
        }
        if (lower.endsWith(".sql") && (lower.contains("dbschema/") || lower.contains("preinsdata/"))) {
            for (String statement : text.split(";\\s*(\r?\n|$)")) {
                if (!statement.trim().isEmpty()) {
                    DB.execute(DBRoute.basedata, statement.trim());
                }
            }
            return true;
        }
        return false;
    }

    /** Stores the exported row (references as their ids, multi-language texts as such) under its id. */
    private static void save(String entity, JSONObject row, Map<String, Object> fix) {
        Object id = row.get("id");
        if (id == null) {
            throw new IllegalArgumentException("A row of " + entity + " has no id.");
        }
        DynamicObject obj = QueryServiceHelper.exists(entity, id) ? BusinessDataServiceHelper.loadSingle(id, entity)
                : BusinessDataServiceHelper.newDynamicObject(entity);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (key.contains(".") || v instanceof JSONArray || fix.containsKey(key)
                    || (key.endsWith("_id") && row.containsKey(key.substring(0, key.length() - 3)))) {
                continue;
            }
            if (v instanceof JSONObject) {
                JSONObject o = (JSONObject) v;
                if (o.containsKey("id")) {
                    v = o.get("id");
                } else {
                    LocaleString text = new LocaleString();
                    for (Map.Entry<String, Object> t : o.entrySet()) {
                        text.put(t.getKey(), t.getValue() == null ? null : t.getValue().toString());
                    }
                    v = text;
                }
            }
            obj.set(key, v instanceof Integer ? Long.valueOf((Integer) v) : v);
        }
        for (Map.Entry<String, Object> e : fix.entrySet()) {
            obj.set(e.getKey(), e.getValue());
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    private void success(String file) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(file, "installed");
        successList.add(m);
        detail.add(result("success", Collections.<String>emptyList()));
    }

    private void error(String file, String message) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(file, message);
        errorList.add(m);
        detail.add(result("error", Collections.singletonList(file + ": " + message)));
    }

    private static Map<String, Object> result(String result, List<String> errors) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("result", result);
        r.put("errorMsgList", errors);
        r.put("warnMsgList", new ArrayList<String>());
        r.put("subDeployResultInfoList", new ArrayList<Object>());
        return r;
    }
}
