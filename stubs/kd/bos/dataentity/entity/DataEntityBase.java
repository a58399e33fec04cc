/* Stand-in for the host platform: the base of data entities. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
