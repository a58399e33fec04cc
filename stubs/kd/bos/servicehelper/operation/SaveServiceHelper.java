/* Stand-in for the host platform: saves data entities (headers, entries, sub-entries), keeping given ids. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import host.data.Orm;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return Orm.save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object o : dataEntities) {
            objs.add((DynamicObject) o);
        }
        return Orm.save(objs.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
    }

    /** Runs the entity's save operation (its op plugins, then the persist). */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, dataEntities,
                option == null ? OperateOption.create() : option);
    }
}
