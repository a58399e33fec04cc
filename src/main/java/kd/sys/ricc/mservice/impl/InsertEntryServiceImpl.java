/*
 * Upgrade step run before the SQL scripts that moves parameter settings into the
 * environment-control entry table. It does nothing when the fixed configuration row in
 * T_RICC_INITCONFIG is missing. Otherwise, inside one new transaction, it sets the FID of every
 * row in T_RICC_INITCONFIG and T_RICC_CONTROLLEDUSERS to a single fixed value. It then compares
 * the strong-control preset rows with the entry rows stored under that FID, read through
 * getEnvEntryList, and replaces the stored rows with the presets when the counts differ. Any
 * exception rolls the transaction back and reports failure.
 */
package kd.sys.ricc.mservice.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sys.ricc.common.enums.ControlMode;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 插入分录数据到新的环境管控表中
 * 升级分录配置信息到环境管控
 *
 */
public class InsertEntryServiceImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(InsertEntryServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult configUpgradeResult = new UpgradeResult();
        configUpgradeResult.setSuccess(true);
        String sql = "SELECT fenvrole FROM T_RICC_INITCONFIG WHERE FID = 1367275628033736704";
        //查看是否进行参数配置
        boolean isExistInitConfig = DB.query(DBRoute.of("sys"), sql, ResultSet::next);
        StringBuilder logInfo = new StringBuilder();

        if (!isExistInitConfig) {
            logInfo.append(ResManager.loadKDString("还未进行参数配置，无需处理，当前升级完成。", "InsertEntryServiceImpl_0", "sys-ricc-platform", new Object[0]));
            configUpgradeResult.setLog(logInfo.toString());
            return configUpgradeResult;
        } else {
            // The presets are read before the transaction opens; a null or empty array later skips
            // the entry rewrite but not the two FID updates.
            JSONArray controlJson = SysParaUtil.getControlEntryPreData(ControlMode.STRONG_CONTROL.getMode());
            // Everything in this block shares the new transaction, so the FID updates, the delete
            // and the batch insert are kept or undone together.
            try (TXHandle requiresNew = TX.requiresNew()) {
                try {
                    // 统一参数配置的FID
                    DBRoute sysRoute = DBRoute.of("sys");
                    // With no WHERE clause every row of the table gets the fixed FID, which is the
                    // FID that the later queries, the delete and the inserts rely on.
                    String initConfigSql = "UPDATE T_RICC_INITCONFIG SET FID = 1367275628033736704;";
                    DB.execute(sysRoute, initConfigSql);
                    // 统一管控用户的FID
                    String controlledUsersSql = "UPDATE T_RICC_CONTROLLEDUSERS SET FID = 1367275628033736704;";
                    DB.execute(sysRoute, controlledUsersSql);
                    // 进行分录数据处理插入值
                    if (controlJson != null && !controlJson.isEmpty()) {
                        int controlJsonSize = controlJson.size();
                        List<Map<String, Object>> envEntryList = getEnvEntryList();
                        // Only the row count is compared, not the values. With 4 presets and 3
                        // stored rows, the stored rows are replaced by the 4 presets, while 4 and
                        // 4 leaves the table as it is even if the contents differ.
                        if (envEntryList.size() != controlJsonSize) {
                            // 更新配置类型
                            String upConfigTypeSql = "UPDATE T_RICC_INITCONFIG SET FCONFIGTYPE = '2';";
                            DB.execute(sysRoute, upConfigTypeSql);
                            log.info(String.format("参数配置数据库已存在数据和预置的管控数据不一致，预置数据%s条，数据库已存在数据%s条",
                                    controlJsonSize, envEntryList.size()));
                            logInfo.append(String.format(ResManager.loadKDString("参数配置数据库已存在数据和预置的管控数据不一致，预置数据%1$s条，数据库已存在数据%2$s条。",
                                    "InsertEntryServiceImpl_1", "sys-ricc-platform", new Object[0]), controlJsonSize, envEntryList.size()));
                            // 如果预置的数据和原数据条数不一致，删除原数据，更新预置数据
                            String deleteEnvEntry = "DELETE FROM t_ricc_enventry WHERE FID = 1367275628033736704;";
                            DB.execute(sysRoute, deleteEnvEntry);
                            List<Object[]> entryList = new ArrayList<>(controlJsonSize);
                            // One generated id per preset row; ids[i] becomes the FENTRYID of row
                            // i.
                            long[] ids = DB.genLongIds("t_ricc_enventry", controlJsonSize);
                            for (int i = 0; i < controlJsonSize; i++) {
                                JSONObject controlItem = controlJson.getJSONObject(i);

                                // Values must stay in the exact order of the INSERT column list
                                // below; a key missing from a preset item gives null for that
                                // column.
                                entryList.add(new Object[]{1367275628033736704L, controlItem.getInteger("candownloadpacket"),
                                        controlItem.getInteger("canuploadpacket"), ids[i], controlItem.getInteger("canremotesync"),
                                        controlItem.getInteger("canaddpacket"), controlItem.getInteger("canmetapack"), controlItem.getInteger("cancreatepacket"),
                                        controlItem.getString("uploadpacketstatus"), controlItem.getString("envtyperemark"),
                                        controlItem.getInteger("canonekeypack"), controlItem.getInteger("seq"),
                                        controlItem.getString("envtypeinfo"), controlItem.getString("changepermtype")});
                            }
                            String enventrySql = "INSERT INTO T_RICC_ENVENTRY(FID,FCANDOWNLOADPACKET,FCANUPLOADPACKET," +
                                    "FENTRYID,FCANREMOTESYNC,FCANADDPACKET,FCANMETAPACK,FCANCREATEPACKET,FUPLOADPACKETSTATUS," +
                                    "FENVTYPEREMARK,FCANONEKEYPACK,FSEQ,FENVTYPEINFO,FCHANGEPERMTYPE) " +
                                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                            DB.executeBatch(sysRoute, enventrySql, entryList);
                        }
                    }
                } catch (Exception e) {
                    log.error("参数配置升级失败：", e);
                    // Marking rollback makes the new transaction undo all its writes when the
                    // handle closes. The log keeps any mismatch text gathered so far, and the
                    // error text holds the exception detail with a period added if missing.
                    requiresNew.markRollback();
                    configUpgradeResult.setSuccess(false);
                    configUpgradeResult.setLog(logInfo.toString());
                    configUpgradeResult.setErrorInfo(StringUtils.addPeriodIfMissing(
                            (String.format(ResManager.loadKDString("参数配置升级失败：%s", "InsertEntryServiceImpl_2", "sys-ricc-platform", new Object[0]),
                                    CommonUtil.getExceptionDetailInfo(e)))));
                    return configUpgradeResult;
                }
            }
        }
        logInfo.append(ResManager.loadKDString("参数配置历史数据升级成功。", "InsertEntryServiceImpl_3", "sys-ricc-platform", new Object[0]));
        configUpgradeResult.setLog(logInfo.toString());
        return configUpgradeResult;
    }

    /**
     * Reads the entry rows stored under the fixed FID as one map per row, with keys "id" and
     * "fentryid" in that order, and returns an empty list when none exist. Only the list's size is
     * used above.
     */
    public static List<Map<String, Object>> getEnvEntryList() {
        String sql = "SELECT fid,fentryid FROM t_ricc_enventry WHERE FID = 1367275628033736704;";
        return DB.query(DBRoute.of("sys"), sql, new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                List<Map<String, Object>> list = new ArrayList<>(10);
                while (rs.next()) {
                    //保证顺序
                    Map<String, Object> item = new LinkedHashMap<>(16);
                    item.put("id", rs.getObject("fid"));
                    item.put("fentryid", rs.getObject("fentryid"));
                    list.add(item);
                }
                return list;
            }
        });
    }
}
