// Stand-in for the platform: runs an operation of an entity on records (given or by pk).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
import standin.Store;

/**
 * Runs each record through the operation type declared in the in-memory Operations table instead
 * of the platform's operation pipeline; a missing record or undeclared operation only marks the
 * result failed.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, Object[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        String type = Operations.type(entity, operationKey);
        for (Object item : records) {
            DynamicObject record = item instanceof DynamicObject ? (DynamicObject) item : Store.load(entity, item);
            if (record == null) {
                result.setSuccess(false);
                result.getAllErrorOrValidateInfo().add(new OperateInfo("数据不存在：" + item));
            } else if (!Operations.run(type, entity, record, result)) {
                result.setSuccess(false);
                result.setMessage("operation " + operationKey + " of " + entity + " is not declared");
            }
        }
        return result;
    }
}
