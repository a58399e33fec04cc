/* Stand-in for the host platform: a list column (one field of the entity shown in the list). */
package host.form;

import kd.bos.list.IListColumn;

public class HostListColumn implements IListColumn {

    private final String listFieldKey;

    public HostListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

}
