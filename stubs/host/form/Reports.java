/*
 * Stand-in for the host platform: report queries. The report form's query plugin (a class among
 * the form's plugins, or its "reportQuery" entry, that extends AbstractReportListDataPlugin) gets
 * a query parameter whose filter holds the JSON's keys and values; the rows it returns are printed.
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
import kd.bos.entity.report.AbstractReportListDataPlugin;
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
        for (Map.Entry<String, Object> e : values.entrySet()) {
            filter.addFilterItem(e.getKey(), e.getValue());
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        DataSet ds = plugin.query(param, null);
        int n = 0;
        out.println("report " + formId);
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
}
