/* Stand-in for the host platform: a list is about to query its rows: its filters and order can be changed. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<QFilter> qFilters;
    private String orderBy;

    public SetFilterEvent(Object source, List<QFilter> qFilters, String orderBy) {
        super(source);
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
        this.orderBy = orderBy;
    }

    /** A list's filter event over the given (live) filter list. */
    public SetFilterEvent(List<QFilter> qFilters) {
        this(qFilters == null ? new ArrayList<QFilter>() : qFilters, qFilters, null);
    }

    /** The live list of the list's filters. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
