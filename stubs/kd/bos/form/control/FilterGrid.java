/* Stand-in for the host platform: a filter editor: the columns it offers, its entity and the condition entered. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    /** What the user entered in the grid. */
    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
        }
    }

    private final FilterGridState filterGridState = new FilterGridState();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;

    public FilterGrid() {
    }

    /** Shows the given condition in the grid (it becomes the grid's state). */
    public void SetValue(FilterCondition condition) {
        filterGridState.setFilterCondition(condition);
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns == null ? new ArrayList<>() : filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
