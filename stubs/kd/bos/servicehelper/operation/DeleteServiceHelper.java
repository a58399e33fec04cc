/* Stand-in for the host platform: deletes data entities (with their entries). */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import host.data.Orm;
import host.data.Types;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, filters);
    }

    /** Deletes at most batchSize of the matching rows; gives how many were deleted. */
    public static int delete(String entityName, QFilter[] filters, int batchSize) {
        return Orm.delete(entityName, filters, batchSize);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        if (pks != null && pks.length > 0) {
            Orm.delete(Types.main(type.getName()).getName(), new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))});
        }
    }
}
