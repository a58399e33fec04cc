/* Stand-in for the host platform: a field of an entity's design (key, its database column). */
package kd.bos.metadata.entity.commonfield;

public class Field {

    private String key;
    private String fieldName;
    private String type;

    public Field(String key, String fieldName, String type) {
        this.key = key;
        this.fieldName = fieldName;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    /** The database column of the field. */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getType() {
        return type;
    }
}
