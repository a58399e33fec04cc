/* Stand-in for the host platform: an entity's design (its fields). */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {

    private final List<Field> fields = new ArrayList<>();

    public List<Field> getFields() {
        return fields;
    }

    /** The field with this key, or null. */
    public Field getFieldByKey(String key) {
        for (Field f : fields) {
            if (f.getKey().equalsIgnoreCase(key)) {
                return f;
            }
        }
        return null;
    }
}
