/* Stand-in for the host platform: a tree list builds the filter of the focused node; plugins add filters and may cancel the default one. */
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object nodeId;
    private final List<QFilter> qFilters = new ArrayList<>();
    private boolean cancel;

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public void addQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
