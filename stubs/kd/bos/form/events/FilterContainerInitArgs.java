/* Stand-in for the host platform: a list's filter panel is being built; its columns can get default values. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<FilterColumn> filterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> filterColumns) {
        super(source);
        this.filterColumns = filterColumns == null ? new ArrayList<>() : filterColumns;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The column of the given field; one is added when the panel has none yet. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : filterColumns) {
            if (fieldName.equals(column.getFieldName())) {
                return column;
            }
        }
        FilterColumn column = new FilterColumn(fieldName);
        filterColumns.add(column);
        return column;
    }
}
