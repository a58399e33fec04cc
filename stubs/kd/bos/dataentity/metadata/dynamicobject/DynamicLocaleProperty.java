/* Stand-in for the host platform: a multi-language text property. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.ILocaleString;

public class DynamicLocaleProperty extends DynamicSimpleProperty {

    public DynamicLocaleProperty() {
        setPropertyType(ILocaleString.class);
        kind = "multilang";
    }

    public DynamicLocaleProperty(String name) {
        this();
        this.name = name;
    }
}
