/* Stand-in for the host platform: the editor of a base-data field: its F7 listeners and list filter. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private QFilter qFilter;

    public BasedataEdit() {
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** Opens the field's F7 list as if the user clicked the field's button. */
    public void click() {
        ((kd.bos.mvc.form.FormView) getView()).fireF7(getKey());
    }
}
