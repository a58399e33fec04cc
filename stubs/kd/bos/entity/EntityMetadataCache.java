/* Stand-in for the host platform: entity types by name (from the app's metadata and what was stored). */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.AppMeta;
import host.data.Types;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Types.main(entityName);
    }

    /** The operations of the entity's form: maps with key and type (the operation key). */
    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        List<Map<String, Object>> ops = new ArrayList<>();
        JSONObject form = AppMeta.form(entityName);
        JSONObject operations = form == null ? null : form.getJSONObject("operations");
        if (operations != null) {
            for (String key : operations.keySet()) {
                Map<String, Object> op = new HashMap<>();
                op.put("key", key);
                op.put("type", key);
                op.put("permission", "");
                ops.add(op);
            }
        }
        return ops;
    }

    /** The permission items of the entity, as the metadata lists them ("permissions"). */
    public static Set<String> getPermissionItems(String entityName) {
        Set<String> items = new LinkedHashSet<>();
        JSONObject meta = AppMeta.entity(entityName);
        JSONArray perms = meta == null ? null : meta.getJSONArray("permissions");
        if (perms != null) {
            for (Object p : perms) {
                items.add(String.valueOf(p));
            }
        }
        return items;
    }

    /** The application by id (or number): read from bos_devportal_bizapp when stored, else named by the id. */
    public static AppInfo getAppInfo(String appId) {
        if (appId == null) {
            return null;
        }
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,number,name",
                new QFilter("id", "=", appId).or(new QFilter("number", "=", appId)).toArray());
        if (app != null) {
            return new AppInfo(app.getString("id"), app.getString("number"), app.getString("name"));
        }
        return new AppInfo(appId, appId, appId);
    }
}
