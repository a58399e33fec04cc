/* Stand-in for the host platform: the ORM entry point (counts, new objects, queries). */
package kd.bos.orm;

import host.data.Orm;
import host.data.Types;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Orm.load(entityName, filters, null, -1).size();
    }

    /** A new object of an entity ("x") or of an entry's row ("x.e"). */
    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Types.of(entityName));
    }
}
