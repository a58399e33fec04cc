/* Stand-in for the host platform: JSON serialization of plain objects (fastjson). */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json != null && (Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type))) {
            return type.cast(plain(JSON.parse(json, Feature.OrderedField)));
        }
        return json == null ? null : JSON.parseObject(json, type);
    }

    /** Objects as LinkedHashMap and arrays as ArrayList all the way down, as the host's reader gives them. */
    @SuppressWarnings("unchecked")
    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return json == null ? null : JSON.parseArray(json, type);
    }
}
