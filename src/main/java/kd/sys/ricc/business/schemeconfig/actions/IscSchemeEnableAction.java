/*
 * Enables every integration launch scheme whose number matches RICC% and that is still disabled.
 * isOver and doAction each run getDisableScheme again, so doAction acts on the records that are
 * disabled when it runs rather than on a list kept from isOver. Both paths end at progress 5, and
 * the text built in getMsg reports the outcome.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 集成方案启用
 */
public class IscSchemeEnableAction extends AbstractIscInitAction {

    public IscSchemeEnableAction() {
        super.setId(1553603468705404929L);
        super.setName(ResManager.loadKDString("启用集成启动方案",
                "IscSchemeEnableAction_0", "sys-ricc-platform"));
    }

    /**
     * 所有集成启动方案是否都已启用
     *
     * @return true:已启用  false:未启用
     */
    @Override
    public boolean isOver() {
        List<Object> launchers = getDisableScheme();

        // An empty result means nothing is left to enable, so no operation is run and the step
        // counts as finished.
        boolean isOver = launchers.isEmpty();
        if (isOver) {
            getMsg().append(ResManager.loadKDString("启动方案已全部启用",
                    "IscSchemeEnableAction_1", "sys-ricc-platform"));
            super.setProgress(5);
        }

        return isOver;
    }

    /**
     * 集成启动方案启用
     */
    @Override
    public void doAction() {
        List<Object> launchers = getDisableScheme();
        OperateOption option = OperateOption.create();
        // 设置忽略权限校验，跳过前端页面的校验
        option.setVariableValue("ishasright", String.valueOf(true));
        // 设置非严格校验
        option.setVariableValue("isStrict", String.valueOf(false));
        // Runs the platform's enable operation on the trigger entity in one batch for all
        // collected keys, with the two options above relaxing the rights check and strict
        // validation.
        OperationResult enableResult = OperationServiceHelper.executeOperate("enable", "isc_data_copy_trigger", launchers.toArray(new Object[0]), option);
        // A failure is only reported in the message, with the result's main message and, when
        // there is one, the full error or validation list.
        if (!enableResult.isSuccess()) {
            // 集成方案启用未成功，请手工启用
            String enableMsg = String.format(ResManager.loadKDString("集成方案启用未成功，请手工启用: %1$s,%2$s",
                    "IscSchemeEnableAction_2", "sys-ricc-platform"), enableResult.getMessage(), enableResult.getAllErrorOrValidateInfo().isEmpty() ? "" : enableResult.getAllErrorOrValidateInfo().toString());
            getMsg().append(StringUtils.addPeriodIfMissing(enableMsg));
        } else {
            // 启动方案已全部启用
            getMsg().append(ResManager.loadKDString("启动方案已全部启用", "IscSchemeEnableAction_1", "sys-ricc-platform"));
        }

        // Status 3 and progress 5 are set after either branch, so a failed enable ends with the
        // same status as a successful one.
        super.setStatus(3);
        super.setProgress(5);
    }

    /**
     * Collects the primary keys of isc_data_copy_trigger records that are disabled and whose
     * number starts with RICC. Both conditions are joined by AND.
     */
    private List<Object> getDisableScheme() {
        QFilter qFilter = new QFilter("enable",
                "=",
                Boolean.FALSE)
                .and(new QFilter("number", "like", "RICC%"));

        return QueryServiceHelper.queryPrimaryKeys("isc_data_copy_trigger", qFilter.toArray(), null, -1);
    }
}
