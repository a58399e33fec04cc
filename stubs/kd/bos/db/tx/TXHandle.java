/* Stand-in for the host platform: an open transaction; closing it commits, or rolls back when marked. */
package kd.bos.db.tx;

import host.data.Sql;

public class TXHandle implements AutoCloseable {

    private final Sql.Tx tx;

    TXHandle(Sql.Tx tx) {
        this.tx = tx;
    }

    public void markRollback() {
        Sql.markRollback(tx);
    }

    @Override
    public void close() {
        Sql.end(tx);
    }
}
