/* Stand-in for the host platform: a list's columns are about to be created; plugins may remove some. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns == null ? new ArrayList<>() : listColumns;
    }

    /** The live list of columns. */
    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
