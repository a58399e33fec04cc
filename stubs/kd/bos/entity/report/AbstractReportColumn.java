/* Stand-in for the host platform: a column (or column group) of a report. */
package kd.bos.entity.report;

public abstract class AbstractReportColumn {

    private String caption;
    private boolean hide;

    public String getCaption() {
        return caption;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
