/* Stand-in for the host platform: a flexible (dimension) field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class FlexProp extends DynamicComplexProperty implements IFieldHandle {

    public FlexProp() {
        kind = "flex";
    }
}
