/* Stand-in for the host platform: values of several new entry rows, set by field and row. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<String> fields;
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = fields == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(fields));
    }

    /** Adds a row with the values of the fields given at construction, in that order. */
    public void addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            row.put(fields.get(i), values != null && i < values.length ? values[i] : null);
        }
        rows.add(row);
    }

    /** Sets one value of the row at the index (rows up to it are created as needed). */
    public void set(String field, Object value, int rowIndex) {
        while (rows.size() <= rowIndex) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(rowIndex).put(field, value);
        if (!fields.contains(field)) {
            fields.add(field);
        }
    }

    public int getCount() {
        return rows.size();
    }

    /** Field -> value of the row at the index. */
    public Map<String, Object> getRow(int rowIndex) {
        return rows.get(rowIndex);
    }
}
