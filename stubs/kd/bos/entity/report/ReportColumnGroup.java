/* Stand-in for the host platform: a group of report columns. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {

    private List<AbstractReportColumn> children = new ArrayList<>();

    /** The live list of the group's columns. */
    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
