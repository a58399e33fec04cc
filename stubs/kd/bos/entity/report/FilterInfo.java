/* Stand-in for the host platform: the filter values a report is queried with, by field key. */
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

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
}
