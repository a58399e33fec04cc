/* Stand-in for the host platform: a validator's message about one data entity. */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

    private String entityKey;
    private int dataEntityIndex;
    private int rowIndex;
    private int subRowIndex;
    private String displayToFieldKey;

    public ValidationErrorInfo(String displayToFieldKey, Object pkValue, int dataEntityIndex, int rowIndex,
            String errorCode, String title, String message, ErrorLevel level) {
        super(errorCode, level, pkValue);
        this.displayToFieldKey = displayToFieldKey;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        setTitle(title);
        setMessage(message);
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void setSubRowIndex(int subRowIndex) {
        this.subRowIndex = subRowIndex;
    }
}
