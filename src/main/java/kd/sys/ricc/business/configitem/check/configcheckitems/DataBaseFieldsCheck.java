/*
 * Fails a configuration item whose page has fields with no database column, as reported by
 * PageChangeUtil.getNoSaveFieldsOrEntry, because transfer may lose their data. The log names those
 * fields and suggests Excel transfer with an import/export plugin.
 */
package kd.sys.ricc.business.configitem.check.configcheckitems;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.business.configitem.check.AbstractConfigCheckItem;
import kd.sys.ricc.common.util.PageChangeUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 检查无数据库字段，使用ExcelImport传输会丢失字段数据
 */
public class DataBaseFieldsCheck extends AbstractConfigCheckItem {

    @Override
    public void doAction(Map<String, Object> paramsMap) {
        DynamicObject configItem = (DynamicObject)paramsMap.get("configItem");
        String pageType = configItem.getString("pagetype");
        // Dynamic forms are ignored before the page is read, so their page reference is never
        // touched.
        if ("bos_dynamicform".equals(pageType)) {
            setCheckResult("ignore");
            String log = ResManager.loadKDString("配置项为动态表单，无需检查。", "DataBaseFieldsCheck_0",
                "sys-ricc-platform", new Object[0]);
            setLog(log);
            return;
        }
        String pageNumber = ((DynamicObject)configItem.get("page")).getString("basedatafield.number");
        String noSaveFieldsOrEntry = PageChangeUtil.getNoSaveFieldsOrEntry(pageNumber);
        // Any non-empty string counts as a hit and is placed whole into the log; null or empty
        // means success, with no log set.
        if (!StringUtils.isEmpty(noSaveFieldsOrEntry)) {
            setCheckResult("failed");
            // 存在数据库为空字段“%1$s”，传输可能会丢失该字段数据，建议先评估该字段是否为实际数据字段，如果确实需要传输可以使用Excel传输方式，并增加导入导出插件进行处理。
            String log = String.format(ResManager.loadKDString(
                "存在数据库为空字段“%1$s”，传输可能会丢失该字段数据，建议先评估该字段是否为实际数据字段，如果确实需要传输可以使用Excel传输方式，"
                    + "并增加导入导出插件进行处理。",
                "DataBaseFieldsCheck_1", "sys-ricc-platform"),
                noSaveFieldsOrEntry);
            setLog(log);
            return;
        }
        setCheckResult("success");
    }
}
