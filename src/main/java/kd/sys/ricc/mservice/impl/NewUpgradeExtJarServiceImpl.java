/*
 * Upgrade step run after the SQL scripts that removes the named hot-deploy jar from the registered
 * extension jars and then resets the class cache of the current account. Any exception during
 * listing, deleting or resetting is logged and turns the result into a failure carrying the
 * exception detail. Either way, the result's log ends with the closing message.
 */
package kd.sys.ricc.mservice.impl;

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

public class NewUpgradeExtJarServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(NewUpgradeExtJarServiceImpl.class);
    // 热部署包名
    private static final String JAR_NAME = "bamp-ricc-dynamic-1.0.jar";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        upgradeResult.setLog(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据开始。", "NewUpgradeExtJarServiceImpl_0", "sys-ricc-platform", new Object[0]));
        logger.info("ricc热部署jar包清除缓存和数据库数据开始");
        try {
            List<Map<String, Object>> list = ExtJarApi.list();
            StringBuilder message = new StringBuilder();
            for (Map<String, Object> oneMap : list) {
                // Every entry whose number matches is deleted, so duplicates are all removed; an
                // id that is not a number makes parseLong throw and sends control to the catch
                // block.
                if (JAR_NAME.equals(oneMap.get("number"))) {
                    message.append(String.format(ResManager.loadKDString("ricc删除热部署jar包，fid=%s。", "NewUpgradeExtJarServiceImpl_1", "sys-ricc-platform", new Object[0]), oneMap.get("id")));
                    ExtJarApi.delete(Long.parseLong(oneMap.get("id").toString()));
                }
            }
            // The deletion messages go only to the server log; the result log is set only at the
            // start and at the end.
            logger.info(message.toString());
            logger.info("ricc添加热部署jar包清空缓存，账套id:" + RequestContext.get().getAccountId());
            // The reset runs whether or not any jar matched, including when the list is empty.
            ClassManager.reset(RequestContext.get().getAccountId());
        } catch (Exception e) {
            logger.error("ricc热部署jar包清除缓存和数据库数据发生异常", e);
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(StringUtils.addPeriodIfMissing(
                    String.format(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据发生异常：%s", "NewUpgradeExtJarServiceImpl_2", "sys-ricc-platform", new Object[0]),
                            CommonUtil.getExceptionDetailInfo(e))));
        }
        logger.info("ricc删除热部署jar包结束");
        upgradeResult.setLog(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据结束。", "NewUpgradeExtJarServiceImpl_3", "sys-ricc-platform", new Object[0]));
        return upgradeResult;
    }
}
