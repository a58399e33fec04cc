/*
 * Stand-in for the host platform: a small working replacement of another application's packet service, as
 * MicroServiceImpl calls it for a config item of import type microservice (service name "sampleAppPacketService",
 * file transfer type "byte"): exportPacket gives the plain fields of the selected rows of the entity as a JSON
 * file (byte array), importPacket saves the rows of such a file, matched by number.
 */
package host.misc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class SampleAppPacketService {

    public static final String NAME = "sampleAppPacketService";

    private SampleAppPacketService() {
    }

    /** Serves both methods through the host's service registry. */
    @SuppressWarnings("unchecked")
    static void register() {
        HostServices.register(NAME, "exportPacket", args -> exportPacket((Map<String, Object>) args[0]));
        HostServices.register(NAME, "importPacket", args -> importPacket((Map<String, Object>) args[0]));
    }

    /** The entity's plain fields (no id, references or entries). */
    private static String fields(String entity) {
        StringJoiner fields = new StringJoiner(",");
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (!"id".equals(p.getName()) && !(p instanceof ICollectionProperty) && !(p instanceof IComplexProperty)) {
                fields.add(p.getName());
            }
        }
        return fields.toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> exportPacket(Map<String, Object> param) {
        String entity = (String) param.get("entity_number");
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : (List<ListSelectedRow>) param.get("listSelectedRowList")) {
            ids.add(row.getPrimaryKeyValue());
        }
        String fields = fields(entity);
        JSONArray rows = new JSONArray();
        for (DynamicObject obj : QueryServiceHelper.query(entity, fields, new QFilter("id", "in", ids).toArray(), "number")) {
            JSONObject row = new JSONObject(true);
            for (String field : fields.split(",")) {
                row.put(field, obj.get(field));
            }
            rows.add(row);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("code", 0);
        result.put("file_name", entity + ".json");
        result.put("byte_arr", rows.toJSONString().getBytes(StandardCharsets.UTF_8));
        return result;
    }

    static Map<String, Object> importPacket(Map<String, Object> param) {
        String entity = (String) param.get("entity_number");
        Map<String, Object> result = new HashMap<>(4);
        JSONArray rows;
        try {
            rows = JSON.parseArray(new String((byte[]) param.get("byte_arr"), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            result.put("code", 1);
            result.put("msg", "not a packet file: " + param.get("file_name"));
            return result;
        }
        List<DynamicObject> saving = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, "id," + String.join(",", row.keySet()),
                    new QFilter("number", "=", row.getString("number")).toArray());
            if (obj == null) {
                obj = BusinessDataServiceHelper.newDynamicObject(entity);
            }
            for (String field : row.keySet()) {
                obj.set(field, row.get(field));
            }
            saving.add(obj);
        }
        SaveServiceHelper.save(saving.toArray(new DynamicObject[0]));
        result.put("code", 0);
        return result;
    }
}
