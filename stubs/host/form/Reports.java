/*
 * Stand-in for the host platform: report queries. The report form's query plugin (a class among
 * the form's plugins, or its "reportQuery" entry, that extends AbstractReportListDataPlugin) gets
 * a query parameter whose filter holds the JSON's keys and values (a base-data field of the report's
 * entity gets the referenced row, by id or number); the host sets it on the plugin, then calls query
 * and getColumns; the columns and rows are printed.
 */
package host.form;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.AppMeta;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;

public final class Reports {

    private Reports() {
    }

    public static void query(String formId, String json, PrintStream out) throws Throwable {
        List<String> names = new ArrayList<>();
        JSONObject form = AppMeta.form(formId);
        if (form != null && form.getString("reportQuery") != null) {
            names.add(form.getString("reportQuery"));
        }
        names.addAll(ViewFactory.names(formId, "plugins"));
        AbstractReportListDataPlugin plugin = null;
        for (String n : names) {
            Object p = Plugins.newInstance(n);
            if (p instanceof AbstractReportListDataPlugin) {
                plugin = (AbstractReportListDataPlugin) p;
                break;
            }
        }
        if (plugin == null) {
            throw new IllegalArgumentException(formId + ": no report query plugin in the metadata");
        }
        FilterInfo filter = new FilterInfo();
        JSONObject values = json == null || json.isEmpty() ? new JSONObject() : JSON.parseObject(json);
        String entity = AppMeta.entityOf(formId);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            filter.addFilterItem(e.getKey(), filterValue(entity, e.getKey(), e.getValue()));
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        plugin.setQueryParam(param);
        DataSet ds = plugin.query(param, null);
        int n = 0;
        out.println("report " + formId);
        List<AbstractReportColumn> columns = plugin.getColumns(new ArrayList<AbstractReportColumn>());
        if (columns != null && !columns.isEmpty()) {
            StringBuilder sb = new StringBuilder("  columns:");
            for (AbstractReportColumn c : columns) {
                if (!c.isHide()) {
                    sb.append(' ').append(c instanceof ReportColumn ? ((ReportColumn) c).getFieldKey() : c.getCaption());
                }
            }
            out.println(sb);
        }
        if (ds != null) {
            String[] fields = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                StringBuilder sb = new StringBuilder("  [" + n++ + "]");
                for (String f : fields) {
                    sb.append("  ").append(f).append('=').append(ViewFactory.text(row.get(f)));
                }
                out.println(sb);
            }
        }
        out.println("  (" + n + " rows)");
    }

    /** A base-data filter field (by the report entity's metadata) gets the referenced row, found by id or number. */
    private static Object filterValue(String entity, String key, Object value) {
        String type = entity == null ? null : FieldMeta.type(entity, key);
        if (value == null || value instanceof DynamicObject || type == null || !type.startsWith("basedata:")) {
            return value;
        }
        String ref = type.substring("basedata:".length());
        String s = value.toString().trim();
        DynamicObject obj = s.matches("\\d+") ? BusinessDataServiceHelper.loadSingle(Long.valueOf(s), ref) : null;
        if (obj == null) {
            DynamicObject[] found = BusinessDataServiceHelper.load(ref, "id,number,name", new QFilter[] {new QFilter("number", "=", s)});
            obj = found.length == 0 ? null : BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), ref);
        }
        if (obj == null) {
            throw new IllegalArgumentException(key + ": no " + ref + " with id or number " + s);
        }
        return obj;
    }
}
