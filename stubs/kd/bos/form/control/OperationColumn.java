/* Stand-in for the host platform: an operation column of a grid (its cells are lists of OperationColItem). */
package kd.bos.form.control;

public class OperationColumn extends Control {

    public OperationColumn() {
    }
}
