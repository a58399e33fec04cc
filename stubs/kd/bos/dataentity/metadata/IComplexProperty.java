/* Stand-in for the host platform: a property referring to another entity's row. */
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
}
