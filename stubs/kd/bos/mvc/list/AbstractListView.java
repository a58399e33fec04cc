/* Stand-in for the host platform: base of list views (rows of an entity, selection, refresh). */
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public abstract class AbstractListView extends FormView {

    private boolean needRefreshTree = true;

    protected AbstractListView(FormShowParameter showParameter) {
        super(showParameter, null);
    }

    public void setNeedRefreshTree(boolean needRefreshTree) {
        this.needRefreshTree = needRefreshTree;
    }

    /** Queries the rows again and shows them. */
    public abstract void refresh();
}
