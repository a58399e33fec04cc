/*
 * Deploys the target integration link through the integration cloud. It first checks that the
 * isc_database_link row with TestIscLinkAction's link id exists, then calls the link service's
 * deploy method with that id. Success or failure is recorded as the step's status and message.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 部署集成云连接
 * Deploys the target link through the integration cloud, so that the source and target systems are
 * connected and the integration schemes can run.
 */
public class DeployIscLinkAction extends AbstractIscInitAction {

    public DeployIscLinkAction() {
        setId(IscInitActionHelper.ACTION_DEPLOYISCLINK_PK);
        setName(ResManager.loadKDString("部署集成连接", "DeployIscLinkAction_0", "sys-ricc-platform"));
    }

    @Override
    protected void doAction() {
        // Without the link row there is nothing to deploy, so the step fails with status 4 and the
        // service is never called.
        if (!QueryServiceHelper.exists(TestIscLinkAction.ISC_DATABASE_LINK, TestIscLinkAction.ISC_LINK_PK)) {
            setStatus(4);
            getMsg().append(ResManager.loadKDString("集成连接不存在，请先生成集成连接。", "DeployIscLinkAction_1", "sys-ricc-platform"));
            return;
        }
        Map<String, Object> result = TestIscLinkAction.invokeLinkService("deploy");
        if (TestIscLinkAction.isSuccess(result)) {
            setStatus(3);
            getMsg().append(ResManager.loadKDString("集成连接部署成功。", "DeployIscLinkAction_2", "sys-ricc-platform"));
            setProgress(5);
        } else {
            setStatus(4);
            // A null result from the service leaves the reason blank, so the text still reads as a
            // failure.
            getMsg().append(StringUtils.addPeriodIfMissing(String.format(ResManager.loadKDString("集成连接部署失败：%s",
                    "DeployIscLinkAction_3", "sys-ricc-platform"), result == null ? "" : result.get("message"))));
        }
    }
}
