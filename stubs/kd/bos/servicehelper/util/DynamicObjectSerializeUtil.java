/* Stand-in for the host platform: data entities to a JSON string and back. */
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.data.Json;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objs, DynamicObjectType type) {
        JSONArray a = new JSONArray();
        if (objs != null) {
            for (Object o : objs) {
                a.add(o instanceof DynamicObject ? Json.toJson((DynamicObject) o) : o);
            }
        }
        return a.toJSONString();
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        if (json == null || json.trim().isEmpty()) {
            return new Object[0];
        }
        JSONArray a = JSON.parseArray(json);
        Object[] out = new Object[a.size()];
        for (int i = 0; i < out.length; i++) {
            Object o = a.get(i);
            out[i] = o instanceof JSONObject ? Json.fromJson((JSONObject) o, type) : o;
        }
        return out;
    }
}
