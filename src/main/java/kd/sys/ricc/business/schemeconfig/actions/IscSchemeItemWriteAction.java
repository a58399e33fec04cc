/*
 * Fills the preset scheme entries of the base configuration center by running a bundled SQL
 * script. isOver counts ricc_configitems rows flagged ispreset and treats 98 or more as already
 * done. doAction checks that the script is on the classpath and runs it against SYS_DB_ROUTE,
 * which is inherited from the base class. The done and no-script paths leave progress at 0.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.net.URL;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.common.util.SqlImportUtil;

/**
 * 基础配置中心清单方案列表更新
 */
public class IscSchemeItemWriteAction extends AbstractIscInitAction {
    /**
     * 方案列表预置条数
     */
    private static final int SCHEME_ENTRY_COUNT = 98;
    private static final String CONFIGITEMS_ENTRY_PREINS_SQL = "/kd/sys/ricc/scheme/kd_1.5.28_scheme_itemconfigs_item_entry_preins.sql";

    public IscSchemeItemWriteAction() {
        // 设置动作id、名称
        super.setId(1553603468705404935L);
        super.setName(ResManager.loadKDString("基础配置中心清单方案列表更新。",
                "IscSchemeItemWriteAction_0", "sys-ricc-platform"));
    }

    /**
     * 方案列表已经更新
     *
     * @return true:已更新，不执行此动作  false:未更新，执行此动作
     */
    @Override
    public boolean isOver() {
        QFilter qFilter = new QFilter("ispreset", "=", true);
        // Only the row count matters here; the selected fields are not read afterwards.
        DynamicObjectCollection baseDataItems = QueryServiceHelper.query("ricc_configitems", "ispreset, ricc_schemeentry", qFilter.toArray());
        int count = baseDataItems.size();
        // The comparison is at-least, so 98 or more preset rows skip the action, while fewer, even
        // by one, rerun the whole script.
        boolean isOver = count >= SCHEME_ENTRY_COUNT;
        if (isOver) {
            // 基础配置中心列表已全部更新。
            getMsg().append(ResManager.loadKDString("基础配置中心列表已全部更新。",
                    "IscSchemeItemWriteAction_1", "sys-ricc-platform"));
            super.setProgress(0);
        }

        return isOver;
    }

    @Override
    public void doAction() {
        // 读取资源文件
        URL url = this.getClass().getResource(CONFIGITEMS_ENTRY_PREINS_SQL);

        // A missing script is treated as nothing to do and ends with status 3, not as an error.
        if (url == null) {
            super.setStatus(3);
            // 暂无基础配置中心清单方案列表数据需要导入。
            getMsg().append(ResManager.loadKDString("暂无基础配置中心清单方案列表数据需要导入。",
                    "IscSchemeItemWriteAction_2", "sys-ricc-platform"));
            super.setProgress(0);
            return;
        }

        // 执行预置SQL
        // 数据库路由
        DBRoute dbRoute = SYS_DB_ROUTE;
        // The script is run by its path, the same one checked above. A false return sets status 4
        // and leaves progress unchanged.
        boolean success = SqlImportUtil.excuteSqlFileByFilePath(CONFIGITEMS_ENTRY_PREINS_SQL, dbRoute);
        if (!success) {
            super.setStatus(4);
            // 数据导入执行失败，请重试，或者联系管理员检查monitor分析数据执行日志。
            getMsg().append(ResManager.loadKDString("数据导入执行失败，请重试，或者联系管理员检查monitor分析数据执行日志。",
                    "IscSchemeItemWriteAction_3", "sys-ricc-platform"));
            return;
        }
        super.setStatus(3);
        // 基础配置中心列表已全部更新。
        getMsg().append(ResManager.loadKDString("基础配置中心列表已全部更新。",
                "IscSchemeItemWriteAction_1", "sys-ricc-platform"));
        super.setProgress(0);
    }

}
