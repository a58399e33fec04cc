/*
 * Releases every integration service flow whose number matches RICC% and whose enable flag is
 * false. isOver and doAction each run getDisableServiceFlow, so the release acts on whatever is
 * not enabled at the moment it runs. A failed release sets status 4 and returns without changing
 * progress; success sets status 3 and progress 5.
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

/**
 * 集成方案发布
 */
public class IscSchemeReleaseAction extends AbstractIscInitAction {
    public IscSchemeReleaseAction() {
        super.setId(1553603468705404930L);
        super.setName(ResManager.loadKDString("发布集成服务流程",
                "IscSchemeReleaseAction_0", "sys-ricc-platform"));
    }

    /**
     * 所有集成启动服务流程是否都已发布
     *
     * @return true:已发布  false:未发布
     */
    @Override
    public boolean isOver() {
        List<Object> flows = getDisableServiceFlow();

        // When no such RICC flows remain, the step is finished, and only the message and progress
        // are set.
        boolean isOver = flows.isEmpty();
        if (isOver) {
            // 服务流程已全部发布
            getMsg().append(ResManager.loadKDString("服务流程已全部发布",
                    "IscSchemeReleaseAction_1", "sys-ricc-platform"));
            super.setProgress(5);
        }

        return isOver;
    }

    /**
     * 集成服务流程发布
     */
    @Override
    public void doAction() {
        List<Object> flows = getDisableServiceFlow();
        OperateOption option = OperateOption.create();
        // 设置忽略权限校验，跳过前端页面的校验
        option.setVariableValue("ishasright", String.valueOf(true));
        // 设置非严格校验
        option.setVariableValue("isStrict", String.valueOf(false));
        // One release operation covers all collected keys. The options skip the rights check and
        // turn off strict validation.
        OperationResult iscServiceFlow = OperationServiceHelper.executeOperate("release", "isc_service_flow", flows.toArray(new Object[0]), option);
        // The failure message combines the result's main text with the full error or validation
        // list, or with an empty string when that list is empty.
        if (!iscServiceFlow.isSuccess()) {
            super.setStatus(4);
            // 发布集成服务流程发生异常:%1$s，%2$s。
            getMsg().append(String.format(ResManager.loadKDString("发布集成服务流程发生异常:%1$s，%2$s。",
                    "IscSchemeReleaseAction_2", "sys-ricc-platform"), iscServiceFlow.getMessage(), iscServiceFlow.getAllErrorOrValidateInfo().isEmpty() ? "" : iscServiceFlow.getAllErrorOrValidateInfo().toString()));
            return;
        }

        // 服务流程已全部发布
        getMsg().append(ResManager.loadKDString("服务流程已全部发布", "IscSchemeReleaseAction_1", "sys-ricc-platform"));

        super.setStatus(3);
        super.setProgress(5);
    }

    /**
     * Collects the primary keys of isc_service_flow records that have enable set to false and a
     * number starting with RICC. Both conditions are joined by AND.
     */
    private List<Object> getDisableServiceFlow() {
        QFilter qFilter = new QFilter("enable",
                "=",
                Boolean.FALSE)
                .and(new QFilter("number", "like", "RICC%"));

        return QueryServiceHelper.queryPrimaryKeys("isc_service_flow", qFilter.toArray(), null, -1);
    }
}
