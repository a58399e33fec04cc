/* Stand-in for the host platform: entry rows were deleted. */
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {

    private final String entryKey;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(String entryKey, int[] rowIndexs) {
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs == null ? new int[0] : rowIndexs.clone();
    }
}
