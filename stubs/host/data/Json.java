/* Stand-in for the host platform: data entities to JSON and back (references and entries nested). */
package host.data;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Json {

    private Json() {
    }

    public static JSONObject toJson(DynamicObject o) {
        JSONObject j = new JSONObject(true);
        for (Map.Entry<String, Object> e : o.rawValues().entrySet()) {
            j.put(e.getKey(), value(e.getValue()));
        }
        return j;
    }

    private static Object value(Object v) {
        if (v instanceof DynamicObject) {
            return toJson((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            JSONArray a = new JSONArray();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                a.add(toJson(r));
            }
            return a;
        }
        if (v instanceof ILocaleString) {
            return new JSONObject(new java.util.HashMap<String, Object>((Map<String, String>) v));
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    public static DynamicObject fromJson(JSONObject j, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (String k : j.keySet()) {
            Object v = j.get(k);
            IDataEntityProperty p = type.getProperties().get(k);
            if (p instanceof DynamicCollectionProperty && v instanceof JSONArray) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(k);
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                for (Object r : (JSONArray) v) {
                    if (r instanceof JSONObject) {
                        rows.add(fromJson((JSONObject) r, item));
                    }
                }
            } else if (p instanceof DynamicComplexProperty && v instanceof JSONObject) {
                String ref = ((DynamicComplexProperty) p).getRefEntity();
                DynamicObjectType rt = ref != null ? Types.main(ref) : new DynamicObjectType(k);
                o.set(k, fromJson((JSONObject) v, rt));
            } else if (v instanceof JSONObject && p == null) {
                o.putRaw(k, fromJson((JSONObject) v, new DynamicObjectType(k)));
            } else if (k.endsWith("_id") && p == null) {
                o.putRaw(k, v instanceof Integer ? Long.valueOf((Integer) v) : v);
            } else {
                o.set(k, v instanceof Integer && p == null ? Long.valueOf((Integer) v) : v);
            }
        }
        return o;
    }
}
