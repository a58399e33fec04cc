/* Stand-in for the host platform: a long integer field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends FieldProp {

    public LongProp() {
        setPropertyType(Long.class);
        kind = "long";
    }

    public boolean isImportable() {
        return true;
    }
}
