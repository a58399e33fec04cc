/* Stand-in for the host platform: a report column showing one field. */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    private String fieldKey;

    public ReportColumn() {
    }

    public ReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
