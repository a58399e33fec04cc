/* Stand-in for the host platform: where operation plugins add their validators. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final ExtendedDataEntity[] dataEntities;
    private final List<AbstractValidator> validators = new ArrayList<>();

    public AddValidatorsEventArgs(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
