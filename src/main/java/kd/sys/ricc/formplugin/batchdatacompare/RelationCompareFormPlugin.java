/*
 * Related records of a compare row (form ricc_releation_compare), opened by the compare report's
 * "viewrelevancy" with relevancyData, the row's JSON list of references that differ
 * ({fieldKey, fieldName, entityNumber, curData, tarData}, the data as {id, number, name}), and
 * compareType. Each reference becomes a grid row: the field and the record of this side and of the
 * target.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <p>关联数据对比-动态表单插件</p>
 */
public class RelationCompareFormPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String relevancyData = (String) this.getView().getFormShowParameter().getCustomParam("relevancyData");
        List<JSONObject> relations = JSON.parseArray(relevancyData, JSONObject.class);
        if (relations == null) {
            return;
        }
        for (int row : this.getModel().batchCreateNewEntryRow(ENTRY, relations.size())) {
            JSONObject relation = relations.get(row);
            this.getModel().setValue("fieldname", relation.get("fieldName"), row);
            // 当前环境与目标环境的关联数据，一侧没有引用时为空
            for (String side : new String[]{"cur", "tar"}) {
                JSONObject data = relation.getJSONObject(side + "Data");
                if (data != null) {
                    this.getModel().setValue(side + "number", data.get("number"), row);
                    this.getModel().setValue(side + "name", data.get("name"), row);
                }
            }
        }
    }
}
