/* Stand-in for the host platform: a long integer field. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp() {
        kind = "long";
    }
}
