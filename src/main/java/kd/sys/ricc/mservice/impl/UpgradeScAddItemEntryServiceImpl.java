/*
 * Runs a bundled SQL script on the sys route, but only when the preset entry row with a fixed id
 * already exists in T_RICC_SCHEMECONENTRY. A missing row is not an error: the result stays
 * successful and the log says no upgrade is needed. A script failure marks the result as failed
 * and puts the request trace id into the error text.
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
 * ricc集成同步设置增加分录升级
 */
public class UpgradeScAddItemEntryServiceImpl implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder msg = new StringBuilder(ResManager.loadKDString("ricc集成同步设置增加分录开始升级。", "UpgradeScAddItemEntryServiceImpl_0", "sys-ricc-platform", new Object[0]));

        //判断预置分录数据是否已存在
        String sql = "SELECT FID FROM T_RICC_SCHEMECONENTRY WHERE FID = ?";

        // The handler reports only whether at least one row came back; no column is read.
        boolean schemeConfigEntryIsExist = DB.query(DBRoute.of("sys"), sql, new Object[] {1384008697021203456L}, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                return rs.next();
            }
        });

        //如果存在数据则更新
        if (schemeConfigEntryIsExist) {
            // The boolean returned by the utility is the only failure signal checked here.
            boolean success = SqlImportUtil.excuteSqlFileByFilePath("/kd/sys/ricc/scheme/kd_1.5.0_upgrade_schemecon_addentry_preins.sql", DBRoute.of("sys"));
            if (!success) {
                upgradeResult.setSuccess(false);
                // The trace id fills the %s of the localized error message, so the failing request
                // can be found in the logs.
                String traceId = RequestContext.get().getTraceId();
                upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("升级同步方案配置数据，插入分录子任务数据失败（tracdid：%s），请查询monitor日志分析详情。", "UpgradeScAddItemEntryServiceImpl_1", "sys-ricc-platform", new Object[0]), traceId));
            } else {
                msg.append('\n').append(ResManager.loadKDString("数据升级成功", "UpgradeScAddItemEntryServiceImpl_2", "sys-ricc-platform", new Object[0]));
            }
        } else {
            msg.append('\n').append(ResManager.loadKDString("同步方案分录数据为空，不需要升级处理。", "UpgradeScAddItemEntryServiceImpl_3", "sys-ricc-platform", new Object[0]));
        }
        // This is appended on every path, failure included, so the log always ends with the
        // closing line.
        msg.append('\n').append(ResManager.loadKDString("ricc集成同步设置增加分录升级结束。", "UpgradeScAddItemEntryServiceImpl_4", "sys-ricc-platform", new Object[0]));
        upgradeResult.setLog(msg.toString());
        return upgradeResult;
    }
}
