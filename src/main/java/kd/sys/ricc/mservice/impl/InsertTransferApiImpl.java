/*
 * Upgrade step run before the SQL scripts that imports preset third-party application data from a
 * bundled SQL file on the sys route. If the openapi_3rdapps record with the fixed id already
 * exists, it returns success at once with a skip message. Otherwise the script's boolean outcome
 * decides success, and the log gets a failure or a success line.
 */
package kd.sys.ricc.mservice.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.SqlImportUtil;

/**
 * 导入第三方应用预置数据，已存在则跳过
 */
public class InsertTransferApiImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder msg = new StringBuilder();
        boolean exists = QueryServiceHelper.exists("openapi_3rdapps", "1221565576556577792");
        if (exists) {
            msg.append(ResManager.loadKDString("数据已存在，无需升级。", "InsertTransferApiImpl_0", "sys-ricc-platform", new Object[0]));
            upgradeResult.setLog(msg.toString());
            return upgradeResult;
        }
        boolean success = SqlImportUtil.excuteSqlFileByFilePath("/kd/sys/ricc/openapi/kd_1.5.17_transfer_api_preins.sql", DBRoute.of("sys"));
        // A failed import sets success to false and records only the log message; no separate
        // error info is set.
        if (!success) {
            upgradeResult.setSuccess(false);
            msg.append(ResManager.loadKDString("第三方应用数据导入失败。", "InsertTransferApiImpl_1", "sys-ricc-platform", new Object[0]));
        } else {
            msg.append(ResManager.loadKDString("导入成功。", "InsertTransferApiImpl_2", "sys-ricc-platform", new Object[0]));
        }
        upgradeResult.setLog(msg.toString());
        return upgradeResult;
    }


}
