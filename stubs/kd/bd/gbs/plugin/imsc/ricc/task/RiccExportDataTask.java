/* Stand-in for the host platform: another app's Excel export task (named by string by the app), exporting an entity's rows to xlsx. */
package kd.bd.gbs.plugin.imsc.ricc.task;

import java.util.HashMap;
import java.util.Map;

import host.impt.HostExcel;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Params: BillFormId, ListName, pageId, templateId, sortfield, sortway, isExportAll, filters
 * (serialized QFilter or null). Writes the rows to an xlsx in the file service, records a
 * bos_exportlog row (downloadurl, total, logs) and leaves its id as the task's custom data "logid".
 */
public class RiccExportDataTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(10, "exporting", null);
        Object logId = HostExcel.export(params);
        Map<String, Object> data = new HashMap<>(2);
        data.put("logid", logId);
        feedbackProgress(100, "exported", data);
    }
}
