/* Stand-in for the host platform: an integer field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class IntegerProp extends FieldProp {

    public IntegerProp() {
        setPropertyType(Integer.class);
        kind = "int";
    }

    public boolean isImportable() {
        return true;
    }
}
