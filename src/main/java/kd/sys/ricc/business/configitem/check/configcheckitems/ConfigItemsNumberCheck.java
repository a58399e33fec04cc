/*
 * Fails a configuration item when its number is shared with another ricc_configitems record, since
 * duplicate numbers can break transfer sync, and reports success otherwise.
 */
package kd.sys.ricc.business.configitem.check.configcheckitems;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.configitem.check.AbstractConfigCheckItem;

/**
 * 检查配置项如果存在重复编码，则会存在传输异常，需要修改
 */
public class ConfigItemsNumberCheck extends AbstractConfigCheckItem {

    @Override
    public void doAction(Map<String, Object> paramsMap) {
        DynamicObject configItem = (DynamicObject)paramsMap.get("configItem");
        String configItemNo = configItem.getString("number");
        QFilter configItemNoF = new QFilter("number", "=", configItemNo);
        // The query also matches the item itself, so one key is the normal case; for example, two
        // items numbered X give two keys, and each fails when checked.
        List<Object> configItemPks =
            QueryServiceHelper.queryPrimaryKeys("ricc_configitems", configItemNoF.toArray(), null, -1);
        // 大于1则有重复
        if (configItemPks.size() > 1) {
            setCheckResult("failed");
            // 存在编码%1$s重复的配置项，可能会造成传输同步异常，建议修改配置项编码，保持编码唯一性
            String log = String.format(
                ResManager.loadKDString("存在编码%1$s重复的配置项，可能会造成传输同步异常，建议修改配置项编码，保持编码唯一性。", "ConfigItemsNumberCheck_0",
                    "sys-ricc-platform"),
                configItemNo);
            setLog(log);
            return;
        }
        setCheckResult("success");
    }

}
