/* Stand-in for the host platform: transaction scopes over the data centre's database. */
package kd.bos.db.tx;

import host.data.Sql;

public class TX {

    public static TXHandle required() {
        return new TXHandle(Sql.begin(false));
    }

    public static TXHandle requiresNew() {
        return new TXHandle(Sql.begin(true));
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }
}
