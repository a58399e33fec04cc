/* Stand-in for the host platform: a report column showing one field. */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    private String fieldKey;
    private String fieldType;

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

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
