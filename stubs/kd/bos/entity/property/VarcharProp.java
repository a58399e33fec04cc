/* Stand-in for the host platform: a text field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class VarcharProp extends FieldProp {

    public VarcharProp() {
        setPropertyType(String.class);
        kind = "text";
    }

    public boolean isImportable() {
        return true;
    }
}
