/* Stand-in for the host platform: a check an operation runs on its data entities before it persists. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String entityKey;
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        ValidationErrorInfo info = new ValidationErrorInfo("", dataEntity.getBillPkId(),
                dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "", operateKey, message, level);
        info.setEntityKey(entityKey);
        errors.add(info);
    }

    public List<ValidationErrorInfo> getValidateErrors() {
        return errors;
    }
}
