/*
 * Before a data compare plan is saved, one validator checks every plan in the operation and
 * rejects it when DataCompareHelper.existCompareTask returns false for its primary key. The error
 * message names the plan by its bill number.
 */
package kd.sys.ricc.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.sys.ricc.common.helper.DataCompareHelper;

/**
 * 数据对比方案保存插件
 */
public class DataComparePlanSavaOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    Object billPkId = dataEntity.getBillPkId();
                    String number = dataEntity.getBillNo();
                    String tip;

                    // Uses the same check and message text as the execute operation, under this
                    // plugin's own resource key.
                    if (!DataCompareHelper.existCompareTask(billPkId)) {
                        // 编码为“%s”数据对比方案正在执行数据对比，请等待，或新增数据对比方案再执行对比。
                        tip = ResManager.loadKDString("编码为“%s”数据对比方案正在执行数据对比，请等待，或新增数据对比方案再执行对比。", "DataComparePlanSavaOp_0", "sys-ricc-platform", new Object[] {number});
                        addErrorMessage(dataEntity, tip);
                    }
                }
            }
        });
    }
}
