/* Stand-in for the host platform: the base of report query plugins: the host sets the query param, then calls query and getColumns. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** Host side: set before query and getColumns. */
    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj);

    /** The report's columns after the plugin's changes (the given list by default). */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return columns;
    }
}
