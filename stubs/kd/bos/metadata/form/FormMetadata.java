/* Stand-in for the host platform: a form's design (its controls). */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    /** The controls (a live list). */
    public List<ControlAp<?>> getItems() {
        return items;
    }
}
