/*
 * Stand-in for the host platform: bill types (entity bos_billtype, table t_bos_billtype, whose
 * billformid names a bos_formmeta form of an app).
 */
package kd.bos.servicehelper.billtype;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.misc.HostExport;
import host.misc.Rows;
import kd.bos.dataentity.entity.DynamicObject;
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
            Object key = id;
            try {
                key = Long.valueOf(id);
            } catch (NumberFormatException e) {
                // a text id
            }
            List<Map<String, Object>> rows = HostExport.rows("t_bos_billtype", "fid", key);
            if (rows.isEmpty()) {
                continue;
            }
            List<String> lines = HostExport.script("t_bos_billtype", "fid", rows.get(0).get("fid"), rows);
            Object number = rows.get(0).get("fnumber");
            files.add(new BillTypeFile("billtype_" + (number == null ? id : number), lines));
        }
        return files;
    }
}
