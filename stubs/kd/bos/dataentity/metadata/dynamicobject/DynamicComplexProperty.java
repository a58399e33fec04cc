/* Stand-in for the host platform: a property referring to a row of another entity. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    public DynamicComplexProperty() {
        kind = "basedata";
    }
}
