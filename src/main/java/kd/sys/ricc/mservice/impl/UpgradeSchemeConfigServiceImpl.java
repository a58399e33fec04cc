/*
 * Migrates the preset sync scheme config row with a fixed id in T_RICC_SCHEMECONFIG. If that row
 * is absent, it returns early as a success. Otherwise it runs a bundled SQL script, reads the
 * row's deploy and import flags, and derives an init status from them. When both flags are true,
 * FINITSTATUS and every entry's FTASKSTATUS become 3; any other combination sets FINITSTATUS to 1.
 * A failed script or a failed update marks the result as failed. A script failure does not stop
 * the later steps, and an update failure replaces the script's error text.
 */
package kd.sys.ricc.mservice.impl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.SqlImportUtil;

/**
 * ricc同步方案配置历史数据升级
 */
public class UpgradeSchemeConfigServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(UpgradeSchemeConfigServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder msg = new StringBuilder(ResManager.loadKDString("ricc同步方案配置历史数据升级开始。", "UpgradeSchemeConfigServiceImpl_0", "sys-ricc-platform", new Object[0]));

        //判断预置方案是否已存在
        String sql = "SELECT FID FROM T_RICC_SCHEMECONFIG WHERE FID = ?";
        boolean schemeConfigFidIsExist = DB.query(DBRoute.of("sys"), sql, new Object[] {1384008697021203456L}, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                return rs.next();
            }
        });

        //如果不存在直接返回
        if (!schemeConfigFidIsExist) {
            msg.append('\n').append(ResManager.loadKDString("同步方案配置数据为空，不需要升级处理。", "UpgradeSchemeConfigServiceImpl_1", "sys-ricc-platform", new Object[0]));
            upgradeResult.setLog(msg.toString());
            return upgradeResult;
        }

        // The trace id is read once here, so the same id appears in the script error, the update
        // log and the update error.
        String traceId = RequestContext.get().getTraceId();
        //插入对应的分录数据
        boolean success = SqlImportUtil.excuteSqlFileByFilePath("/kd/sys/ricc/scheme/kd_1.5.0_upgrade_schemeconfig_preins.sql", DBRoute.of("sys"));
        // The failure is recorded, but execution goes on to the flag query and the status update
        // below.
        if (!success) {
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("升级同步方案配置数据,插入分录子任务数据失败，tracdid: %s,请查询monitor日志分析详情。", "UpgradeSchemeConfigServiceImpl_2", "sys-ricc-platform", new Object[0]), traceId));
        }

        String existSql = "SELECT fisdeployok, fisimported FROM T_RICC_SCHEMECONFIG WHERE FID = ?";
        //查询现有值
        List<Boolean> scheme = DB.query(DBRoute.of("sys"), existSql, new Object[] {1384008697021203456L}, new ResultSetHandler<List<Boolean>>() {
            @Override
            public List<Boolean> handle(ResultSet rs) throws Exception {
                List<Boolean> list = null;
                if (rs.next()) {
                    list = new ArrayList<>();
                    // JDBC getBoolean turns a SQL NULL into false, so a null flag counts as not
                    // deployed or not imported.
                    list.add(rs.getBoolean("fisdeployok"));
                    list.add(rs.getBoolean("fisimported"));
                }
                return list;
            }
        });
        boolean isDeployOk = scheme.get(0);
        boolean isImported = scheme.get(1);
        //设置初始化状态
        String updateInitStatusSql = "UPDATE T_RICC_SCHEMECONFIG SET FINITSTATUS = ?;";
        String targetInitStatus;
        String updateSubTaskStatusSql;
        //判断是否已部署且导入
        if (isDeployOk && isImported) {
            //是 初始化完成
            targetInitStatus = String.valueOf(3);
            //修改分录数据初始化状态为已完成
            updateSubTaskStatusSql = "UPDATE T_RICC_SCHEMECONENTRY SET FTASKSTATUS = '3';";
            // Both statements go to a single execute call. The one bound parameter fills the ? of
            // the FINITSTATUS update, while the entry status is a literal.
            updateInitStatusSql = updateInitStatusSql.concat(updateSubTaskStatusSql);
            msg.append('\n').append(ResManager.loadKDString("同步方案配置更新，设置为初始化完成，开始保存。", "UpgradeSchemeConfigServiceImpl_3", "sys-ricc-platform", new Object[0]));
        } else {
            //否 初始化未开始
            targetInitStatus = String.valueOf(1);
            msg.append('\n').append(ResManager.loadKDString("同步方案配置更新，设置为初始化未开始，开始保存。", "UpgradeSchemeConfigServiceImpl_4", "sys-ricc-platform", new Object[0]));
        }
        //执行更新业务状态sql
        try {
            // Exceptions are caught so the method still returns a result with its log filled in
            // instead of throwing to the caller.
            DB.execute(DBRoute.of("sys"), updateInitStatusSql, new Object[] {targetInitStatus});
        } catch (Exception e) {
            // The server log gets the plain exception message and stack trace, while the returned
            // error text uses the detail built by CommonUtil.
            logger.error(String.format("升级同步方案配置数据保存时失败,tracdid: [%1$s], 异常信息: [%2$s]", traceId, e.getMessage()), e);
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("升级同步方案配置数据保存时失败, tracdid: %1$s,异常信息：%2$s。", "UpgradeSchemeConfigServiceImpl_5", "sys-ricc-platform", new Object[0]), traceId, CommonUtil.getExceptionDetailInfo(e)));
        }

        msg.append('\n').append(ResManager.loadKDString("ricc同步方案配置历史数据升级结束。", "UpgradeSchemeConfigServiceImpl_6", "sys-ricc-platform", new Object[0]));
        upgradeResult.setLog(msg.toString());
        return upgradeResult;
    }
}
