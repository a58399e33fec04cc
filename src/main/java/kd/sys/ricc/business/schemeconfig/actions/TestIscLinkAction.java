/*
 * Tests the integration link with the integration cloud, and holds the helpers DeployIscLinkAction
 * reuses: the link id, the entity name, the call of a named method on the integration cloud's
 * IscDatabaseLinkService with that id, and the check of its result map. The step fails with status
 * 4 when the link row is missing or the call does not report success.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 测试集成云连接
 * Asks the integration cloud to connect with the target link that CreateIscLinkAction generated.
 */
public class TestIscLinkAction extends AbstractIscInitAction {

    /** 目标数据中心集成连接id */
    static final long ISC_LINK_PK = 1437037436273191936L;
    /**
     * Entity in which the link row is looked up by ISC_LINK_PK before any service call.
     */
    static final String ISC_DATABASE_LINK = "isc_database_link";

    public TestIscLinkAction() {
        setId(IscInitActionHelper.ACTION_TESTISCLINK_PK);
        setName(ResManager.loadKDString("测试集成连接", "TestIscLinkAction_0", "sys-ricc-platform"));
    }

    @Override
    protected void doAction() {
        if (!QueryServiceHelper.exists(ISC_DATABASE_LINK, ISC_LINK_PK)) {
            setStatus(4);
            getMsg().append(ResManager.loadKDString("集成连接不存在，请先生成集成连接。", "TestIscLinkAction_1", "sys-ricc-platform"));
            return;
        }
        Map<String, Object> result = invokeLinkService("testConnection");
        if (isSuccess(result)) {
            setStatus(3);
            getMsg().append(ResManager.loadKDString("集成连接测试成功。", "TestIscLinkAction_2", "sys-ricc-platform"));
            setProgress(5);
        } else {
            setStatus(4);
            getMsg().append(StringUtils.addPeriodIfMissing(String.format(ResManager.loadKDString("集成连接测试失败：%s",
                    "TestIscLinkAction_3", "sys-ricc-platform"), result == null ? "" : result.get("message"))));
        }
    }

    /**
     * 调用集成云连接服务，返回 {success, message}
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> invokeLinkService(String method) {
        // The method name, testConnection or deploy, is passed as is, with the link id as the only
        // argument. The cast is unchecked, so a service that returns something other than a map
        // fails here with a ClassCastException.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscDatabaseLinkService",
                method, new Object[]{ISC_LINK_PK});
    }

    static boolean isSuccess(Map<String, Object> result) {
        // Success is read through String.valueOf, so Boolean true and the string "true" in any
        // letter case both pass. A missing key gives "null" and so false, and so does a null map.
        return result != null && Boolean.parseBoolean(String.valueOf(result.get("success")));
    }
}
