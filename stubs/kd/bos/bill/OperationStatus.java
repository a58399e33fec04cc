/* Stand-in for the host platform: how a bill form is open (new data, editing, viewing). */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
