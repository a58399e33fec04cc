/* Stand-in for the host platform: a forward-only set of rows. */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    void close();
}
