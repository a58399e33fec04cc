/*
 * Upgrade step run after the SQL scripts. It checks whether one preset row of
 * T_RICC_SCHEMECONENTRY exists and, only in that case, runs a bundled script on the sys route that
 * deletes base-data rows from that entry. The result starts as successful, and a failed script
 * turns it into a failure carrying the request trace id. The log gathers a start message, the
 * outcome when there is one, and an end message.
 */
package kd.sys.ricc.mservice.impl;

import java.sql.ResultSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sys.ricc.common.util.SqlImportUtil;

/**
 * 集成同步方案配置升级：
 * 如果预置的方案分录行存在，则执行脚本删除分录中的基础数据行
 */
public class BaseDataHiddenServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder msg = new StringBuilder();
        msg.append(ResManager.loadKDString("ricc集成同步设置删除数据项分录开始升级。", "BaseDataHiddenServiceImpl_0", "sys-ricc-platform", new Object[0]));
        String sql = "SELECT FID FROM T_RICC_SCHEMECONENTRY WHERE FID = ?";
        //记录行是否存在
        boolean schemeConfigEntryIsExist = DB.query(DBRoute.of("sys"), sql, new Object[]{1384008697021203456L}, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet resultSet) throws Exception {
                return resultSet.next();
            }
        });
        if (schemeConfigEntryIsExist) {
            boolean success = SqlImportUtil.excuteSqlFileByFilePath("/kd/sys/ricc/scheme/kd_1.5.0_upgrade_schemeconfig_delete_basedta_preins.sql", DBRoute.of("sys"));
            // On failure the error text carries the current trace id for looking up the detailed
            // logs, and this branch adds no outcome line to the log.
            if (!success) {
                upgradeResult.setSuccess(false);
                String traceId = RequestContext.get().getTraceId();
                upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("升级同步方案配置数据,删除分录基础数据行失败，tracdid: %s,请查询monitor日志分析详情。",
                        "BaseDataHiddenServiceImpl_1", "sys-ricc-platform", new Object[0]), traceId));
            } else {
                msg.append(ResManager.loadKDString("数据升级成功", "BaseDataHiddenServiceImpl_2", "sys-ricc-platform", new Object[0]));
            }
        } else {
            msg.append(ResManager.loadKDString("同步方案分录数据为空，不需要升级处理。", "BaseDataHiddenServiceImpl_3", "sys-ricc-platform", new Object[0]));
        }
        msg.append(ResManager.loadKDString("ricc集成同步设置删除分录升级结束。", "BaseDataHiddenServiceImpl_4", "sys-ricc-platform", new Object[0]));
        upgradeResult.setLog(msg.toString());
        return upgradeResult;
    }
}
