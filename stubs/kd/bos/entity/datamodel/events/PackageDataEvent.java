/* Stand-in for the host platform: one grid cell is packed for display: its column control, row data and formatted value. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DynamicObject rowData;
    private final int rowIndex;
    private Object formatValue;
    private final List<String> noLinkKey = new ArrayList<>();

    /** @param source the column's control (e.g. a TextEdit or an OperationColumn) */
    public PackageDataEvent(Object source, DynamicObject rowData, int rowIndex, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.rowIndex = rowIndex;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    /** The shown value; for an operation column the live List of OperationColItem. */
    public Object getFormatValue() {
        return formatValue;
    }

    /** The live list of field keys whose cell shows no hyperlink. */
    public List<String> getNoLinkKey() {
        return noLinkKey;
    }
}
