/* Stand-in for the host platform: the creation time field. */
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
