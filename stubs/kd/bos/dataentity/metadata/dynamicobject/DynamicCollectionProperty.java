/* Stand-in for the host platform: a property holding rows (an entry, sub-entry or multi-reference). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    protected DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        kind = "entry";
    }

    public IDataEntityType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
