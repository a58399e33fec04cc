/* Stand-in for the host platform: base of an operation plugin; the host calls its hooks in order around the persist. */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    protected OperationResult operationResult;
    private OperateOption option;
    private String operateKey;
    private String entityKey;

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }
}
