/* Stand-in for the host platform: a field that the import can fill. */
package kd.bos.entity.property;

public interface IFieldHandle {

    /** Every field of the stand-in can be imported. */
    default boolean isImportable() {
        return true;
    }
}
