/* Stand-in for the host platform: a multi-language text field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;

public class MuliLangTextProp extends DynamicLocaleProperty implements IFieldHandle {

    public MuliLangTextProp() {
        kind = "multilang";
    }
}
