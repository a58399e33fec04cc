/*
 * Reads form and entity metadata to classify a configuration page and to list its required fields
 * and its fields without a database column. getEntityType returns null for an empty number or a
 * failed lookup, so both list methods then yield an empty result rather than throwing. The two
 * collectors walk the property tree recursively and descend into each entry's row type, so entry
 * fields are listed alongside header fields.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 页面元数据分析工具类
 */
public class PageChangeUtil {

    private static final Log logger = LogFactory.getLog(PageChangeUtil.class);

    /** 布局页面类型 */
    private static final String PC_LAYOUT = "PCLayout";

    private PageChangeUtil() {
    }

    /**
     * 获取配置项页面的类型：页面的数据实体是另一个表单时为布局（PCLayout），否则为表单元数据的模型类型
     */
    public static String getConfigItemPageType(String formNumber) {
        // A form whose entity type id differs from its own number shows another form's data and
        // counts as a layout; e.g. form "a_layout" on entity "a_bill" returns PCLayout, while
        // "a_bill" on entity "a_bill" falls through to the database lookup.
        FormConfig formConfig = FormMetadataCache.getFormConfig(formNumber);
        if (formConfig != null && StringUtils.isNotEmpty(formConfig.getEntityTypeId())
                && !formNumber.equals(formConfig.getEntityTypeId())) {
            return PC_LAYOUT;
        }
        // Falls back to the model type stored in bos_formmeta; an unknown number returns an empty
        // string, not null.
        DynamicObject formMeta = QueryServiceHelper.queryOne("bos_formmeta", "modeltype",
                new QFilter("number", "=", formNumber).toArray());
        return formMeta == null ? "" : formMeta.getString("modeltype");
    }

    /**
     * 获取页面上的必录字段（含分录字段），这些字段在导入模板中需要按条件处理
     *
     * @return 下拉项：标题为字段名称，值为字段标识
     */
    public static List<ComboItem> getConditionMustItems(String formNumber) {
        List<ComboItem> items = new ArrayList<>();
        MainEntityType entityType = getEntityType(formNumber);
        if (entityType != null) {
            collectMustInputFields(entityType.getProperties(), items);
        }
        return items;
    }

    /**
     * 获取页面上没有数据库字段的字段（含分录字段），以逗号分隔；没有时为空串
     */
    public static String getNoSaveFieldsOrEntry(String formNumber) {
        List<String> fields = new ArrayList<>();
        MainEntityType entityType = getEntityType(formNumber);
        if (entityType != null) {
            collectNoSaveFields(entityType.getProperties(), fields);
        }
        // An empty list joins to an empty string; names follow property order, with an entry's
        // fields placed where the entry appears.
        return String.join(",", fields);
    }

    private static MainEntityType getEntityType(String formNumber) {
        if (StringUtils.isEmpty(formNumber)) {
            return null;
        }
        try {
            return EntityMetadataCache.getDataEntityType(formNumber);
        } catch (Exception e) {
            logger.info("获取页面" + formNumber + "的元数据失败：" + e.getMessage());
            return null;
        }
    }

    private static void collectMustInputFields(DataEntityPropertyCollection props, List<ComboItem> items) {
        for (IDataEntityProperty prop : props) {
            if (prop instanceof EntryProp) {
                // Nested entries recurse through their row type, so sub-entry fields are collected
                // too; the entry property itself is never added.
                collectMustInputFields(((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties(), items);
            } else if (prop instanceof FieldProp && ((FieldProp) prop).isMustInput()) {
                LocaleString caption = prop.getDisplayName();
                // With no display name set, the field key doubles as the caption.
                items.add(new ComboItem(caption == null ? new LocaleString(prop.getName()) : caption, prop.getName()));
            }
        }
    }

    private static void collectNoSaveFields(DataEntityPropertyCollection props, List<String> fields) {
        for (IDataEntityProperty prop : props) {
            if (prop instanceof EntryProp) {
                collectNoSaveFields(((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties(), fields);
            } else if (prop instanceof IFieldHandle && StringUtils.isBlank(prop.getAlias())) {
                fields.add(prop.getName());
            }
        }
    }
}
