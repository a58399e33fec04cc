/* Stand-in for the host platform: a reference (base data) field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {

    public BasedataProp() {
        kind = "basedata";
    }

    /** The referenced entity's number field. */
    public String getNumberProp() {
        return "number";
    }
}
