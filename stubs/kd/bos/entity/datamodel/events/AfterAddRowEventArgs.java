/* Stand-in for the host platform: entry rows were added. */
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {

    private final String entryKey;
    private final int insertRow;
    private final int count;

    public AfterAddRowEventArgs(String entryKey, int insertRow, int count) {
        this.entryKey = entryKey;
        this.insertRow = insertRow;
        this.count = count;
    }

    /** The index of the (first) added row. */
    public int getInsertRow() {
        return insertRow;
    }
}
