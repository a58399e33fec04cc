/* Stand-in for the host platform: a multi-reference field: rows each holding fbasedataid. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle {

    public MulBasedataProp() {
        kind = "mulbasedata";
    }

    /** The referenced entity's number field. */
    public String getNumberProp() {
        return "number";
    }
}
