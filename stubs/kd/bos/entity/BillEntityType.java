/* Stand-in for the host platform: the type of a bill entity (with bill number and status). */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }
}
