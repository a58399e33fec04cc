/* Stand-in for the host platform: a form's design (its controls). */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {

    private String entityId;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The controls (a live list). */
    public List<ControlAp<?>> getItems() {
        return items;
    }

    public ControlAp<?> getItemByKey(String key) {
        for (ControlAp<?> item : items) {
            if (item.getKey() != null && item.getKey().equalsIgnoreCase(key)) {
                return item;
            }
        }
        return null;
    }
}
