/* Stand-in for the host platform: what an operation reports back (success ids, errors, custom data). */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {

    private boolean success = true;
    private String message;
    private int billCount;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private final List<ValidationErrorInfo> validateInfos = new ArrayList<>();
    private Map<String, String> customData = new HashMap<>();

    public boolean isSuccess() {
        if (!success) {
            return false;
        }
        for (IOperateInfo info : getAllErrorOrValidateInfo()) {
            ErrorLevel level = ((OperateErrorInfo) info).getLevel();
            if (level != ErrorLevel.Warning) {
                return false;
            }
        }
        return true;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Adds an operation error; a validation error goes to the validation results. */
    public void addErrorInfo(OperateErrorInfo info) {
        if (info instanceof ValidationErrorInfo) {
            validateInfos.add((ValidationErrorInfo) info);
        } else {
            errorInfos.add(info);
        }
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public List<ValidationErrorInfo> getValidateResult() {
        return validateInfos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errorInfos);
        all.addAll(validateInfos);
        return all;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, String> customData) {
        this.customData = customData;
    }

    @Override
    public String toString() {
        return (isSuccess() ? "success" : "failed") + (message == null ? "" : ": " + message)
                + (getAllErrorOrValidateInfo().isEmpty() ? "" : " " + getAllErrorOrValidateInfo());
    }
}
