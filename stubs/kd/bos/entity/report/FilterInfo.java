/* Stand-in for the host platform: the filter values a report is queried with, by field key. */
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {

    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    public Object getValue(String key) {
        return items.get(key);
    }

    public String getString(String key) {
        Object value = items.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) items.get(key);
    }

    public boolean getBoolean(String key) {
        Object value = items.get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public long getLong(String key) {
        Object value = items.get(key);
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.parseLong(value.toString());
    }
}
