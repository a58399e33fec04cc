/* Stand-in for the host platform: writing host rows out as files (JSON of a row, SQL scripts of table rows). */
package host.misc;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

public final class HostExport {

    private HostExport() {
    }

    public static JSONObject toJson(DynamicObject row) {
        String s = DynamicObjectSerializeUtil.serialize(new Object[] {row}, row.getDynamicObjectType());
        return JSON.parseArray(s).getJSONObject(0);
    }

    public static void write(File file, String text) {
        try {
            FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeJson(File file, Object json) {
        write(file, JSON.toJSONString(json, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    /** Rows of the table whose column equals the value, each a map from lower-case column to value. */
    public static List<Map<String, Object>> rows(String table, String column, Object value) {
        return DB.query(DBRoute.basedata, "SELECT * FROM " + table + " WHERE " + column + " = ?", new Object[] {value}, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= n; i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
    }

    /** The statements that recreate the rows: one DELETE by the key, then an INSERT per row. */
    public static List<String> script(String table, String keyColumn, Object key, List<Map<String, Object>> rows) {
        List<String> lines = new ArrayList<>();
        lines.add("DELETE FROM " + table + " WHERE " + keyColumn + " = " + literal(key) + ";");
        for (Map<String, Object> row : rows) {
            StringBuilder cols = new StringBuilder();
            StringBuilder vals = new StringBuilder();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (cols.length() > 0) {
                    cols.append(", ");
                    vals.append(", ");
                }
                cols.append(e.getKey());
                vals.append(literal(e.getValue()));
            }
            lines.add("INSERT INTO " + table + " (" + cols + ") VALUES (" + vals + ");");
        }
        return lines;
    }

    public static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "'1'" : "'0'";
        }
        if (v instanceof java.util.Date) {
            return "{ts '" + new java.sql.Timestamp(((java.util.Date) v).getTime()) + "'}";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
