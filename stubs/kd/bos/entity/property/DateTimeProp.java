/* Stand-in for the host platform: a date/time field. */
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
        setPropertyType(Date.class);
        kind = "datetime";
    }

    public boolean isImportable() {
        return true;
    }
}
