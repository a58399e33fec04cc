/* Stand-in for the host platform: the grid of a tree entry; also keeps which rows are expanded. */
package kd.bos.form.control;

import java.util.LinkedHashSet;
import java.util.Set;

public class TreeEntryGrid extends EntryGrid {

    private boolean collapse = true;
    private final Set<Integer> expandedRows = new LinkedHashSet<>();

    public TreeEntryGrid() {
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public void expand(int row) {
        expandedRows.add(row);
    }

    public void expandOne(int... rows) {
        if (rows != null) {
            for (int row : rows) {
                expandedRows.add(row);
            }
        }
    }
}
