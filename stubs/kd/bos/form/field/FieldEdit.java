/* Stand-in for the host platform: the editor of a field: its key, visibility and tips. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private String fieldKey;
    private boolean visible = true;
    private final List<Tips> tips = new ArrayList<>();

    public FieldEdit() {
    }

    /** The field's key; the control's key unless set otherwise. */
    public String getFieldKey() {
        return fieldKey == null ? key : fieldKey;
    }

    /** Shows or hides the field (the first argument names the client part; "" is the whole field). */
    public void setVisible(String part, boolean visible) {
        this.visible = visible;
        if (view != null) {
            view.setVisible(visible, getFieldKey());
        }
    }

    public void addTips(Tips tip) {
        tips.add(tip);
    }
}
