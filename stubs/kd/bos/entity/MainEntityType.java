/* Stand-in for the host platform: the type of a main entity (a bill, base data or parameter form). */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBillNo() {
        return "billno";
    }

    /** A property of the entity or of any of its entries, by name. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : type.getProperties()) {
            if (q instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) q).getDynamicCollectionItemPropertyType() != null
                    && !"mulbasedata".equals(((DynamicCollectionProperty) q).getKind())) {
                IDataEntityProperty r = find(((DynamicCollectionProperty) q).getDynamicCollectionItemPropertyType(), name);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Every field of the entity and its entries (not the entries themselves), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (item != null) {
                    collect(item, all);
                }
            } else if (!"id".equalsIgnoreCase(p.getName())) {
                all.put(p.getName(), p);
            }
        }
    }
}
