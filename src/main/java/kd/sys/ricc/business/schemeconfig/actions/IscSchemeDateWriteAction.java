/*
 * Deprecated action that fills in preset scheme entries for basedata items by running a bundled
 * SQL file. isOver reports the work as done once the preset ricc_basedata_item records together
 * hold at least SCHEME_ENTRY_COUNT scheme entries. doAction runs the file against SYS_DB_ROUTE and
 * reports the outcome through status, message and progress.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.net.URL;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;
import kd.sys.ricc.common.util.SqlImportUtil;

/**
 * 集成方案数据回写任务（废弃）
 */
@Deprecated
public class IscSchemeDateWriteAction extends AbstractIscInitAction{

    /**
     * Threshold on the total number of ricc_schemeentry rows across all preset items, checked in
     * isOver.
     */
    private static final int SCHEME_ENTRY_COUNT = 98;
    private static final String BASEDATA_ITEM_ENTRY_PREINS_SQL = "/kd/sys/ricc/scheme/kd_1.5.28_scheme_basedata_item_entry_preins.sql";

    public IscSchemeDateWriteAction(){
        // The id matches ACTION_SCHEMEDATAWRITE_PK in IscInitActionHelper.
        setId(IscInitActionHelper.ACTION_SCHEMEDATAWRITE_PK);
        setName(ResManager.loadKDString("基础数据中心清单方案列表更新。","IscSchemeDateWriteAction_0",
                "sys-ricc-platform",new Object[0]));
    }

    @Override
    public boolean isOver() {
        QFilter presetFilter = new QFilter("ispreset","=", Boolean.TRUE);
        DynamicObject[] baseDataItems = BusinessDataServiceHelper.load("ricc_basedata_item", "ispreset, ricc_schemeentry", presetFilter.toArray());
        int count = 0;
        // Example: two preset items with 40 and 58 entries give a count of 98, which counts as
        // over; a total of 97 does not.
        for (DynamicObject item : baseDataItems) {
            int schemeCount = item.getDynamicObjectCollection("ricc_schemeentry").size();
            count += schemeCount;
        }
        boolean isOver = count >= SCHEME_ENTRY_COUNT;
        if (isOver) {
            // When the work is over, this sets the message and progress but leaves the status
            // unchanged.
            getMsg().append(ResManager.loadKDString("基础数据中心列表已全部更新。", "IscSchemeDateWriteAction_1",
                    "sys-ricc-platform", new Object[0]));
            setProgress(5);
        }
        return isOver;
    }

    @Override
    public void doAction(){
        // 判断sql文件是否存在
        URL resource = this.getClass().getResource(BASEDATA_ITEM_ENTRY_PREINS_SQL);
        // A missing SQL file is treated as nothing to import, so it ends with success status 3
        // rather than failure.
        if (resource == null) {
            setStatus(3);
            getMsg().append(ResManager.loadKDString("暂无基础数据中心清单方案列表数据需要导入。", "IscSchemeDateWriteAction_2",
                    "sys-ricc-platform", new Object[0]));
            setProgress(5);
            return;
        }

        // 开始sql执行导入数据
        boolean success = SqlImportUtil.excuteSqlFileByFilePath(BASEDATA_ITEM_ENTRY_PREINS_SQL,
                SYS_DB_ROUTE);
        // A failed import sets status 4 without setting progress, unlike the two success paths.
        if (!success) {
            setStatus(4);
            getMsg().append(ResManager.loadKDString("数据导入执行失败，请重试，或者联系管理员检查monitor分析数据执行日志。",
                    "IscSchemeDateWriteAction_3", "sys-ricc-platform", new Object[0]));
            return;
        }else {
            setStatus(3);
            getMsg().append(ResManager.loadKDString("基础数据中心列表已全部更新。","IscSchemeDateWriteAction_1",
                    "sys-ricc-platform",new Object[0]));
            setProgress(5);
        }
    }
}
