/* Stand-in for the host platform: the filters, order and extra select fields of a list. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;
    private String orderBy;
    private final List<String> selectFields = new ArrayList<>();

    public ListFilterParameter() {
    }

    /** The live list of filters. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The live list of extra fields the list selects. */
    public List<String> getSelectFields() {
        return selectFields;
    }
}
