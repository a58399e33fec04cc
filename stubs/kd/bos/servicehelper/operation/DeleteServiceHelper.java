/* Stand-in for the host platform: deletes data entities (with their entries). */
package kd.bos.servicehelper.operation;

import host.data.Orm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, filters);
    }

    /** Deletes at most batchSize of the matching rows; gives how many were deleted. */
    public static int delete(String entityName, QFilter[] filters, int batchSize) {
        return Orm.delete(entityName, filters, batchSize);
    }
}
