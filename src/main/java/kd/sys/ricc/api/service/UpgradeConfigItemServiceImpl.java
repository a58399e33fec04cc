/*
 * Upgrade hook that rewrites the page and rightpage columns of t_ricc_configitems, replacing
 * stored form numbers with the matching form ids from bos_formmeta. Each column is handled by
 * updatePageField in turn. It reads every value in the column, looks the values up by number, and
 * builds one script of UPDATE statements, one per matched form. It then runs that script in a
 * single call. Both calls append their progress to a shared StringBuilder and report a failed
 * script through the updateFailed field, which the entry method reads after both columns are done.
 */
package kd.sys.ricc.api.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.SqlImportUtil;

/**
 * 将基础配置项页面字段中保存的表单number替换为表单id
 */
public class UpgradeConfigItemServiceImpl implements IUpgradeService {

    /**
     * Only the closing message goes to this logger; per-field details go to the upgrade result
     * log.
     */
    private static final Log logger = LogFactory.getLog(UpgradeConfigItemServiceImpl.class);

    /**
     * Set by updatePageField when a batch fails; instance state, so it links the two column
     * updates to the final success flag.
     */
    private boolean updateFailed;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        // Success is set here and cleared below if a field's batch update fails; the per-field
        // outcome is carried in the log text.
        upgradeResult.setSuccess(true);
        // Reset on each run so a failure left from an earlier run on the same instance does not
        // mark this run failed.
        updateFailed = false;
        StringBuilder info=new StringBuilder();

        info.append(ResManager.loadKDString("ricc基础配置项页面基础资料修改开始。", "UpgradeConfigItemServiceImpl_0", "sys-ricc-platform"));
        // The columns are processed one after another and independently; a failed page batch does
        // not stop the rightpage batch.
        updatePageField("page", info);
        updatePageField("rightpage", info);
        if (updateFailed) {
            upgradeResult.setSuccess(false);
        }
        logger.info("ricc基础配置项页面基础资料修改结束");
        info.append(ResManager.loadKDString("ricc基础配置项页面基础资料修改结束。", "UpgradeConfigItemServiceImpl_1", "sys-ricc-platform"));
        upgradeResult.setLog(info.toString());
        return upgradeResult;
    }

    private void updatePageField(String fieldKey, StringBuilder info) {
        StringBuilder riccConfigItemsSql = new StringBuilder("select ");
        // The column name is the key prefixed with 'f', e.g. "page" becomes "fpage".
        String dbField='f'+fieldKey;
        riccConfigItemsSql.append(dbField).append(" from t_ricc_configitems");
        // Reads the column value of every row, with no filter, so duplicates and values that are
        // already ids are included.
        List<String> numberList=DB.query(DBRoute.of("sys"), riccConfigItemsSql.toString(), new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> list = new ArrayList<>(128);
                while (rs.next()) {
                    String formId =  rs.getString(dbField);
                    list.add(formId);
                }
                return list;
            }
        });
        int numberListLength=numberList.size();
        // An empty table skips the field entirely, and no line is written to the log for it.
        if (numberListLength>0){
            // 查询表单信息
            QFilter bosFormmetaF = new QFilter("number", "in", numberList);
            DynamicObjectCollection bosFormmeta = QueryServiceHelper.query("bos_formmeta", "id, number", bosFormmetaF.toArray());
            List<Map<String,String>> bosFormmetas = new ArrayList<>(bosFormmeta.size());
            for(DynamicObject entry : bosFormmeta) {
                Map<String,String> map = new HashMap<>();
                // The form id is read as a string and is later written into the text column.
                map.put("id", (String)entry.get("id"));
                map.put("number", entry.getString("number"));
                bosFormmetas.add(map);
            }
            // No matching forms means nothing to update; the method returns without a count line.
            if(bosFormmetas.isEmpty()) {
                return;
            }
            int total= bosFormmetas.size();

            // All updates for this field are joined into one semicolon-separated script.
            StringBuilder sql = new StringBuilder();
            String oldId, newId;
            //修复RICC基础配置项的页面字段
            for(int i = 0; i < total; i++) {
                String oldIdName="number";
                String newIdName="id";
                oldId = bosFormmetas.get(i).get(oldIdName);
                newId = bosFormmetas.get(i).get(newIdName);
                sql.append("update t_ricc_configitems");
                // For key "page", number "abc" and id "X", this builds: update t_ricc_configitems
                // set fpage='X' where fpage='abc'; The where clause matches every row holding that
                // number.
                sql.append(" set ").append('f').append(fieldKey).append("='").append(newId).append('\'');
                sql.append(" where ").append('f').append(fieldKey).append("='").append(oldId).append('\'').append(';');
                info.append(String.format(ResManager.loadKDString("ricc基础配置项页面基础资料key：%1$s，修改原key值：%2$s，新key值：%3$s。", "UpgradeConfigItemServiceImpl_2", "sys-ricc-platform"), fieldKey,oldId,newId)).append('\n');
            }

            // The whole script is run in one call, so the report below can only say that all
            // statements succeeded or none did.
            boolean res = SqlImportUtil.executeSql(DBRoute.of("sys"), sql.toString());

            if (res){
                info.append(String.format(ResManager.loadKDString("ricc基础配置项页面基础资料key：%1$s，修改总配置数：%2$s，成功配置数：%3$s。", "UpgradeConfigItemServiceImpl_3", "sys-ricc-platform"), fieldKey,total,total)).append('\n');
            } else {
                // A failed batch is reported as zero successes out of total, and the flag makes
                // the whole upgrade result unsuccessful.
                info.append(String.format(ResManager.loadKDString("ricc基础配置项页面基础资料key：%1$s，修改总配置数：%2$s，成功配置数：%3$s。", "UpgradeConfigItemServiceImpl_3", "sys-ricc-platform"), fieldKey, total, 0)).append('\n');
                updateFailed = true;
            }
        }



    }
}
