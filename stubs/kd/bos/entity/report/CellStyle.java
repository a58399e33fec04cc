/* Stand-in for the host platform: the style of one grid cell (field, row, colours). */
package kd.bos.entity.report;

public class CellStyle {

    private String fieldKey;
    private int row;
    private String foreColor;
    private String backColor;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    public String toString() {
        return fieldKey + "#" + row + (foreColor == null ? "" : " fore=" + foreColor) + (backColor == null ? "" : " back=" + backColor);
    }
}
