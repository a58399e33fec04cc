/* Stand-in for the host platform: a decimal field. */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends FieldProp {

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
        kind = "decimal";
    }

    public boolean isImportable() {
        return true;
    }
}
