/* Stand-in for the host platform: a multi-language text property. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicSimpleProperty {

    public DynamicLocaleProperty() {
        kind = "multilang";
    }
}
