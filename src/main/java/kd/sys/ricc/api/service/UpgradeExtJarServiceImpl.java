/*
 * Upgrade hook that removes every registered extension jar whose number equals JAR_NAME and then
 * clears the class cache for the current account. It returns a result that is successful unless
 * any step throws.
 */
package kd.sys.ricc.api.service;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.upgrade.ClassManager;
import kd.bos.upgrade.ExtJarApi;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 清除热部署缓存和数据库数据,删除原版本热部署
 */
public class UpgradeExtJarServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(UpgradeExtJarServiceImpl.class);

    /**
     * Compared against the number field of each entry returned by ExtJarApi.list.
     */
    private static final String JAR_NAME = "bamp-ricc-dynamic-1.0.jar";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);

        upgradeResult.setLog(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据开始。", "UpgradeExtJarServiceImpl_0", "sys-ricc-platform"));
        logger.info("ricc热部署jar包清除缓存和数据库数据开始");
        try {
            List<Map<String, Object>> list = ExtJarApi.list();
            // Keeps the id of the last deleted jar for the log line below; it stays 0 when no
            // entry matches.
            long delId = 0;
            // The loop does not stop at the first match, so every entry with this number is
            // deleted.
            for (Map<String, Object> oneMap:list) {
                if(JAR_NAME.equals(oneMap.get("number"))){
                    delId = Long.parseLong(oneMap.get("id").toString());
                    ExtJarApi.delete(delId);
                }
            }
            logger.info(ResManager.loadKDString("ricc添加热部署jar包删除原先jar包，fid=", "UpgradeExtJarServiceImpl_3", "sys-ricc-platform")+delId+'。');
            logger.info("ricc添加热部署jar包清空缓存，账套id:" + RequestContext.get().getAccountId());
            // Runs whether or not a jar was deleted, and uses the account of the current request
            // context.
            ClassManager.reset(RequestContext.get().getAccountId());
        } catch (Exception e) {
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(StringUtils.addPeriodIfMissing(String.format(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据发生异常：%s", "UpgradeExtJarServiceImpl_1", "sys-ricc-platform"), CommonUtil.getExceptionDetailInfo(e))));
            logger.error("ricc热部署jar包清除缓存和数据库数据发生异常", e);
        }
        // Reached on both paths, so the end log line does not by itself mean success.
        logger.info("ricc添加热部署jar包结束");
        upgradeResult.setLog(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据结束。", "UpgradeExtJarServiceImpl_2", "sys-ricc-platform"));
        return upgradeResult;
    }
}
