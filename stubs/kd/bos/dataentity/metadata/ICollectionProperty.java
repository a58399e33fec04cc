/* Stand-in for the host platform: a property holding a collection of rows (an entry). */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
}
