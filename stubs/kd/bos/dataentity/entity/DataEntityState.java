/* Stand-in for the host platform: the state of a data entity (whether it was loaded from the database). */
package kd.bos.dataentity.entity;

public class DataEntityState {

    private final DynamicObject owner;

    public DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public boolean getFromDatabase() {
        return owner.isFromDatabase();
    }
}
