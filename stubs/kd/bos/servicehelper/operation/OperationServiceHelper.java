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
        DynamicObject[] dataEntities = OperationRunner.load(entityNumber, pkIds);
        if (dataEntities.length == 0 && pkIds.length > 0) {
            // none of the records exists: the operation fails with nothing to tell
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            return result;
        }
        return OperationRunner.run(operationKey, entityNumber, dataEntities, option);
    }
}
