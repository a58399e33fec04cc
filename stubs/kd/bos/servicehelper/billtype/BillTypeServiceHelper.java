/*
 * Stand-in for the host platform: bill types (entity bos_billtype, table t_bos_billtype, whose
 * billformid names a bos_formmeta form of an app).
 */
package kd.bos.servicehelper.billtype;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.misc.Rows;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;

public final class BillTypeServiceHelper {

    private static final String BILLTYPE = "bos_billtype";

    private BillTypeServiceHelper() {
    }

    /** The bill types of forms of the apps: maps with id, number, name, billformid. */
    public static List<Map<String, Object>> getBillTypesByAppId(List<String> appIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (appIds == null || appIds.isEmpty()) {
            return result;
        }
        List<String> formIds = new ArrayList<>();
        for (DynamicObject form : QueryServiceHelper.query("bos_formmeta", "id",
                new QFilter[] {new QFilter("bizappid", "in", appIds)})) {
            formIds.add(Rows.id(form.get("id")));
        }
        if (formIds.isEmpty()) {
            return result;
        }
        for (DynamicObject bt : QueryServiceHelper.query(BILLTYPE, "id,number,name,billformid",
                new QFilter[] {new QFilter("billformid", "in", formIds)}, "number")) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", bt.get("id"));
            map.put("number", Rows.text(bt, "number"));
            map.put("name", Rows.text(bt, "name"));
            map.put("billformid", Rows.id(bt.get("billformid")));
            result.add(map);
        }
        return result;
    }

    /** One script per bill type: the statements that recreate its rows in t_bos_billtype (and its language rows). */
    public static List<BillTypeFile> exportBillTypeByIds(List<String> ids) {
        List<BillTypeFile> files = new ArrayList<>();
        if (ids == null) {
            return files;
        }
        for (String id : ids) {
            List<Map<String, Object>> rows = rows("t_bos_billtype", id);
            if (rows.isEmpty()) {
                continue;
            }
            List<String> lines = new ArrayList<>();
            lines.add("DELETE FROM t_bos_billtype WHERE fid = " + literal(rows.get(0).get("fid")) + ";");
            for (Map<String, Object> row : rows) {
                lines.add(insert("t_bos_billtype", row));
            }
            Object number = rows.get(0).get("fnumber");
            files.add(new BillTypeFile("billtype_" + (number == null ? id : number), lines));
        }
        return files;
    }

    private static List<Map<String, Object>> rows(String table, String id) {
        Object key = id;
        try {
            key = Long.valueOf(id);
        } catch (NumberFormatException e) {
            // a text id
        }
        return DB.query(DBRoute.basedata, "SELECT * FROM " + table + " WHERE fid = ?", new Object[] {key}, rs -> {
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

    private static String insert(String table, Map<String, Object> row) {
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
        return "INSERT INTO " + table + " (" + cols + ") VALUES (" + vals + ");";
    }

    private static String literal(Object v) {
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
