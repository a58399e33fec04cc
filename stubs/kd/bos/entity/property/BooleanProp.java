/* Stand-in for the host platform: a check box field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
        setPropertyType(Boolean.class);
        kind = "boolean";
    }

    public boolean isImportable() {
        return true;
    }
}
