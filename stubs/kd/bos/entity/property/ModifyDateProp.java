/* Stand-in for the host platform: the modification time field. */
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
}
