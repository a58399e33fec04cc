/* Stand-in for the host platform: the creator  field. */
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
}
