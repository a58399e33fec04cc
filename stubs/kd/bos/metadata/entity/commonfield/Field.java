/* Stand-in for the host platform: a field of an entity's design (key, its database column). */
package kd.bos.metadata.entity.commonfield;

public class Field {

    private String key;
    private String fieldName;

    public Field(String key, String fieldName) {
        this.key = key;
        this.fieldName = fieldName;
    }

    public String getKey() {
        return key;
    }

    /** The database column of the field. */
    public String getFieldName() {
        return fieldName;
    }
}
