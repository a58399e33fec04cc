/*
 * Deletes scheduler job rows that are still in Create status and also appear in the ricc log, as
 * an upgrade step. It reads job ids created since midnight three days ago from the basedata route.
 * It reads task ids logged since the same cutoff from the sys route. The two lists are intersected
 * in memory, not in SQL, and the matching jobs are deleted. The returned result is always
 * successful and its log lists the ids handled.
 */
package kd.sys.ricc.mservice.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.form.JobFromStatus;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * ricc后台调度浮动球历史数据升级
 */
public class UpgradeRiccScheduleDataServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(UpgradeRiccScheduleDataServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder msg = new StringBuilder(ResManager.loadKDString("ricc后台调度浮动球历史数据升级开始。", "UpgradeRiccScheduleDataServiceImpl_0", "sys-ricc-platform", new Object[0]));

        // 删除最近三天内创建、状态为创建且在ricc日志中出现的调度任务
        List<String> unCheckTaskIds = this.getSchSystemUnCheckTaskIds();
        List<String> packetLogTaskIds = this.getPacketLogTaskIds();
        // retainAll trims the log-side list in place and keeps its duplicates, so log ids [a, a,
        // b] and job ids [a, c] leave [a, a].
        packetLogTaskIds.retainAll(unCheckTaskIds);
        if (!packetLogTaskIds.isEmpty()) {
            // One placeholder is built per id, so three ids give "?,?,?". The empty check above
            // keeps an IN clause with no values from being built.
            String paramString = String.join(",", Collections.nCopies(packetLogTaskIds.size(), "?"));
            String sql = "DELETE FROM T_SCH_JOBFORM WHERE FTASKID in (" + paramString + ")";
            Object[] param = packetLogTaskIds.toArray();
            DB.execute(DBRoute.basedata, sql, param);
        }

        String msgTpl = "\n" + ResManager.loadKDString("ricc后台调度浮动球历史数据升级结束，处理taskid：%s。", "UpgradeRiccScheduleDataServiceImpl_1", "sys-ricc-platform", new Object[0]);
        // The list is formatted through its toString, for example [a, b]; when nothing matched,
        // the log shows [].
        msg.append(String.format(msgTpl, packetLogTaskIds));
        upgradeResult.setLog(msg.toString());
        return upgradeResult;
    }

    /**
     * The cutoff is local midnight three calendar days back. A run at 15:20 therefore covers from
     * 00:00 three days earlier, a window of almost four days.
     */
    private List<String> getSchSystemUnCheckTaskIds() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -3);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        String sql = "SELECT A.FTASKID  FTASKID FROM T_SCH_JOBFORM A WHERE A.FSTATUS = ? and A.FCREATETIME >= ?";
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FSTATUS", java.sql.Types.VARCHAR, JobFromStatus.Create.getValue());
        params[1] = new SqlParameter(":FCREATETIME", java.sql.Types.TIMESTAMP, calendar.getTime());

        return DB.query(DBRoute.basedata, sql, params, rs -> {
            List<String> ids = new ArrayList<>(6);
            while (rs.next()) {
                String taskId = rs.getString("FTASKID");
                ids.add(taskId);
            }

            return ids;
        });
    }

    /**
     * Uses the same midnight cutoff as the job query, but reads T_RICC_LOG through the sys route
     * instead of basedata.
     */
    private List<String> getPacketLogTaskIds() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -3);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        String sql = "SELECT FTASKID FROM T_RICC_LOG WHERE FOPTIME >= ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":foptime", java.sql.Types.TIMESTAMP, calendar.getTime());
        return DB.query(DBRoute.of("sys"), sql, params, rs -> {
            List<String> ids = new ArrayList<>(6);
            while (rs.next()) {
                String taskId = rs.getString("FTASKID");
                ids.add(taskId);
            }

            return ids;
        });
    }
}
