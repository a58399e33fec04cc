/* Stand-in for the host platform: what FilterBuilder built: the QFilter and its expression text. */
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterObject {

    private final QFilter qFilter;
    private final String filter;

    public FilterObject(QFilter qFilter, String filter) {
        this.qFilter = qFilter;
        this.filter = filter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** The expression text, e.g. "name = 'a' and (number like '%b%')". */
    public String getFilter() {
        return filter;
    }
}
