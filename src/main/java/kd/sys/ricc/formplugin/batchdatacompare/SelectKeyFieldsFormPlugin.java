/*
 * Key field picker of a compare plan row (form ricc_select_keyfields), opened by DataComparePlanPlugin
 * with the item's entityNumber and the row's key fields (keyfieldsentry, ",a,b,"). The grid lists the
 * entity's fields with the current key fields checked; OK returns {keyField: ",a,b,", displayName:
 * "A,B"} of the checked fields, which the plan's keyFieldClose callback writes into the row.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sys.ricc.common.util.StringUtils;

/**
 * <p>选择关键字段-动态表单插件</p>
 */
public class SelectKeyFieldsFormPlugin extends AbstractFormPlugin {

    /** 确认按钮 */
    public static final String BTN_OK = "btnok";

    /**
     * Grid with one row for each listed field: fieldkey, fieldname, checked.
     */
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
        // Expected in the comma-wrapped form ",a,b,", the same form OK returns.
        String keyFields = (String) this.getView().getFormShowParameter().getCustomParam("keyfieldsentry");
        // 实体的表头字段（不含分录与多选基础资料）
        List<IDataEntityProperty> fields = new ArrayList<>();
        // Fields keep the entity's property order, and a field's list index becomes its row index.
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            if (!(property instanceof ICollectionProperty)) {
                fields.add(property);
            }
        }
        // Indexing fields by the returned rows assumes the new rows start at 0, as on this freshly
        // created model.
        for (int row : this.getModel().batchCreateNewEntryRow(ENTRY, fields.size())) {
            IDataEntityProperty field = fields.get(row);
            // The label falls back to the property name when no display name or no text for the
            // current locale exists.
            String name = field.getDisplayName() == null ? null : field.getDisplayName().getLocaleValue();
            this.getModel().setValue("fieldkey", field.getName(), row);
            this.getModel().setValue("fieldname", StringUtils.isEmpty(name) ? field.getName() : name, row);
            // Wrapping both sides in commas makes only exact names match: ",ab," is not found in
            // ",,a,b,,", while ",a," is; the doubled commas are harmless.
            this.getModel().setValue("checked", ("," + keyFields + ",").contains("," + field.getName() + ","), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            List<String> keys = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // Rows are read in grid order, so keys and names stay aligned index by index.
            for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
                if (row.getBoolean("checked")) {
                    keys.add(row.getString("fieldkey"));
                    names.add(row.getString("fieldname"));
                }
            }
            Map<String, Object> returnData = new HashMap<>(2);
            // With nothing checked, keyField is ",," and displayName is empty.
            returnData.put("keyField", "," + String.join(",", keys) + ",");
            returnData.put("displayName", String.join(",", names));
            // Data is returned before the close so the opener's callback receives it.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
