/* Stand-in for the host platform: an entry (rows of a bill). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty implements IFieldHandle {

    public EntryProp() {
        kind = "entry";
    }
}
