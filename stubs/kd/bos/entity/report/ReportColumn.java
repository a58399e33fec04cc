/* Stand-in for the host platform: a report column showing one field. */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    private String fieldKey;

    public String getFieldKey() {
        return fieldKey;
    }
}
