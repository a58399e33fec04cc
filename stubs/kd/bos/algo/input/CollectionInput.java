/* Stand-in for the host platform: rows held in a collection, as an algorithm's input. */
package kd.bos.algo.input;

import java.util.Collection;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {

    private final RowMeta rowMeta;
    private final Collection<Object[]> rows;

    public CollectionInput(RowMeta rowMeta, Collection<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Collection<Object[]> getRows() {
        return rows;
    }
}
