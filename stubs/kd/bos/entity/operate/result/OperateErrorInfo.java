/* Stand-in for the host platform: an error of an operation on one data entity. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

    private String errorCode;
    private Object pkValue;
    private String title;
    private String message;
    private ErrorLevel level = ErrorLevel.Error;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return message;
    }
}
