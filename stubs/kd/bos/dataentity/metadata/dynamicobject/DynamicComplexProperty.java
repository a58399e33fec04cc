/* Stand-in for the host platform: a property referring to a row of another entity. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    public DynamicComplexProperty() {
        kind = "basedata";
    }

    public DynamicComplexProperty(String name, String refEntity) {
        super(name);
        kind = "basedata";
        this.refEntity = refEntity;
    }

    public IDataEntityType getComplexType() {
        return refEntity == null ? null : EntityMetadataCache.getDataEntityType(refEntity);
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return (DynamicObjectType) getComplexType();
    }

    public String getBaseEntityId() {
        return refEntity;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }
}
