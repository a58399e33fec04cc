/* Stand-in for the host platform: the type of a base data entity (with number and name). */
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }

    @Override
    public String getBillNo() {
        return getNumberProperty();
    }
}
