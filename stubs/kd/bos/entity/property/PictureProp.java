/* Stand-in for the host platform: a picture field (its URL). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class PictureProp extends DynamicSimpleProperty implements IFieldHandle {

    public PictureProp() {
        kind = "picture";
    }
}
