/*
 * Flags a transferable, Excel-imported configuration item whose page has condition-mandatory
 * fields, as returned by PageChangeUtil.getConditionMustItems. Items that are dynamic forms, not
 * transferable, or not set to excel import are marked ignore with a reason. Otherwise the result
 * is failed when such fields exist and success when none do.
 */
package kd.sys.ricc.business.configitem.check.configcheckitems;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.sys.ricc.business.configitem.check.AbstractConfigCheckItem;
import kd.sys.ricc.common.util.PageChangeUtil;

/**
 * 检查条件必录字段（只检查Excel导入功能）
 *
 */
public class ConditionMustFieldCheck extends AbstractConfigCheckItem {

    /**
     * excludePageNumbers only changes the log text: pages in it still fail, with an extra note
     * that they were handled specially.
     */
    @Override
    public void doAction(Map<String, Object> paramsMap) {
        // 特殊情况页面
        List<String> excludePageNumbers =
            Arrays.asList("am_accountbank", "bd_accountbanks", "am_accountbank2", "srm_index", "im_invqueryconf");

        DynamicObject configItem = (DynamicObject)paramsMap.get("configItem");
        // Read before any ignore check, so the page reference is needed even for items that end up
        // ignored.
        String pageNumber = ((DynamicObject)configItem.get("page")).getString("basedatafield.number");
        String pageType = configItem.getString("pagetype");
        Boolean supportAddToPacket = configItem.getBoolean("supportaddtopacket");
        String importType = configItem.getString("importtype");

        if ("bos_dynamicform".equals(pageType)) {
            setCheckResult("ignore");
            String log = ResManager.loadKDString("配置项为动态表单，无需检查。", "ConditionMustFieldCheck_1",
                "sys-ricc-platform", new Object[0]);
            setLog(log);
            return;
        }

        // Only an explicit false skips the item here.
        if (Boolean.FALSE.equals(supportAddToPacket)) {
            setCheckResult("ignore");
            String log = ResManager.loadKDString("配置项不支持传输，无需检查。", "ConditionMustFieldCheck_2",
                "sys-ricc-platform", new Object[0]);
            setLog(log);
            return;
        }

        // A null import type is also ignored, since the comparison is called on the constant.
        if (!"excel".equals(importType)) {
            setCheckResult("ignore");
            String log = ResManager.loadKDString("配置项传输方式不为Excel导入导出，无需检查。", "ConditionMustFieldCheck_3",
                "sys-ricc-platform", new Object[0]);
            setLog(log);
            return;
        }

        List<ComboItem> conditionMustItems =
            PageChangeUtil.getConditionMustItems(pageNumber);
        // The field list in the log is built from each ComboItem value, joined with commas.
        if (!conditionMustItems.isEmpty()) {
            setCheckResult("failed");
            List<String> conditionMustFields =
                conditionMustItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
            StringBuilder stringBuilder = new StringBuilder(
                ResManager.loadKDString("存在条件必录字段%1$s。", "ConditionMustFieldCheck_4", "sys-ricc-platform",
                    String.join(",", conditionMustFields)));
            if (excludePageNumbers.contains(pageNumber)) {
                stringBuilder.append(ResManager.loadKDString("已特殊处理。", "ConditionMustFieldCheck_0", "sys-ricc-platform"));
            }
            setLog(stringBuilder.toString());
            return;
        }

        // Reached only when every ignore rule passed and the page has no condition-mandatory
        // fields; no log is set.
        setCheckResult("success");
    }
}
