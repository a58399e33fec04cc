/* Stand-in for the host platform: runs an entity operation (its op plugins from the app's metadata, then the persist). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import host.form.OperationRunner;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        return executeOperate(operationKey, entityNumber, dataEntities, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return OperationRunner.run(operationKey, entityNumber, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
            OperateOption option) {
        return OperationRunner.run(operationKey, entityNumber, OperationRunner.load(entityNumber, pkIds), option);
    }
}
